/*
 * Repeats a runnable every half second: task runs it, then reposts itself on the same Handler only
 * while running is true.
 */
package com.mivorio.mgynapp.lagureligi;

import android.os.Handler;

/**
 * Runs a runnable every delayMillis while running; the owner starts it by posting task and
 * setting running, and stops it by removing task and clearing running.
 */
class Blinker {
    final Handler handler = new Handler();
    final long delayMillis = 500;
    boolean running;
    final Runnable task;

    Blinker(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Checked after the run, so clearing running, even from inside the runnable, ends
                // the cycle after the current call.
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
