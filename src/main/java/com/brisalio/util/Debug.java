/*
 * Writes to logcat under one tag. Whether print writes anything depends on a static flag that
 * isDebugBuild sets.
 */
package com.brisalio.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Debug output to logcat; {@link #print(String)} prints only in a debuggable build.
 */
public final class Debug {

    private static final String TAG = "Debug";

    /**
     * False until isDebugBuild is called, so the one-argument print stays silent before that.
     */
    private static boolean debugBuild = false;

    private Debug() {
    }

    /** Reads whether the app is debuggable and remembers it for {@link #print(String)}. */
    public static boolean isDebugBuild(Context context) {
        debugBuild = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return debugBuild;
    }

    public static void print(String message) {
        print(message, debugBuild);
    }

    /**
     * The flag passed here overrides the stored build state.
     */
    public static void print(String message, boolean enabled) {
        if (enabled) {
            Log.d(TAG, message);
        }
    }

    /**
     * Errors are written whatever the build.
     */
    public static void error(String message) {
        Log.e(TAG, message);
    }
}
