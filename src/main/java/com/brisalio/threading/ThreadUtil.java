/*
 * Offers one shared executor that runs work on the main thread.
 */
package com.brisalio.threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class ThreadUtil {

    private static final Executor uiThreadExecutor = new Executor() {
        // Created once, when the class is first used, and bound to the main looper.
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // A command run inline on the main thread runs before anything already posted to the
            // main looper.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                command.run();
            } else {
                handler.post(command);
            }
        }
    };

    private ThreadUtil() {
    }

    /** Runs work on the main thread: at once when called there, else posted to it. */
    public static Executor getUiThreadExecutor() {
        return uiThreadExecutor;
    }
}
