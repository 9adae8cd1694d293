/*
 * Sets up the single notification channel the app posts to.
 */
package com.brisalio.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class NotificationUtil {

    /** The channel of the app's notifications. */
    public static final String MAIN_NOTIFICATION_CHANNEL_ID = "main";

    private NotificationUtil() {
    }

    /**
     * Creates the main channel, named after the app, where Android needs one (8.0 on). Run at start,
     * before anything posts to it; creating it again changes nothing.
     */
    public static void createMainChannel(Context context) {
        // Below Android 8.0 nothing is created, because channels do not exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel's visible name is the app's label, and low importance means its
            // notifications make no sound.
            NotificationChannel channel = new NotificationChannel(MAIN_NOTIFICATION_CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
