/*
 * Runs a runnable once, after a delay, on a single Handler shared by every task.
 */
package net.belbefen.free.util;

import android.os.Handler;

public final class DelayedTasks {
    public static final class DelayedTask {
        public volatile Runnable runnable;

        public DelayedTask(Runnable runnable, long delay) {
            this.runnable = runnable;
            handler.postDelayed(
                    () -> {
                        // The field is read again when the task fires, so setting it to null
                        // beforehand cancels the run. Volatile makes that write visible here.
                        if (this.runnable != null) {
                            this.runnable.run();
                        }
                    },
                    delay);
        }

        /**
         * The no-argument Handler binds to the Looper of the thread that first initializes this
         * class, so that thread must have one.
         */
        private static final Handler handler = new Handler();
    }
}
