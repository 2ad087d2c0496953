/*
 * Checks SeekBarNegativeValues, whose underlying progress runs from 0 to max minus min while its
 * listener is told the logical value, raw progress plus min.
 */
package com.eltevex.taximeter;

import static org.junit.Assert.assertEquals;

import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeekBarNegativeValuesTest {

    @Test
    public void rawProgressSpansMaxMinusMinAndListenerGetsTheLogicalValue() {
        // Built with no attribute set, from code instead of a layout.
        SeekBarNegativeValues bar = new SeekBarNegativeValues(RuntimeEnvironment.getApplication(), null);
        bar.setMin(-50);
        bar.setMax(50);
        List<Integer> told = new ArrayList<>();
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                told.add(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // As the calibration dialog does: a stored -10 is placed at raw 40.
        bar.setProgress(-10 + 50);
        // With min -50 and max 50 the raw max becomes 100, and raw 40 is reported as 40 + (-50) =
        // -10.
        assertEquals(100, bar.getMax());
        assertEquals(40, bar.getProgress());
        assertEquals(Integer.valueOf(-10), told.get(told.size() - 1));

        // The raw ends map to the logical ends: 100 gives 50 and 0 gives -50.
        bar.setProgress(100);
        assertEquals(Integer.valueOf(50), told.get(told.size() - 1));
        bar.setProgress(0);
        assertEquals(Integer.valueOf(-50), told.get(told.size() - 1));
    }
}
