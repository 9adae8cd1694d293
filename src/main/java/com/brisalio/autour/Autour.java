/*
 * Static shortcuts to the running AutourApplication and its file cache, plus a throttle for
 * background work that sleeps only while one of the app's activities is in the foreground.
 */
package com.brisalio.autour;

import com.brisalio.util.FileCache;

/**
 * Shortcuts to the running application.
 */
public final class Autour {

    private Autour() {
    }

    public static AutourApplication getAndroidApplication() {
        return AutourApplication.getInstance();
    }

    public static FileCache getFileCache() {
        return AutourApplication.getInstance().getFileCache();
    }

    /** Pauses background work for ms while an activity of the app is in the foreground. */
    public static void sleepIfAppStarted(int ms) {
        AutourApplication app = AutourApplication.getInstance();
        // Before the application instance exists, or with no activity in front, the call returns
        // at once.
        if (app != null && app.getForegroundActivity() != null) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }
}
