package com.solneria.paraninewsongs;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every 500 ms on the main thread between start() and stop(). */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (!running)
                return;
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // A second start() restarts the period instead of doubling the ticks.
        handler.removeCallbacks(loop);
        running = true;
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
