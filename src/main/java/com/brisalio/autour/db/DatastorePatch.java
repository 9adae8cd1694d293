/*
 * Defines a one-time data patch: apply returns whether the patch is finished, and Prefs records
 * per patch, keyed by simple class name, whether it has been applied. PATCHES is empty, so no
 * patch runs.
 */
package com.brisalio.autour.db;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A one-time change to stored data, applied by Datastore.start until it succeeds once.
 */
public abstract class DatastorePatch {

    /** The patches to apply, in order; none yet. */
    public static final List<DatastorePatch> PATCHES = ImmutableList.of();

    /** @return true when the patch is done and need not run again */
    public abstract boolean apply();

    /** Which patches were applied, by simple class name. */
    public interface Prefs {
        /**
         * Gives the stored flag for patch, or defaultValue when none is stored.
         */
        boolean applied(boolean defaultValue, String patch);

        void setApplied(boolean value, String patch);
    }
}
