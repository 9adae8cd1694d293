package com.brisalio.autour;

import android.app.Activity;

import com.brisalio.acoustiguidemobile.data.AMConfig;

/**
 * The app's base Activity.
 */
public class AutourActivityBase extends Activity {

    private static final AutourConfig config = new AMConfig();

    /** The app's settings. */
    public static AutourConfig getConfig() {
        return config;
    }
}
