/*
 * One shared instance holds the alarm's tuning in public fields, plus two region lists filled by
 * whoever sets it up. getAllRegions joins both lists into one new list for monitoring. The two
 * getters return the live lists, so adding to them changes the config.
 */
package com.brisalio.acoustiguidemobile.data;

import org.altbeacon.beacon.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * The anti-theft alarm's settings, shipped with the app as the values below. Anti-theft runs only
 * on a device whose application record says it is a rental ("rental": true), and there only when
 * antiTheftEnabled is set. Entering an activator region sounds the alarm; entering a deactivator
 * region stops it. Regions are beacons given by uuid, major and minor.
 */
public class AntiTheftConfig {

    private static final AntiTheftConfig config = new AntiTheftConfig();

    /** Off as shipped. */
    public boolean antiTheftEnabled = false;
    public boolean enableVibration = true;
    /** The name of a content file to play instead of the bundled siren; null plays the siren. */
    public String alarmAudioFileName = null;
    /** The alarm's volume, in percent of the music stream's maximum. */
    public int alarmVolumePercent = 100;
    /**
     * Ranging callbacks (about 1.1 s apart) that must see the activator beacon before the alarm
     * sounds; 0 sounds it as soon as the activator region is entered.
     */
    public int alarmTriggerDebounceTarget = 0;
    /** Empty ranging callbacks after which the activator beacon counts as gone. */
    public int alarmCancelDebounceTarget = 5;

    /**
     * Empty as shipped. The list is final, and its content changes through getActivatorRegions.
     */
    private final List<Region> activatorRegions = new ArrayList<>();
    private final List<Region> deactivatorRegions = new ArrayList<>();

    public static AntiTheftConfig get() {
        return config;
    }

    public List<Region> getActivatorRegions() {
        return activatorRegions;
    }

    public List<Region> getDeactivatorRegions() {
        return deactivatorRegions;
    }

    /** The activator regions, then the deactivator ones. */
    public List<Region> getAllRegions() {
        // A fresh list on each call, so changes to it do not reach the config, unlike changes to
        // the lists from the two getters above.
        List<Region> all = new ArrayList<>(activatorRegions);
        all.addAll(deactivatorRegions);
        return all;
    }
}
