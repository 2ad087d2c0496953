/*
 * Plays a short tone on the alarm stream at full volume: a pip tone for foreground use and a DTMF
 * tone for background use.
 */
package com.eltevex.taximeter;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;

public class BeepHelper {

    private ToneGenerator toneG;

    public BeepHelper() {
        toneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
    }

    public void beepForeground(int delay) {
        toneG.startTone(ToneGenerator.TONE_CDMA_PIP, delay);
        // The generator is released 100 ms after the tone length, so a delay of 200 releases it at
        // 300 ms. The Handler posts to the calling thread's Looper, which must exist.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                toneG.release();
            }
        }, delay + 100);
    }

    public void beepBackground(int delay) {
        toneG.startTone(ToneGenerator.TONE_DTMF_5, delay);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                toneG.release();
            }
        }, delay + 100);
    }

}
