/*
 * Repeats a caller's runnable on the main looper through a wrapper task that posts itself again
 * after each run. The shared running flag gates both the run and the next post, so clearing it
 * ends the cycle.
 */
package com.ralbedor.songs.beehits;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable every delayMillis on the main thread from the time task is first posted, while
 * running is set; stop() ends it.
 */
public class DelayedRunner {
    final Handler handler = new Handler(Looper.getMainLooper());
    long delayMillis = 500;
    boolean running;
    final Runnable task;

    public DelayedRunner(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    runnable.run();
                    // The next post is made after the runnable returns, so each interval counts
                    // from the end of the previous run.
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
