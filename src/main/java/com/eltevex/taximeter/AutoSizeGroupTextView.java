/*
 * Extends AppCompatTextView so that it reports when its text size changes, for example after
 * autosizing grows or shrinks the text. It stores the size seen at construction. Each draw
 * compares the current size with that stored value, and only when they differ does it update the
 * value and call the one registered listener.
 */
package com.eltevex.taximeter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A simple class that informs you about {@link AppCompatTextView} text size changes.
 */
public class AutoSizeGroupTextView extends AppCompatTextView {

    private float mLastTextSize;
    private OnTextSizeChangedListener mOnTextSizeChangedListener;

    public AutoSizeGroupTextView(Context context) {
        super(context);
        mLastTextSize = getTextSize();
    }

    public AutoSizeGroupTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLastTextSize = getTextSize();
    }

    public AutoSizeGroupTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mLastTextSize = getTextSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The check runs after super.onDraw, so a change is reported only once the view is drawn.
        // Equal sizes, including the first draw after construction, fire nothing.
        if(mLastTextSize != getTextSize()) {
            mLastTextSize = getTextSize();

            if(mOnTextSizeChangedListener != null) {
                mOnTextSizeChangedListener.onTextSizeChanged(this, mLastTextSize);
            }
        }
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setOnTextSizeChangedListener(OnTextSizeChangedListener listener) {
        mOnTextSizeChangedListener = listener;
    }

    public interface OnTextSizeChangedListener {
        void onTextSizeChanged(AutoSizeGroupTextView textView, float textSize);
    }
}
