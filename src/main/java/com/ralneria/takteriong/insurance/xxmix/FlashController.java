package com.ralneria.takteriong.insurance.xxmix;

import android.os.Handler;

/**
 * Runs a task every {@link #interval} milliseconds on the main thread while {@link #running} is
 * set. The owner posts {@link #task} and sets running to start, removes it and clears running to
 * stop.
 */
final class FlashController {

    final Handler handler = new Handler();
    final int interval = 500;
    boolean running;
    final Runnable task;

    FlashController(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
