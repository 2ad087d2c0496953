/*
 * Checks with Robolectric that AutoSizeGroupTextView tells its listener about a text-size change
 * exactly once, even across two draws, and not at all when it is only drawn.
 */
package com.eltevex.taximeter;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoSizeGroupTextViewTest {

    @Test
    public void listenerFiresOnceForASizeChangeAndNotOnRedraw() {
        AutoSizeGroupTextView view = new AutoSizeGroupTextView(RuntimeEnvironment.getApplication());
        List<Float> sizes = new ArrayList<>();
        view.setOnTextSizeChangedListener((textView, textSize) -> sizes.add(textSize));
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));

        // A draw before any size change must not notify the listener.
        view.draw(canvas);
        assertEquals(0, sizes.size());

        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f);
        view.draw(canvas);
        // The second draw checks that the listener is not told again about the same 40 px size.
        view.draw(canvas);
        assertEquals(1, sizes.size());
        assertEquals(40f, sizes.get(0), 0f);
    }
}
