/*
 * Checks, through Robolectric's ToneGenerator shadow, that BeepHelper's foreground and background
 * beeps play different tones, each lasting the number of milliseconds it was given.
 */
package com.eltevex.taximeter;

import static org.junit.Assert.assertEquals;

import android.media.ToneGenerator;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class BeepHelperTest {

    @Test
    public void foregroundAndBackgroundBeepsPlayTheirOwnTones() {
        new BeepHelper().beepForeground(200);
        new BeepHelper().beepBackground(300);

        // The shadow keeps the played tones in call order across both instances, so index 0 is the
        // foreground beep and index 1 the background one.
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(ToneGenerator.TONE_CDMA_PIP, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(Duration.ofMillis(200), ShadowToneGenerator.getPlayedTones().get(0).duration());
        assertEquals(ToneGenerator.TONE_DTMF_5, ShadowToneGenerator.getPlayedTones().get(1).type());
        assertEquals(Duration.ofMillis(300), ShadowToneGenerator.getPlayedTones().get(1).duration());
    }
}
