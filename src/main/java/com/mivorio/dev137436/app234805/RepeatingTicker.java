/*
 * Keeps one self-reposting Runnable on the main looper. The running flag decides whether each tick
 * runs the task and posts itself again, so stop() both clears the flag and removes any tick still
 * queued.
 */
package com.mivorio.dev137436.app234805;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second, from start() until stop(). */
public class RepeatingTicker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public RepeatingTicker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // The first run comes one interval after start(), not at once, and the guard keeps a
        // second start() from queueing a second chain of ticks.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
