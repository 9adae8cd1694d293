/*
 * Puts the calling activity into lock-task (single app) mode and takes it out again, using this
 * device-admin receiver as the admin identity. enableSingleAppMode checks that the app is device
 * owner, allowlists the app's own package for lock task, starts lock task, then broadcasts a
 * request to disable the power button. disableSingleAppMode reverses this. The lifecycle callbacks
 * only defer to the base class. No state is kept here; lock and owner status are always read back
 * from the system services.
 */
package com.brisalio.acoustiguidemobile.receivers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brisalio.util.TristanLogger;

public class AdminReceiver extends DeviceAdminReceiver {
    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return super.onDisableRequested(context, intent);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
    }

    @Override
    public void onLockTaskModeEntering(Context context, Intent intent, String pkg) {
        super.onLockTaskModeEntering(context, intent, pkg);
    }

    @Override
    public void onLockTaskModeExiting(Context context, Intent intent) {
        super.onLockTaskModeExiting(context, intent);
    }

    /**
     * Sends a broadcast whose "powerButton" extra is "enable" or "disable"; sendBroadcast returns
     * nothing, so whether anything acted on it is unknown here.
     */
    private static void powerButton(Context context, boolean enabled) {
        Intent i = new Intent("com.medercommtech.smartguide.sgmanager.SYSTEM_SETTINGS");
        i.putExtra("powerButton", enabled ? "enable" : "disable");
        context.sendBroadcast(i);
    }

    /**
     * Built from the application context, so every caller gets the same admin component whichever
     * activity it passes.
     */
    static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), AdminReceiver.class);
    }

    public static boolean enableSingleAppMode(Activity activity) {
        // enable single app mode
        ComponentName mAdminComponentName = getComponentName(activity);
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) activity.getApplicationContext().
                getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (mDevicePolicyManager.isDeviceOwnerApp(activity.getPackageName())) {
            // Allowlisting has to come before the check below, because isLockTaskPermitted reports
            // true only for packages on this list.
            mDevicePolicyManager.setLockTaskPackages(mAdminComponentName,
                    new String[] {activity.getPackageName()});
            if (mDevicePolicyManager.isLockTaskPermitted(activity.getApplicationContext().getPackageName())) {
                activity.startLockTask();
                // The power button is disabled right after startLockTask, and true is returned
                // without reading back the lock state.
                powerButton(activity, false);
                return true;
            } else {
                TristanLogger.log("Error, Could not enable Single App mode. isLockTaskPermitted == false");
            }
        } else {
            TristanLogger.log("Error, Could not enable Single App mode. 'DevicePolicyManager' reports that this app (" +
                    activity.getApplicationContext().getPackageName() + ") is not a Device Owner");
        }
        return false;
    }

    public static boolean isDeviceOwner(Activity activity) {
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) activity.getApplicationContext().
                getSystemService(Context.DEVICE_POLICY_SERVICE);
        return mDevicePolicyManager.isDeviceOwnerApp(activity.getPackageName());
    }

    public static void clearDeviceOwner(Activity activity) {
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) activity.getApplicationContext().
                getSystemService(Context.DEVICE_POLICY_SERVICE);
        // After this, isDeviceOwner returns false and enableSingleAppMode fails at its first
        // check.
        mDevicePolicyManager.clearDeviceOwnerApp(activity.getPackageName());
        TristanLogger.log("Device owner cleared");
    }

    public static boolean isSingleAppModeEnabled(Activity activity) {
        if(activity != null) {
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if(activityManager != null) {
                // On API 23 and later only LOCK_TASK_MODE_LOCKED counts, so screen pinning
                // (LOCK_TASK_MODE_PINNED) returns false here.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return activityManager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED;
                } else {
                    return activityManager.isInLockTaskMode();
                }
            }
        }
        return false;
    }

    public static void disableSingleAppMode(Activity activity) {
        if( activity == null) {
            return;
        }
        // stopLockTask is called only when locked, but the power button is re-enabled on every
        // non-null call, even when no lock was active.
        if (isSingleAppModeEnabled(activity)) {
            activity.stopLockTask();
        }

        // enable power button
        powerButton(activity, true);
    }
}
