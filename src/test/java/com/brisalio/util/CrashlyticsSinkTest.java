/*
 * Enables TristanLogger's targets on the Robolectric application and checks the lines they write
 * to the Android log under the tags "Analytics" and "Crashlytics". Events, plain lines, errors,
 * warnings and keys are logged while an activity is started, so lines carry its screen name; after
 * the activity stops, an event line is written without one.
 */
package com.brisalio.util;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CrashlyticsSinkTest {

    /**
     * A message counts when it contains the text anywhere, for any entry under the tag.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void eventsLogLinesAndErrorsReachCrashlyticsWithTheScreenName() {
        TristanLogger.enableLoggerTargets(RuntimeEnvironment.getApplication());
        // The activity is only built, not set up; its class name is all that shows as the screen
        // name.
        Activity activity = Robolectric.buildActivity(Activity.class).get();

        TristanLogger.onStartActivity(activity);
        TristanLogger.logEvent("Stop Viewed", Collections.singletonMap("id", "12"), true);
        TristanLogger.log("plain line");
        TristanLogger.error(new IllegalStateException("boom"), "while loading");
        TristanLogger.warn(new RuntimeException("minor"));
        TristanLogger.set("rental", true);

        assertTrue(logged("Analytics", "Stop Viewed Screen=Activity id=12"));
        assertTrue(logged("Crashlytics", "log [Activity] Stop Viewed (start) ({id=12})"));
        assertTrue(logged("Crashlytics", "log plain line"));
        // Only the text passed with the error appears as a RuntimeException here; the line checked
        // does not carry the IllegalStateException's own message.
        assertTrue(logged("Crashlytics", "exception java.lang.RuntimeException: while loading"));
        assertTrue(logged("Crashlytics", "log java.lang.RuntimeException: minor"));
        assertTrue(logged("Crashlytics", "key rental=true"));

        TristanLogger.onStopActivity(activity);
        TristanLogger.logEvent(BasicEvent.instant("Loader", "0.Action", "Snapshot"));
        // With the activity stopped, the event line has no bracketed screen name.
        assertTrue(logged("Crashlytics", "log Loader ({0.Action=Snapshot})"));
    }
}
