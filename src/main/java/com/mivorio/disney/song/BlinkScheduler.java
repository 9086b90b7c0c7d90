/*
 * Repeats an action on the main thread at a fixed delay: the posted Runnable runs the action, then
 * posts itself again.
 */
package com.mivorio.disney.song;

import android.os.Handler;

/**
 * Runs an action every interval milliseconds on the main thread while running is set. The owner
 * posts task to start it and removes it from handler to stop it.
 */
final class BlinkScheduler
{
    final Handler handler = new Handler();
    final long interval = 500;
    boolean running;
    final Runnable task;

    BlinkScheduler(final Runnable action)
    {
        task = new Runnable()
        {
            public void run()
            {
                action.run();
                // Read after the action has run, so clearing running, even from inside the action,
                // ends the repeats.
                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
