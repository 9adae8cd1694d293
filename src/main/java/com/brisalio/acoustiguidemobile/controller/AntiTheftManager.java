/*
 * Runs a beacon-based anti-theft alarm on rental devices. A single shared instance power-cycles
 * Bluetooth, gives the AltBeacon manager an iBeacon parser and a foreground scanning service, and
 * registers itself for region monitoring and ranging callbacks. Those callbacks drive a small
 * state machine: entering an activator region either starts debounced ranging or raises the alarm
 * at once, and entering a deactivator region while the alarm is raised clears it. Raising and
 * clearing the alarm go through AlarmManager and send start or stop intents to
 * AntiTheftAlarmActivity. A setup chain checks Bluetooth presence, Bluetooth on and fine-location
 * permission, one prompt at a time, and is re-entered from the host activity's result callbacks
 * until it can restart detection.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.AntiTheftAlarmActivity;
import com.brisalio.acoustiguidemobile.data.AntiTheftConfig;
import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.dialogs.AGDialog;
import com.brisalio.autour.dialogs.AGDialogController;
import com.brisalio.autour.dialogs.AGMessageDialog;
import com.brisalio.util.NotificationUtil;
import com.brisalio.util.TristanLogger;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * Implements BootstrapNotifier so RegionBootstrap delivers monitoring callbacks here, and
 * RangeNotifier so the same object receives ranging results while confirming an activator.
 */
public class AntiTheftManager implements BootstrapNotifier, RangeNotifier {
  /**
   * Created lazily by get() and shared by all callers, so the state machine, debounce counters and
   * messageShown flag are process-wide.
   */
  static AntiTheftManager instance;

  public static AntiTheftManager get() {
    if (instance == null) {
      instance = new AntiTheftManager();
    }
    return instance;
  }

  /**
   * Required by BootstrapNotifier, and also used here for receiver registration and every
   * BeaconManager lookup.
   */
  @Override
  public Context getApplicationContext() {
    return AutourApplication.getInstance().getApplicationContext();
  }

  //Region Subpieces
  private RegionBootstrap regionBootstrap;
  //endregion

  private BeaconManager beaconManager;

  /**
   * MONITORING_DEACTIVATORS is the alarmed state (see alarmIsActive); RANGING_ACTIVATOR is the
   * confirmation phase in which ranging results are counted.
   */
  public enum State {
    STARTING,
    MONITORING_ACTIVATORS,
    RANGING_ACTIVATOR,
    MONITORING_DEACTIVATORS
    }
  /**
   * stop() and restart() never reset this, so after a restart the machine resumes in whatever
   * state it was left.
   */
  private State state = State.STARTING;

  private AntiTheftManager() {}

  /**
   * Suppresses lint about the Bluetooth enable and disable calls below.
   */
  @SuppressLint("MissingPermission")
  private void start() {
    if (!Datastore.get_active_device().is_rental() || !AntiTheftConfig.get().antiTheftEnabled) {
      TristanLogger.log("Anti-Theft: Will not start Anti-theft, device is not rental or Anti-Theft is not enabled");
      return;
    }
    TristanLogger.log("Anti-Theft: Starting Anti-Theft");

    // Start the alarm manager.
    AlarmManager.get();

    // Turn on bluetooth. If it was already on turn it off and on so that we have a clean start of bluetooth.
    final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    // Registered before Bluetooth is toggled so the STATE_ON broadcast is not missed; it
    // unregisters itself on the first STATE_ON, so detection starts once per start() call, and
    // stays registered if Bluetooth never reaches STATE_ON.
    getApplicationContext().registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (bluetoothState == BluetoothAdapter.STATE_ON) {
          TristanLogger.log("Anti-Theft: Bluetooth turned on. Starting on Anti-Theft.");
          startBeaconDetection();

          getApplicationContext().unregisterReceiver(this);
        }
      }
    }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

    // Restart path: a second receiver waits for STATE_OFF and then enables the adapter, and the
    // first receiver then sees STATE_ON and starts detection. Both receivers exist before
    // disable() is called.
    if (btAdapter.isEnabled()) {
      TristanLogger.log("Anti-Theft: Bluetooth detected on, restarting it just in case");

      getApplicationContext().registerReceiver(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
          if (bluetoothState == BluetoothAdapter.STATE_OFF) {
            TristanLogger.log("Anti-Theft: Got Bluetooth to shut down, turning on now.");
            BluetoothAdapter.getDefaultAdapter().enable();

            getApplicationContext().unregisterReceiver(this);
          }
        }
      }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
      btAdapter.disable();
    } else {
      TristanLogger.log("Anti-Theft: Bluetooth detected off, turning on now");
      BluetoothAdapter.getDefaultAdapter().enable();
    }
  }

  /**
   * Clears the parser list first so repeated starts don't stack duplicate parsers. The layout
   * gives a 16-byte id1 and two-byte id2 and id3, the three identifiers compared in
   * didRangeBeaconsInRegion. The foreground service is configured before the RegionBootstrap is
   * created.
   */
  private void startBeaconDetection() {
    getBeaconManager().getBeaconParsers().clear();
    List<BeaconParser> parsers = getBeaconManager().getBeaconParsers();

    BeaconParser beaconParser = new BeaconParser();
    final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    beaconParser.setBeaconLayout(IBEACON_LAYOUT);
    parsers.add(beaconParser);
    // Force BeaconManager to begin scanning if it isn't already scanning.
    setupForegroundService(getApplicationContext());

    // Re-initiate regionBootstrap so that MonitorNotifier is started again in case it was stopped previously.
    regionBootstrap = new RegionBootstrap(this, AntiTheftConfig.get().getAllRegions());
    // stop() removes all range notifiers, which keeps stop-then-start cycles from registering this
    // object more than once.
    getBeaconManager().addRangeNotifier(this);
  }

  /**
   * Teardown only happens when a consumer is bound. Notifiers are removed first, then the
   * bootstrap is disabled and foreground scanning turned off; the bootstrap reference is cleared
   * so the next start creates a fresh one.
   */
  public void stop() {
    if (!Datastore.get_active_device().is_rental() || !AntiTheftConfig.get().antiTheftEnabled) {
      TristanLogger.log("Anti-Theft: Will not stop Anti-theft, device is not rental or Anti-Theft is not enabled");
      return;
    }
    TristanLogger.log("Anti-Theft: Stopping Anti-Theft");
    if (isStarted()) {
      getBeaconManager().removeAllMonitorNotifiers();
      getBeaconManager().removeAllRangeNotifiers();
      regionBootstrap.disable();
      getBeaconManager().disableForegroundServiceScanning(); // Stop the foreground scanning service.
      regionBootstrap = null;
    }
  }

  /**
   * Reads the binding state of the shared BeaconManager instead of a local flag, so it reflects
   * any bound consumer, not only this class's bootstrap.
   */
  public boolean isStarted() {
    return BeaconManager.getInstanceForApplication(getApplicationContext()).isAnyConsumerBound();
  }

  /**
   * Detection resumes only after start()'s Bluetooth cycle produces a STATE_ON broadcast, so this
   * returns before beacons are being watched again.
   */
  public void restart() {
    if (!Datastore.get_active_device().is_rental() || !AntiTheftConfig.get().antiTheftEnabled) {
      TristanLogger.log("Anti-Theft: Will not restart Anti-theft, device is not rental or Anti-Theft is not enabled");
      return;
    }
    TristanLogger.log("Anti-Theft: Restarting Anti-Theft");
    stop();
    start();
  }


  //region Foreground Service

  private void setupForegroundService(Context context) {
    // Foreground scanning needs a notification and its id. With scheduled scan jobs off, a
    // between-scan period of 0 and a scan period of 1100 ms, background scans run back to back in
    // 1.1 s windows.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationUtil.MAIN_NOTIFICATION_CHANNEL_ID);
    builder.setSmallIcon(android.R.drawable.ic_dialog_alert);
    builder.setContentTitle("Anti-Theft");
    builder.setContentText("Anti-theft enabled");
    getBeaconManager().enableForegroundServiceScanning(builder.build(), 456);

    getBeaconManager().setEnableScheduledScanJobs(false); // Instead of using the Android job scheduler, set useScheduleJobs to false to ensure scanning continuously.
    getBeaconManager().setBackgroundBetweenScanPeriod(0);
    getBeaconManager().setBackgroundScanPeriod(1100);
  }
  //endregion

  //region OVERRIDES

  @Override
  public void didEnterRegion(Region region) {

  }

  /**
   * Entry and exit callbacks are left empty; transitions are handled in
   * didDetermineStateForRegion, which reports both.
   */
  @Override
  public void didExitRegion(Region region) {

  }

  /**
   * Looks up the application-wide BeaconManager on every call rather than storing it.
   */
  private BeaconManager getBeaconManager(){
    return BeaconManager.getInstanceForApplication(getApplicationContext());
  }

  /**
   * Only INSIDE reports change state. An activator entry while starting or monitoring activators
   * goes to ranging when the trigger target is above zero, and straight to the alarm otherwise. A
   * deactivator entry only matters while alarmed. Region matching uses contains, so it depends on
   * Region equality. While ranging, monitoring reports are ignored.
   */
  @Override
  public void didDetermineStateForRegion(int state, Region region) {
    String stateString;
    if (state == MonitorNotifier.INSIDE) {
      stateString = "Inside";
    } else {
      stateString = "Outside";
    }
    TristanLogger.log(String.format(Locale.getDefault(), "Anti-Theft: didDetermineStateForRegion: state=%1$s region=%2$s", stateString, region.getUniqueId()));

    if (state == MonitorNotifier.OUTSIDE) {
      return;
    }

    switch (this.state) {
      case STARTING:
      case MONITORING_ACTIVATORS:
        if (AntiTheftConfig.get().getActivatorRegions().contains(region)) {
          if (alarmTriggerDebounceTarget > 0) {
            changeState(State.RANGING_ACTIVATOR);
            startRangingActivator(region);
          }else{
            changeState(State.MONITORING_DEACTIVATORS);
          }
        }
        break;
      case MONITORING_DEACTIVATORS:
        if (AntiTheftConfig.get().getDeactivatorRegions().contains(region)) {
          changeState(State.MONITORING_ACTIVATORS);
        }
        break;
      case RANGING_ACTIVATOR:
        break;
      default:
        break;

    }
  }

  /**
   * Ignored unless ranging an activator. An empty scan adds one to the cancel count; in a
   * non-empty scan each beacon whose three ids match the region adds one to the trigger count, so
   * two matches in one callback add two and a scan with no match adds nothing. Example with cancel
   * target 2 and trigger target 3: scans of one match, empty, one match, one match raise the alarm
   * on the fourth callback. A cancel target of zero ends ranging on the first callback.
   */
  @Override
  public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
    TristanLogger.log(String.format(Locale.getDefault(), "Anti-Theft: didRangeBeaconsInRegion: numBeacons=%1$d region=%2$s", beacons.size(), region.getUniqueId()));
    if (state != State.RANGING_ACTIVATOR){
      return;
    }

    if (beacons.size() == 0) {
      alarmCancelDebounceCount++;
      TristanLogger.log(String.format(Locale.getDefault(), "Anti-Theft: didRangeBeaconsInRegion: Activator beacon NOT in range. alarmCancelDebounceCount is now %d", alarmCancelDebounceCount));
    } else {
      for (Beacon beacon : beacons) {
        if (region.getId1().equals(beacon.getId1()) &&
                region.getId2().equals(beacon.getId2()) &&
                region.getId3().equals(beacon.getId3())) {
          alarmTriggerDebounceCount++;
          TristanLogger.log(String.format(Locale.getDefault(), "Anti-Theft: didRangeBeaconsInRegion: Activator beacon in range. alarmTriggerDebounceCount is now %d", alarmTriggerDebounceCount));
        }
      }
    }

    // The cancel check runs before the trigger check, so if both targets are reached in one
    // callback stopAlarm runs first and startAlarm then leaves the machine alarmed.
    if (alarmCancelDebounceCount >= alarmCancelDebounceTarget) {
      TristanLogger.log("Anti-Theft: didRangeBeaconsInRegion: Lost Activator beacon.");
      stopRangingActivator(region);
      changeState(State.MONITORING_ACTIVATORS);
    }

    if (alarmTriggerDebounceCount >= alarmTriggerDebounceTarget) {
      TristanLogger.log("Anti-Theft: didRangeBeaconsInRegion: Activator beacon definitely in range.");
      stopRangingActivator(region);
      changeState(State.MONITORING_DEACTIVATORS);
    }
  }

  /**
   * Failures are printed and swallowed, so the state change that accompanies this call still
   * happens even if ranging did not start.
   */
  private void startRangingActivator(Region region) {
    TristanLogger.log(String.format(Locale.getDefault(), "Anti-Theft: startRangingActivator: region=%1$s", region.getUniqueId()));
    try {
      getBeaconManager().startRangingBeaconsInRegion(region);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * As with starting, failures here are swallowed and the caller's state change goes ahead.
   */
  private void stopRangingActivator(Region region) {
    TristanLogger.log(String.format(Locale.getDefault(), "Anti-Theft: stopRangingActivator: region=%1$s", region.getUniqueId()));
    try {
      getBeaconManager().stopRangingBeaconsInRegion(region);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  //endregion

  private void startAlarm() {
    TristanLogger.log("Anti-Theft: *** Starting the Alarm ***");

    PowerManager powerManager = (PowerManager) AutourApplication.getInstance().getSystemService(Context.POWER_SERVICE);
    if (powerManager != null) {
      final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
              (PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK),
              "Anti-Theft:"
      );
      wakeLock.acquire(5000);
    }

    AlarmManager.get().startAlarm();

    Activity foregroundActivity = AutourApplication.getInstance().getForegroundActivity();
    if (foregroundActivity == null) {
      // If foregroundActivity is null we cannot open Anti-Theft alarm activity.
      TristanLogger.log("Anti-Theft: Could not launch AntiTheftAlarmActivity just yet, waiting for foregroundActivity to not be null");
      AutourApplication.getInstance().registerOneTimeForegroundActivityListener(new AutourApplication.ForegroundActivityListener() {
        @Override
        public void foregroundActivityIsAvailable(Context context) {
          showAlarmActivity(context);
        }
      });
    } else {
      showAlarmActivity(foregroundActivity);
    }
  }

  /**
   * The alarm activity tells start and stop apart by the INTENT_ACTION extra. It is launched from
   * the supplied context, and any launch failure is only logged.
   */
  private void showAlarmActivity(Context context) {
    TristanLogger.log("Anti-Theft: Sending start intent to AntiTheftAlarmActivity");

    try {
      Intent intent = new Intent(context, AntiTheftAlarmActivity.class);
      Bundle b = new Bundle();
      b.putString("INTENT_ACTION", "INTENT_ACTION_START");
      intent.putExtras(b);

      context.startActivity(intent);

    } catch (Exception e) {
      TristanLogger.log("Anti-Theft: Could not launch AntiTheftAlarmActivity");
    }
  }

  /**
   * Runs on every change to MONITORING_ACTIVATORS, including losing an activator during ranging
   * when no alarm was started, so a stop intent can be sent with no alarm showing.
   */
  private void stopAlarm() {
    TristanLogger.log("Anti-Theft: *** Stopping the Alarm ***");

    AlarmManager.get().stopAlarm();

    Activity foregroundActivity = AutourApplication.getInstance().getForegroundActivity();
    if (foregroundActivity == null) {
      // If foregroundActivity is null we cannot finish Anti-Theft alarm activity.
      TristanLogger.log("Anti-Theft: Could not finish AntiTheftAlarmActivity just yet, waiting for foregroundActivity to not be null");
      AutourApplication.getInstance().registerOneTimeForegroundActivityListener(new AutourApplication.ForegroundActivityListener() {
        @Override
        public void foregroundActivityIsAvailable(Context context) {
          finishAlarmActivity(context);
        }
      });
    } else {
      finishAlarmActivity(foregroundActivity);
    }
  }

  /**
   * Ends the alarm screen by starting the same activity with the stop action rather than finishing
   * it directly.
   */
  private void finishAlarmActivity(Context context) {
    TristanLogger.log("Anti-Theft: Sending finish intent to AntiTheftAlarmActivity");
    try {
      Intent intent = new Intent(context, AntiTheftAlarmActivity.class);
      Bundle b = new Bundle();
      b.putString("INTENT_ACTION", "INTENT_ACTION_STOP");
      intent.putExtras(b);

      context.startActivity(intent);

    } catch (Exception e) {
      TristanLogger.log("Anti-Theft: Could not finish AntiTheftAlarmActivity");
    }
  }

  /**
   * Side effects run before the new state is stored, so during startAlarm or stopAlarm the field
   * still holds the previous state and alarmIsActive gives the old answer. Entering
   * RANGING_ACTIVATOR zeroes both debounce counters, the only place they are reset.
   */
  public void changeState(State state) {
    TristanLogger.log("Anti-Theft: changeState: newState=" + state.name());

    switch (state) {
      case STARTING:
        break;
      case MONITORING_ACTIVATORS:
        stopAlarm();
        break;
      case RANGING_ACTIVATOR:
        // Reset debounce counters.
        alarmCancelDebounceCount = 0;
        alarmTriggerDebounceCount = 0;
        break;
      case MONITORING_DEACTIVATORS:
        startAlarm();
        break;
    }

    this.state = state;
  }

  public boolean alarmIsActive() {
    return state == State.MONITORING_DEACTIVATORS;
  }

  /**
   * Entry point for the setup chain; the host activity must forward its result callbacks to the
   * two methods below for the chain to continue.
   */
  public void tryToRunInitialSetup(Activity activity) {
    if (!Datastore.get_active_device().is_rental() || !AntiTheftConfig.get().antiTheftEnabled) {
      TristanLogger.log("Anti-Theft: Will not run Anti-theft setup, device is not rental or Anti-Theft is not enabled");
      return;
    }
    TristanLogger.log("Anti-Theft: Starting Anti-Theft setup");
    ensureRequiredSettingsAreCorrectlySet(activity);
  }

  /**
   * The result code is ignored; the chain re-checks the real settings, so a declined Bluetooth
   * request is immediately followed by another request.
   */
  public void onActivityResult(Activity activity, int requestCode) {
    if (requestCode == REQUEST_ENABLE_OVERLAY || requestCode == REQUEST_ENABLE_BT) {
      ensureRequiredSettingsAreCorrectlySet(activity);
    }
  }

  /**
   * Grant results are not inspected; re-running the chain re-checks the permission and prompts
   * again if it is still missing.
   */
  public void onRequestPermissionsResult(Activity activity, int requestCode) {
    if (requestCode == PERMISSION_REQUEST_LOCATION) {
      ensureRequiredSettingsAreCorrectlySet(activity);
    }
  }

  /**
   * Each check that fails launches its own prompt and returns false; the matching result callback
   * re-enters here, so at most one prompt is outstanding and restart() runs only once every check
   * passes.
   */
  private void ensureRequiredSettingsAreCorrectlySet(Activity activity) {
    // Come through these in order so that we don't show a ton of alerts and pop-ups
    if (!ensureDeviceHasBluetooth()) {
      TristanLogger.log("Anti-Theft: Cannot activate Anti-Theft. Device has no bluetooth!");
      return;
    }

    if (!ensureBluetoothIsOn(activity)) {
      return;
    }

    if (! handlePermissions(activity)) {
      return;
    }

    restart();
  }

  /**
   * A null default adapter means the device has no Bluetooth; later checks rely on this having
   * passed.
   */
  private boolean ensureDeviceHasBluetooth() {
    return BluetoothAdapter.getDefaultAdapter() != null;
  }

  /**
   * Request codes let onActivityResult recognise results that should re-run the setup chain.
   */
  private static final int REQUEST_ENABLE_OVERLAY = 2218;
  /**
   * The overlay permission only exists from API 23 onward; older versions pass this check
   * directly.
   */
  private boolean ensureCanDrawOverlays(Activity activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ! Settings.canDrawOverlays(activity)) {
      showMessageAndStartSettingUp(new DismissListener() {
        @Override
        public void onDismiss() {
          try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, REQUEST_ENABLE_OVERLAY);
          } catch (ActivityNotFoundException e) {
            TristanLogger.log("Anti-Theft: Could not launch draw over other apps activity");
          }
        }
      });
      return false;
    }
    return true;
  }

  private static final int REQUEST_ENABLE_BT = 11828;
  /**
   * Assumes a non-null default adapter, which the presence check earlier in the chain establishes.
   */
  private boolean ensureBluetoothIsOn(final Activity activity) {
    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
      showMessageAndStartSettingUp(new DismissListener() {
        @Override
        public void onDismiss() {
          Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
          activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
      });
      return false;
    }
    return true;
  }

  private static final int PERMISSION_REQUEST_LOCATION = 21993;
  /**
   * Only fine location is checked; the request is launched after the explanation dialog is
   * dismissed.
   */
  private boolean handlePermissions(Activity activity) {
    boolean haveAllPermissions = true;
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      haveAllPermissions = false;
      showMessageAndStartSettingUp(new DismissListener() {
        @Override
        public void onDismiss() {
          ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
        }
      });
    }
    return haveAllPermissions;
  }

  /**
   * The explanation dialog is shown once per process because messageShown is never reset; later
   * calls run the listener immediately, which is what lets re-entries launch their prompts without
   * another dialog.
   */
  private void showMessageAndStartSettingUp(final DismissListener listener) {
    if (!messageShown) {
      messageShown = true;
      final AGMessageDialog dialog = new AGMessageDialog("Anti-Theft setup", "Please accept all permissions and activate all settings presented after this message to activate Anti-Theft", S.PROCEED());
      dialog.addListener(new AGDialog.Listener() {
        @Override
        public void onDialogDismissed(AGDialog dialog) {
          if (listener != null) {
            listener.onDismiss();
          }
        }

        @Override
        public void onDialogChanged(AGDialog dialog) {

        }
      });
      AGDialogController.presentDialog(dialog);
    } else if (listener != null) {
      listener.onDismiss();
    }
  }

  /**
   * Consecutive empty scans needed to drop an activator; counted only in the RANGING_ACTIVATOR
   * state.
   */
  private int alarmCancelDebounceCount;
  /**
   * Both targets are read from AntiTheftConfig once, when the singleton is constructed, so later
   * config changes are not picked up.
   */
  private int alarmCancelDebounceTarget = AntiTheftConfig.get().alarmCancelDebounceTarget;
  /**
   * Activator sightings needed to raise the alarm; a target of zero or less skips ranging
   * entirely.
   */
  private int alarmTriggerDebounceCount;
  private int alarmTriggerDebounceTarget = AntiTheftConfig.get().alarmTriggerDebounceTarget;
  private boolean messageShown = false;

  /**
   * Callback run after the explanation dialog is dismissed, or at once if the dialog was already
   * shown.
   */
  private interface DismissListener {
    void onDismiss();
  }
}
