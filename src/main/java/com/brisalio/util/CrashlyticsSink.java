/*
 * Forwards logger output to Firebase: key/value settings become Crashlytics custom keys, messages
 * go to the Crashlytics log, and throwables are either recorded as exceptions or written to the
 * log as stack traces. Each event updates a screen stack, is sent to Firebase Analytics if named,
 * tagged with the current screen, and is always echoed to the Crashlytics log. Activity, session
 * and flush callbacks are empty.
 */
package com.brisalio.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.common.base.Throwables;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * A {@link TristanLogger.Sink} which logs to Crashlytics and sends named events to Firebase Analytics.
 */
public class CrashlyticsSink implements TristanLogger.Sink {

    /**
     * Fed by screen events; its top entry is the screen name attached to every later event.
     */
    private final TristanLogger.ScreenStack screenStack = new TristanLogger.ScreenStack();
    private FirebaseAnalytics analytics;


    @SuppressLint("MissingPermission")
    public CrashlyticsSink(Context context, @Nullable String userId) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        // Init Firebase Analytics
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void set(String key, boolean value) {

        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    @Override
    public void set(String key, int value) {

        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    @Override
    public void set(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    @Override
    public boolean log(TristanLogger.Event event) {
        if (event instanceof ScreenEventFeature) {
            // Updating before the peek below means a screen event is reported under the screen its
            // own action produces.
            screenStack.perform(((ScreenEventFeature) event).getScreenAction());
        }

        String screenName = screenStack.peek();

        // Build Firebase Analytics event
        if (event.getName() != null) {
            Bundle eventBundle = new Bundle();
            // Event parameters are added after this, so a parameter keyed "Screen" replaces it.
            if (screenName != null)
                eventBundle.putString("Screen", screenName);
            for (Map.Entry<String, String> eventArg : event.getParameters().entrySet()) {
                // Entries with a null key or value are dropped from the bundle but still appear in
                // the log line below.
                if (eventArg.getKey() != null && eventArg.getValue() != null)
                    eventBundle.putString(eventArg.getKey(), eventArg.getValue());
            }
            analytics.logEvent(event.getName(), eventBundle);
        }

        if (screenName == null) {
            log(StringUtils.strf("%s%s (%s)", event.getName(), event.getTiming().eventSuffix(), event.getParameters()));
        } else {
            log(StringUtils.strf("[%s] %s%s (%s)", screenName, event.getName(), event.getTiming().eventSuffix(), event.getParameters()));
        }

        return true;
    }

    @Override
    public boolean log(String message) {
        FirebaseCrashlytics.getInstance().log(message);
        return true;
    }

    @Override
    public boolean log(Throwable t, @Nullable String msg, boolean record) {
        if ( record ) {
            // With a message, the recorded exception is a RuntimeException carrying msg, with the
            // original throwable as its cause.
            t = (msg != null) ? new RuntimeException(msg, t) : t;
            FirebaseCrashlytics.getInstance().recordException(t);
        } else {
            // Message and stack trace form a single log entry, the message first on its own line.
            String aggregatedMessage = (msg == null) ? "" : msg + "\n";
            log(aggregatedMessage + Throwables.getStackTraceAsString(t));
        }
        return true;
    }

    @Override
    public void onStartActivity(Activity activity) {
    }

    @Override
    public void onEndActivity(Activity activity) {
    }

    @Override
    public void endSession() {
    }

    @Override
    public void flush() {
    }

    @Override
    public void startSession() {
    }

}
