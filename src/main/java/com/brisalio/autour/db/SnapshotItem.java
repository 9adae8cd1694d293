/*
 * Jackson reads one element of a snapshot's entry list into these public fields, and
 * SnapshotEntryTable stores and rebuilds them row by row.
 */
package com.brisalio.autour.db;

import com.fasterxml.jackson.annotation.JsonProperty;

/** One object version of a snapshot, as the snapshot's entry list describes it. */
public class SnapshotItem {
    /**
     * The type value that marks an entry describing a file.
     */
    public static final String TYPE_FILE = "file";

    /**
     * The JSON key id fills this field.
     */
    @JsonProperty("id")
    public long uid;
    public long version_id;
    public String type;
    /** The size of the object's JSON. */
    public int size;
    /** The size of a file's content. */
    public long content_size;
    public String content_language;
    public int mandatory;
    public String tags;
    /** The parcel the item belongs to, or empty when it is free. */
    public String product_tag;
    /** Whether the version is stored; not part of the entry list. */
    public boolean cached;
}
