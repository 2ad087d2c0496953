package com.eltevex.taximeter;

import android.media.ToneGenerator;
import android.os.Handler;

public class BeepHelper {

    private ToneGenerator toneG;

    public BeepHelper() {
        // stream type 4, volume 100
        toneG = new ToneGenerator(4, 100);
    }

    public void beepForeground(int delay) {
        toneG.startTone(44, delay);
        // new Handler() binds to the calling thread's Looper, so callers need one. The extra 100
        // ms lets the tone finish before release.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                toneG.release();
            }
        }, delay + 100);
    }

    public void beepBackground(int delay) {
        toneG.startTone(5, delay);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                toneG.release();
            }
        }, delay + 100);
    }

}
