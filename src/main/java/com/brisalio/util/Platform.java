/*
 * Static helpers that read device and app facts from the application Autour holds or from the
 * config of AutourActivityBase. They also resolve relative paths under the app's private files
 * folder and compare dotted version strings.
 */
package com.brisalio.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The device and the app's files.
 */
public final class Platform {

    private Platform() {
    }

    public static int pxFromDp(int dp, Context context) {
        // For example, 5 dp at density 2.0 gives 10 px, and 3 dp at density 1.5 gives 4.5, which
        // rounds to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String getDeviceID() {
        // Reads the ANDROID_ID secure setting through the application's content resolver.
        return Settings.Secure.getString(Autour.getAndroidApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The app's id on the content server. */
    public static long getApplicationID() {
        return AutourActivityBase.getConfig().getApplicationId();
    }

    /** The app's version name, or "" when the package cannot be read. */
    public static String getApplicationVersion() {
        Context context = Autour.getAndroidApplication();
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A package without a version name also gives "" instead of null.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getApplicationRevision() {
        return AutourActivityBase.getConfig().getApplicationRevision();
    }

    /**
     * Compares dotted versions part by part as numbers: "1.10" is after "1.9", and a missing or
     * non-numeric part counts as 0. Negative, zero or positive as a is before, equal to or after b.
     */
    public static int compareVersions(String a, String b) {
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        // Runs to the length of the longer list and reads missing parts as 0, so "1.0" equals "1"
        // and "1.2" comes after "1". For "1.10" against "1.9" it compares 1 with 1, then 10 with
        // 9, and returns a positive result.
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int diff = Integer.compare(part(as, i), part(bs, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            // Spaces around a part are trimmed. A part such as "2b" fails to parse and counts as
            // 0, so "1.2b" equals "1.0".
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A file under the app's files folder, for example "files/12_3.mp3". */
    public static File getFile(String relPath) {
        return new File(Autour.getAndroidApplication().getFilesDir(), relPath);
    }

    public static boolean fileExists(String relPath) {
        return getFile(relPath).exists();
    }

    public static boolean deleteFile(String relPath) {
        return getFile(relPath).delete();
    }

    /** Opens a file of {@link #getFile(String)} for writing, making its folders. */
    public static OutputStream openFileOutput(String relPath) throws FileNotFoundException {
        File file = getFile(relPath);
        // The parent folders are made first, so a path like "files/12_3.mp3" can be opened before
        // its folder exists.
        file.getParentFile().mkdirs();
        return new FileOutputStream(file);
    }
}
