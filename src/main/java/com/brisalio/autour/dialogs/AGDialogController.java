/*
 * presentDialog posts to the main looper and there registers a one-shot foreground-activity
 * listener with the application; once an activity is available, the dialog is shown on it. Each
 * pending Shower sits in a static set until that callback, so it stays reachable while it waits.
 */
package com.brisalio.autour.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brisalio.autour.AutourApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Shows the app's dialogs on the foreground activity, or on the next one to come forward.
 */
public final class AGDialogController {

    /**
     * Main-thread handler, so registration and the add to waiting both run on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private AGDialogController() {
    }

    public static void presentDialog(final AGDialog dialog) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AutourApplication.getInstance().registerOneTimeForegroundActivityListener(new Shower(dialog));
            }
        });
    }

    /**
     * Shows its dialog once an activity is there. The application holds its listeners weakly, so
     * a waiting one is kept here until then.
     */
    private static class Shower implements AutourApplication.ForegroundActivityListener {
        private static final Set<Shower> waiting = new HashSet<>();
        private final AGDialog dialog;

        Shower(AGDialog dialog) {
            this.dialog = dialog;
            waiting.add(this);
        }

        @Override
        public void foregroundActivityIsAvailable(Context activity) {
            waiting.remove(this);
            // The cast throws ClassCastException if the context handed over is not an Activity.
            dialog.show((Activity) activity);
        }
    }
}
