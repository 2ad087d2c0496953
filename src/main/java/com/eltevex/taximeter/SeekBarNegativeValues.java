package com.eltevex.taximeter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar whose range may start below zero. The bar itself runs from 0 to max - min, and
 * setProgress and getProgress take that raw value; the listener is told raw + min.
 */
public class SeekBarNegativeValues extends SeekBar {

    private int min;
    private int max;

    public SeekBarNegativeValues(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public synchronized void setMin(int min) {
        this.min = min;
        super.setMax(max - min);
    }

    @Override
    public synchronized void setMax(int max) {
        this.max = max;
        super.setMax(max - min);
    }

    @Override
    public void setOnSeekBarChangeListener(final OnSeekBarChangeListener listener) {
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(seekBar, progress + min, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(seekBar);
            }
        });
    }
}
