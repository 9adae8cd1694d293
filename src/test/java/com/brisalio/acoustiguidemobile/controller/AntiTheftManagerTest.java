/*
 * Tests AntiTheftManager and AlarmManager. Entering the activator region EXIT starts the alarm
 * screen, siren and vibration, and the deactivator region DESK stops them. A debounce target makes
 * the manager count ranged EXIT beacons first. Only a rental application runs the
 * Bluetooth-then-location setup that ends in beacon ranging. Both singletons and AntiTheftConfig
 * are static state, so they are cleared before each test and reset after it.
 */
package com.brisalio.acoustiguidemobile.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.AntiTheftAlarmActivity;
import com.brisalio.acoustiguidemobile.data.AntiTheftConfig;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Model;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AntiTheftManagerTest {

    /**
     * EXIT and DESK share the UUID and id2 1 and differ in id3. EXIT_BEACON falls inside EXIT, and
     * OTHER_BEACON falls inside neither region.
     */
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    private static final Region EXIT = new Region("exit", Identifier.parse(UUID), Identifier.fromInt(1), Identifier.fromInt(1));
    private static final Region DESK = new Region("desk", Identifier.parse(UUID), Identifier.fromInt(1), Identifier.fromInt(2));
    private static final Beacon EXIT_BEACON = new Beacon.Builder().setId1(UUID).setId2("1").setId3("1").build();
    private static final Beacon OTHER_BEACON = new Beacon.Builder().setId1(UUID).setId2("1").setId3("9").build();
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void enable() throws Exception {
        // AlarmManager's instance field is cleared by reflection, so no alarm state from an
        // earlier test carries over.
        AntiTheftManager.instance = null;
        Field alarm = AlarmManager.class.getDeclaredField("instance");
        alarm.setAccessible(true);
        alarm.set(null, null);
        AntiTheftConfig.get().antiTheftEnabled = true;
        AntiTheftConfig.get().getActivatorRegions().add(EXIT);
        AntiTheftConfig.get().getDeactivatorRegions().add(DESK);
        // Every MediaPlayer created during a test is recorded, so the siren player can be
        // inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The siren resource gets a 500 ms duration and no preparation delay, so ShadowMediaPlayer
        // can prepare and play it.
        Uri siren = Uri.parse("android.resource://com.brisalio.acoustiguidemobile/" + R.raw.siren);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AutourApplication.getInstance(), siren),
                new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void stop() {
        AntiTheftConfig.get().antiTheftEnabled = false;
        AntiTheftConfig.get().alarmTriggerDebounceTarget = 0;
        AntiTheftConfig.get().getActivatorRegions().clear();
        AntiTheftConfig.get().getDeactivatorRegions().clear();
        Datastore.stop();
    }

    private static void rental(boolean rental) {
        // Sets the current Application record to one holding only the rental flag, which decides
        // whether the anti-theft setup and alarm run.
        Application.setCurrent(Datastore.sharedConnection(), Model.objectmapper.createObjectNode().put("rental", rental));
    }

    private static ShadowVibrator vibrator() {
        return shadowOf((Vibrator) AutourApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE));
    }

    private static void idle(long ms) {
        // Runs the main-looper tasks that fall due within ms milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void activatorSoundsTheAlarmOnTheForegroundActivityAndDeactivatorStopsIt() {
        rental(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AntiTheftManager manager = AntiTheftManager.get();

        manager.didDetermineStateForRegion(MonitorNotifier.INSIDE, EXIT);
        assertTrue(manager.alarmIsActive());
        // The alarm screen is started from the foreground activity with the INTENT_ACTION_START
        // action.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(AntiTheftAlarmActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("INTENT_ACTION_START", shown.getStringExtra("INTENT_ACTION"));
        // Advancing the looper lets the posted steps run that start the siren player and the
        // vibration.
        idle(200);
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        assertTrue(vibrator().isVibrating());
        ActivityController<AntiTheftAlarmActivity> screen = Robolectric.buildActivity(AntiTheftAlarmActivity.class, shown).setup();
        assertFalse(screen.get().isFinishing());

        // Entering DESK stops vibration, releases the siren player to END and sends an
        // INTENT_ACTION_STOP intent, which finishes the alarm screen through onNewIntent.
        manager.didDetermineStateForRegion(MonitorNotifier.INSIDE, DESK);
        assertFalse(manager.alarmIsActive());
        assertFalse(vibrator().isVibrating());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        Intent closed = shadowOf(activity).getNextStartedActivity();
        assertEquals("INTENT_ACTION_STOP", closed.getStringExtra("INTENT_ACTION"));
        screen.newIntent(closed);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void aSecondStartKeepsTheMusicVolumeThatStopPutsBack() {
        AudioManager audio = (AudioManager) AutourApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        // Starting at volume 3, the first start raises music to the maximum. The second start must
        // not save that maximum over the 3, so stopAlarm puts 3 back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        AlarmManager.get().startAlarm();
        idle(200);
        AlarmManager.get().startAlarm();
        idle(200);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        AlarmManager.get().stopAlarm();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void withATriggerTargetRangingCountsTheActivatorBeaconFirst() {
        rental(true);
        // With a target of 2, entering EXIT starts ranging instead of the alarm. Round one sees
        // EXIT_BEACON (count 1). Round two sees only OTHER_BEACON, which neither counts nor
        // resets. Round three reaches 2 and sounds the alarm.
        AntiTheftConfig.get().alarmTriggerDebounceTarget = 2;
        AntiTheftManager manager = AntiTheftManager.get();

        manager.didDetermineStateForRegion(MonitorNotifier.INSIDE, EXIT);
        manager.didRangeBeaconsInRegion(Arrays.asList(EXIT_BEACON, OTHER_BEACON), EXIT);
        assertFalse(manager.alarmIsActive());
        manager.didDetermineStateForRegion(MonitorNotifier.INSIDE, DESK); // ignored while ranging
        manager.didRangeBeaconsInRegion(Collections.singletonList(OTHER_BEACON), EXIT);
        assertFalse(manager.alarmIsActive());
        manager.didRangeBeaconsInRegion(Collections.singletonList(EXIT_BEACON), EXIT);
        assertTrue(manager.alarmIsActive());
    }

    @Test
    public void onlyARentalRunsTheSetupThatAsksForBluetoothThenLocationAndRestarts() {
        AutourApplication app = AutourApplication.getInstance();
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // Not a rental: setup and restart with Bluetooth on show no dialog and leave Bluetooth on.
        shadowOf(bt).setEnabled(true);
        rental(false);
        Robolectric.buildActivity(AutourActivityBase.class).setup();
        AntiTheftManager.get().restart();
        idle(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(bt.isEnabled());

        rental(true);
        // A rental with Bluetooth off gets a dialog whose positive button asks to enable
        // Bluetooth, and no location request is made yet.
        shadowOf(bt).setEnabled(false);
        AutourActivityBase activity = Robolectric.buildActivity(AutourActivityBase.class).setup().get();
        idle(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(bt).setEnabled(true);
        // Fine location is requested only after the Bluetooth request returns.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest permission = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(permission.requestedPermissions));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(permission.requestCode, permission.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(bt.isEnabled()); // restarted fresh: off, then on
        // The manager waits for the STATE_OFF broadcast before turning Bluetooth back on, and for
        // STATE_ON before setting up the BeaconManager.
        bluetooth(BluetoothAdapter.STATE_OFF);
        assertTrue(bt.isEnabled());
        bluetooth(BluetoothAdapter.STATE_ON);
        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
        // Once set up, the manager's beacon layout is the first parser, and the manager is
        // registered as a ranging notifier.
        assertEquals("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24", beacons.getBeaconParsers().get(0).getLayout());
        assertTrue(beacons.getRangingNotifiers().contains(AntiTheftManager.get()));
    }

    private static void bluetooth(int state) {
        // Broadcasts the adapter state change the manager waits for, then idles the looper so its
        // receiver runs.
        AutourApplication.getInstance().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle(0);
    }
}
