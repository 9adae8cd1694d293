/*
 * Stand-in for Firebase Crashlytics, which no registry here serves. It sends nothing anywhere:
 * each call is written to logcat under the tag "Crashlytics".
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    /**
     * The setting is only logged here, while Crashlytics keeps it across app launches.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.i(TAG, "collection enabled: " + enabled);
    }

    public void setCustomKey(String key, boolean value) {
        Log.i(TAG, "key " + key + "=" + value);
    }

    public void setCustomKey(String key, int value) {
        Log.i(TAG, "key " + key + "=" + value);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "key " + key + "=" + value);
    }

    public void log(String message) {
        Log.i(TAG, "log " + message);
    }

    public void recordException(Throwable t) {
        Log.e(TAG, "exception " + t, t);
    }
}
