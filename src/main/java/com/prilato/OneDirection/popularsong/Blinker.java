/*
 * Runs the given toggle repeatedly on a Handler, 500 ms apart, from start until stop, with a tick
 * that reposts itself after each toggle.
 */
package com.prilato.OneDirection.popularsong;

import android.os.Handler;

/**
 * Runs a toggle on the main thread every half second between start and stop.
 */
final class Blinker {

    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler();
    private final Runnable toggle;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            // Reposting from inside the run keeps the chain going, so the first toggle comes one
            // interval after start, not at once.
            handler.postDelayed(this, INTERVAL);
        }
    };

    Blinker(Runnable toggle) {
        this.toggle = toggle;
    }

    void start() {
        // Removing any pending tick first means a second start still leaves one repeating chain,
        // not two running side by side.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
