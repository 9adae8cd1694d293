/*
 * Base activity that holds the app-wide config and routes lifecycle events, activity results and
 * permission results to AntiTheftManager and BackgroundMediaHandler.
 */
package com.brisalio.autour;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brisalio.acoustiguidemobile.controller.AntiTheftManager;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.component.BackgroundMediaHandler;

/**
 * The app's base Activity.
 */
public class AutourActivityBase extends Activity {

    /**
     * One AMConfig is created when the class loads and is shared by every caller, AMTheme and
     * AutourApp included.
     */
    private static final AutourConfig config = new AMConfig();

    /** The app's settings. */
    public static AutourConfig getConfig() {
        return config;
    }

    // Anti-theft setup and background media controls: each activity runs the setup until beacon
    // detection is running, hands on the setup's results, and shows the media controls while the
    // app is in the background.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AntiTheftManager.get().isStarted()) {
            AntiTheftManager.get().tryToRunInitialSetup(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on whatever the request code, so subclasses that override this
        // must call super.
        AntiTheftManager.get().onActivityResult(this, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result is forwarded too, so overrides must call super to keep it.
        AntiTheftManager.get().onRequestPermissionsResult(this, requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BackgroundMediaHandler.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BackgroundMediaHandler.onPause();
    }
}
