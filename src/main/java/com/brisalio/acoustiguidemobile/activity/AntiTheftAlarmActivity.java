/*
 * Shows the alarm layout and closes itself when an intent carries the stop action, whether that
 * intent created the screen or reached the running screen later.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brisalio.acoustiguidemobile.R;

/**
 * The anti-theft alarm screen. Its extra INTENT_ACTION says what to do: INTENT_ACTION_START shows
 * it, INTENT_ACTION_STOP closes it. It is declared single-task, so a stop reaches the screen that
 * is showing.
 */
public class AntiTheftAlarmActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anti_theft_alarm);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handle(intent);
    }

    /**
     * Any other value, a missing extra included, leaves the screen showing. A stop in the first
     * intent finishes the screen right after its layout is set.
     */
    private void handle(Intent intent) {
        if ("INTENT_ACTION_STOP".equals(intent.getStringExtra("INTENT_ACTION"))) {
            finish();
        }
    }
}
