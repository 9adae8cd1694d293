/*
 * Tracks the bundles of each content pack and the (id, version_id) pairs each bundle lists. The
 * loader calls store for each bundle of the application record and, when store returns true, calls
 * setEntries with the fetched entries. setEntries marks the bundle fetched, so store skips it
 * until its hash changes. updateCompleteBundles later checks each bundle's items against the
 * stored objects and the files on disk, and sets its complete flag.
 */
package com.brisalio.autour.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brisalio.util.Platform;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A bundle of a content pack: a set of object versions, downloaded together. Rows of tables
 * bundle and bundle_entry; a pack's id is its snapshot's id.
 */
public class Bundle {

    private final long bundleId;
    private final long packId;

    private Bundle(long bundleId, long packId) {
        this.bundleId = bundleId;
        this.packId = packId;
    }

    public long getPackID() {
        return packId;
    }

    public long getBundleID() {
        return bundleId;
    }

    /**
     * Stores a bundle of the application record.
     * @return true when its entries must be fetched: it is new or its hash changed
     */
    public static boolean store(long packId, JsonNode bundle, boolean required) {
        SQLiteDatabase db = Datastore.sharedConnection();
        String id = bundle.path("id").asText();
        String hash = bundle.path("hash").asText();
        // A bundle with no row yet must always be fetched.
        boolean fetch = true;
        Cursor c = db.rawQuery("SELECT bundle_hash, fetched FROM bundle WHERE bundle_id = ?", new String[] { id });
        try {
            if (c.moveToFirst()) {
                // Fetch again when the hash changed or an earlier fetch never finished. A stored
                // hash "a" with fetched 1 and an incoming "a" gives false; an incoming "b" gives
                // true.
                fetch = !hash.equals(c.getString(0)) || c.getInt(1) == 0;
            }
        } finally {
            c.close();
        }
        ContentValues row = new ContentValues(8);
        row.put("bundle_id", bundle.path("id").asLong());
        row.put("bundle_hash", hash);
        row.put("name", bundle.path("name").asText());
        row.put("raw_json", bundle.toString());
        row.put("pack_id", packId);
        row.put("required", required ? 1 : 0);
        row.put("bundle_url", "");
        // A fetch resets complete and fetched, so the bundle counts as unfetched until setEntries
        // runs; otherwise update leaves both columns as they were.
        if (fetch) {
            row.put("complete", 0);
            row.put("fetched", 0);
            db.insertWithOnConflict("bundle", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            db.update("bundle", row, "bundle_id = ?", new String[] { id });
        }
        return fetch;
    }

    /**
     * Replaces the bundle's entries with items, now fetched; the pairs it listed before that
     * neither items nor another bundle of its pack list leave the pack's snapshot.
     */
    public static void setEntries(long bundleId, List<SnapshotItem> items) {
        SQLiteDatabase db = Datastore.sharedConnection();
        String[] id = { Long.toString(bundleId) };
        // One transaction, so the removals, the new entry list and fetched = 1 commit together or
        // not at all.
        db.beginTransaction();
        try {
            // Finds the bundle's stored pairs that no other bundle of the same pack lists; ?1
            // binds the single argument in both places. Example: bundle 5 lists (10,1) and (11,1),
            // bundle 6 of the same pack lists (11,1), and items hold (10,2). Only (10,1) is found,
            // and since items lack it, it leaves the snapshot.
            Cursor c = db.rawQuery("SELECT pack_id, id, version_id FROM bundle JOIN bundle_entry USING (bundle_id) WHERE bundle_id = ?1"
                    + " AND NOT EXISTS (SELECT 1 FROM bundle o JOIN bundle_entry e USING (bundle_id) WHERE o.pack_id = bundle.pack_id"
                    + " AND o.bundle_id <> ?1 AND e.id = bundle_entry.id AND e.version_id = bundle_entry.version_id)", id);
            try {
                while (c.moveToNext()) {
                    if (!listed(items, c.getLong(1), c.getLong(2))) {
                        SnapshotEntryTable.opened.removeSnapshotEntry(c.getLong(0), c.getLong(1), c.getLong(2));
                    }
                }
            } finally {
                c.close();
            }
            db.delete("bundle_entry", "bundle_id = ?", id);
            for (SnapshotItem item : items) {
                db.execSQL("INSERT INTO bundle_entry (bundle_id, id, version_id) VALUES (?, ?, ?)",
                        new Object[] { bundleId, item.uid, item.version_id });
            }
            db.execSQL("UPDATE bundle SET fetched = 1 WHERE bundle_id = ?", new Object[] { bundleId });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A linear scan, so setEntries makes as many comparisons as old pairs times new items.
     */
    private static boolean listed(List<SnapshotItem> items, long xid, long versionId) {
        for (SnapshotItem item : items) {
            if (item.uid == xid && item.version_id == versionId) {
                return true;
            }
        }
        return false;
    }

    /** The bundles of a pack; with required, only those downloaded at start, else only the others. */
    public static List<Bundle> forPack(long packId, boolean required) {
        List<Bundle> bundles = new ArrayList<>();
        // required is compared as "1" or "0", the values that store writes.
        Cursor c = Datastore.sharedConnection().rawQuery("SELECT bundle_id FROM bundle WHERE pack_id = ? AND required = ? ORDER BY bundle_id",
                new String[] { Long.toString(packId), required ? "1" : "0" });
        try {
            while (c.moveToNext()) {
                bundles.add(new Bundle(c.getLong(0), packId));
            }
        } finally {
            c.close();
        }
        return bundles;
    }

    /** The snapshot's items that the bundle lists. */
    public static List<SnapshotItem> snapshotItemsForBundleId(long snapshot, long bundle) {
        List<SnapshotItem> items = new ArrayList<>();
        // Only the id is read. Each id is looked up in the snapshot, and ids the snapshot lacks
        // are skipped.
        Cursor c = Datastore.sharedConnection().rawQuery("SELECT id FROM bundle_entry WHERE bundle_id = ?",
                new String[] { Long.toString(bundle) });
        try {
            while (c.moveToNext()) {
                SnapshotItem item = Datastore.get_snapshot_item(snapshot, c.getLong(0));
                if (item != null) {
                    items.add(item);
                }
            }
        } finally {
            c.close();
        }
        return items;
    }

    /** Marks complete each bundle of the pack whose objects are stored and whose files are on disk. */
    public static void updateCompleteBundles(long snapshot) {
        // The snapshot id is used as the pack id; required bundles are checked first.
        for (boolean required : new boolean[] { true, false }) {
            for (Bundle bundle : forPack(snapshot, required)) {
                // A bundle with no items in the snapshot stays complete.
                boolean complete = true;
                for (SnapshotItem item : snapshotItemsForBundleId(snapshot, bundle.bundleId)) {
                    File file = Platform.getFile(Datastore.get_file_path(item.uid, item.version_id));
                    // Every item must be cached, and a file item's file on disk must be exactly
                    // content_size bytes. A missing file has length 0, so it fails unless
                    // content_size is 0.
                    complete &= item.cached && (!SnapshotItem.TYPE_FILE.equals(item.type) || file.length() == item.content_size);
                }
                // Each bundle is written on its own, outside any transaction.
                Datastore.sharedConnection().execSQL("UPDATE bundle SET complete = ? WHERE bundle_id = ?",
                        new Object[] { complete ? 1 : 0, bundle.bundleId });
            }
        }
    }
}
