/*
 * Finds the site map a stop lies on by handing its location to Datastore. The class only holds
 * static helpers and cannot be instantiated.
 */
package com.brisalio.acoustiguidemobile.views;

import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;

import javax.annotation.Nullable;

public final class MapUtil {

    private MapUtil() {
    }

    /** The name of the site map the stop is on, or null. */
    @Nullable
    public static String mapNameFromStop(Stop stop) {
        return Datastore.mapNameFromStopLocation(stop.location);
    }
}
