/*
 * A plain field holder for a snapshot; SnapshotEntryTable.addSnapshot reads only its uid.
 */
package com.brisalio.autour.db;

/** A snapshot of the content: the set of object versions that the app shows together. */
public class Snapshot {
    public long uid;
    public long configuration_id;
    public long configuration_version_id;
    public int item_count;
    public String language;
    public int state;
}
