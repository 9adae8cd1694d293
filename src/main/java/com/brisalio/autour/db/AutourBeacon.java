/*
 * A beacon model with a UUID and a list of referenced model ids. allBeacons iterates every beacon
 * through Datastore.iterate, and getRefs resolves each id against the active snapshot.
 */
package com.brisalio.autour.db;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;

/** A beacon placed near the models it refers to. */
public class AutourBeacon extends VersionedModel {
    public String uuid;
    /** The ids of the models the beacon is placed at. */
    public List<Long> refs;

    /** Every beacon of the active snapshot. */
    public static Iterable<AutourBeacon> allBeacons() {
        return Datastore.iterate(new TypeReference<AutourBeacon>() {});
    }

    /** The referred models that the active snapshot holds. */
    public List<VersionedModel> getRefs() {
        List<VersionedModel> models = new ArrayList<>();
        // Null refs give an empty list. Ids that the active snapshot lacks are dropped, and the
        // rest keep refs' order.
        if (refs != null) {
            for (long ref : refs) {
                VersionedModel model = Datastore.getVersionById(ref);
                if (model != null) {
                    models.add(model);
                }
            }
        }
        return models;
    }

    public String getUUID() {
        return uuid;
    }
}
