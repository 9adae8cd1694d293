/*
 * Tests AdminReceiver's single-app mode under Robolectric. As device owner, entering the mode
 * allows only the app's package for lock tasks, starts lock task mode and broadcasts a
 * power-button setting of "disable"; leaving it ends lock task mode and broadcasts "enable".
 * Without ownership, entering returns false, writes a log line naming the package and broadcasts
 * nothing. A null activity is reported as not locked, and disabling with null sends nothing.
 */
package com.brisalio.acoustiguidemobile.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdminReceiverTest {

    /**
     * The action of the broadcast that carries the powerButton extra.
     */
    private static final String POWER_ACTION = "com.medercommtech.smartguide.sgmanager.SYSTEM_SETTINGS";

    /**
     * Scans every broadcast the app has sent in order, keeping the extra of the last matching one,
     * so the latest setting wins; returns null if none was sent.
     */
    private static String lastPowerButton(Application app) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        String value = null;
        for (Intent i : sent) {
            if (POWER_ACTION.equals(i.getAction())) value = i.getStringExtra("powerButton");
        }
        return value;
    }

    @Test
    public void deviceOwnerEntersAndLeavesSingleAppMode() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Makes AdminReceiver's component the device owner in the shadow, which isDeviceOwner then
        // reports.
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, AdminReceiver.class));
        assertTrue(AdminReceiver.isDeviceOwner(activity));

        assertTrue(AdminReceiver.enableSingleAppMode(activity));
        assertTrue(AdminReceiver.isSingleAppModeEnabled(activity));
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
        // The lock task packages for this admin component are exactly the app's own package.
        assertEquals(Arrays.asList(app.getPackageName()),
                Arrays.asList(dpm.getLockTaskPackages(AdminReceiver.getComponentName(activity))));
        assertEquals("disable", lastPowerButton(app));

        AdminReceiver.disableSingleAppMode(activity);
        assertFalse(AdminReceiver.isSingleAppModeEnabled(activity));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
        // The later "enable" broadcast replaces the earlier "disable" as the latest setting.
        assertEquals("enable", lastPowerButton(app));
    }

    @Test
    public void withoutDeviceOwnershipEnablingFailsAndLogsAndNullActivityIsNotLocked() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertFalse(AdminReceiver.isDeviceOwner(activity));
        assertFalse(AdminReceiver.enableSingleAppMode(activity));
        assertFalse(AdminReceiver.isSingleAppModeEnabled(activity));
        // A failed attempt to enter the mode sends no power-button broadcast.
        assertEquals(null, lastPowerButton(app));
        boolean logged = false;
        // Passes if any entry under the receiver's log tag names the package and says it is not a
        // device owner.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tristan")) {
            logged |= item.msg.contains("is not a Device Owner") && item.msg.contains(app.getPackageName());
        }
        assertTrue(logged);

        // A null activity counts as not in single-app mode, and disabling with null returns
        // normally and sends nothing.
        assertFalse(AdminReceiver.isSingleAppModeEnabled(null));
        AdminReceiver.disableSingleAppMode(null);
        assertEquals(null, lastPowerButton(app));
    }
}
