package com.cydevia.lagusetiaband;

import android.os.Handler;

/**
 * Runs a step again and again at a fixed interval while running, such as toggling a label's
 * visibility. The owner posts task and sets running to start it.
 */
public class BlinkHelper {
    public boolean running;
    public final Handler handler = new Handler();
    public final long interval = 500L;
    public final Runnable task;

    public BlinkHelper(final Runnable step) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    step.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        handler.removeCallbacks(task);
        running = false;
    }
}
