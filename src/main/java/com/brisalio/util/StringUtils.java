/*
 * Small string helpers for file extensions and locale-independent formatting.
 */
package com.brisalio.util;

import java.util.Locale;

public final class StringUtils {

    private StringUtils() {
    }

    /** The extension of a file name with its dot (".mp3"), or "" when it has none. */
    public static String getExtensionString(String name) {
        int dot = name.lastIndexOf('.');
        // A dot before the last slash belongs to a folder, so "a.b/file" gives "". A name that
        // starts with a dot, such as ".hidden", returns the whole name.
        return (dot < 0 || dot < name.lastIndexOf('/')) ? "" : name.substring(dot);
    }

    public static String strf(String format, Object... args) {
        // Locale.US keeps "." as the decimal separator on every device.
        return String.format(Locale.US, format, args);
    }
}
