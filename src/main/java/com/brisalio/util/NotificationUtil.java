package com.brisalio.util;

public final class NotificationUtil {

    /** The channel of the app's notifications. */
    public static final String MAIN_NOTIFICATION_CHANNEL_ID = "main";

    private NotificationUtil() {
    }
}
