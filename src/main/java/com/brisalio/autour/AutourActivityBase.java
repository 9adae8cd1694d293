package com.brisalio.autour;

import android.app.Activity;

/**
 * The app's base Activity.
 */
public class AutourActivityBase extends Activity {

    private static final AutourConfig config = new AutourConfig();

    /** The app's settings. */
    public static AutourConfig getConfig() {
        return config;
    }
}
