package com.lordezo.meriam;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms, from start() until stop().
 */
public class Blinker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    /**
     * Runs the task, then schedules the next tick.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /**
     * The first tick comes after one interval. Starting a running blinker starts it over, so the
     * ticks never double up.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
