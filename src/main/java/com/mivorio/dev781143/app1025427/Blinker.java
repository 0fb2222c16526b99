/*
 * A self-reposting Runnable on a main-looper Handler. start schedules the first run, each run
 * calls tick and schedules the next, and stop clears the flag and removes pending posts.
 */
package com.mivorio.dev781143.app1025427;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started, e.g. to make a label blink.
 */
final class Blinker implements Runnable {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    Blinker(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // The guard keeps a second start from queuing a second chain, which would tick twice per
        // interval.
        if (!running) {
            running = true;
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // The flag check ends the chain even if a run was already dequeued when stop cleared it.
        if (running) {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }
}
