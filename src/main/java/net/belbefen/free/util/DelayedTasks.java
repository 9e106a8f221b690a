package net.belbefen.free.util;

import android.os.Handler;

public final class DelayedTasks {
    public static final class DelayedTask {
        public volatile Runnable run;

        public DelayedTask(Runnable runnable, long delay) {
            this.run = runnable;
            handler.postDelayed(
                    () -> {
                        if (this.run != null) {
                            this.run.run();
                        }
                    },
                    delay);
        }

        private static final Handler handler = new Handler();
    }
}
