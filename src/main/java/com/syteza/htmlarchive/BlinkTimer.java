package com.syteza.htmlarchive;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every 500 ms on the main thread until stopped (the paused player's blinking time). */
public final class BlinkTimer {

    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
