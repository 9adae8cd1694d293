/*
 * Records in its own SQLite file which object versions each snapshot holds, and answers lookups,
 * counts, paging, tag filters and parcel checks over those rows. open must run before any other
 * call: it creates the snapshot and entry tables on first use and sets the static opened field,
 * and close releases the database until the next open. Entry lists arrive as JSON and are written
 * in one transaction. Every read goes through items, which rebuilds SnapshotItems from rows in
 * COLUMNS order, and all database access runs inside methods synchronized on the table.
 */
package com.brisalio.autour.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brisalio.util.Platform;
import com.brisalio.util.TagParser;
import com.brisalio.util.TristanLogger;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Which object versions each snapshot holds, with their sizes, language, tags and parcel tag.
 * It lives in a file of its own beside the Datastore's database.
 */
public class SnapshotEntryTable {

    public enum TagMatch {
        /** Every tag asked for is on the item. */
        ALL,
        /** At least one tag asked for is on the item. */
        ANY
    }

    /**
     * item(Cursor) reads these by position, 0 through 8, so this order and that method must change
     * together.
     */
    private static final String COLUMNS = "id, version_id, type, size, content_size, content_language, mandatory, tags, product_tag";

    /** The table last opened: the Datastore's, through which Bundle drops the pairs a bundle no longer lists. */
    static SnapshotEntryTable opened;

    private final String fileName;
    private SQLiteDatabase db;

    public SnapshotEntryTable(String fileName) {
        this.fileName = fileName;
    }

    /**
     * A second call while open only resets opened, and IF NOT EXISTS keeps the rows of an existing
     * file.
     */
    public synchronized void open() {
        opened = this;
        if (db == null) {
            db = SQLiteDatabase.openOrCreateDatabase(Platform.getFile(fileName), null);
            // A snapshot row marks the snapshot as added even when it has no entries, which lets
            // getSnapshotItemCount tell 0 from -1.
            db.execSQL("CREATE TABLE IF NOT EXISTS snapshot (snapshot_id INTEGER PRIMARY KEY)");
            // The key lets one snapshot hold several versions of an object, while a repeated
            // triple replaces its row.
            db.execSQL("CREATE TABLE IF NOT EXISTS entry (snapshot_id INTEGER, id INTEGER, version_id INTEGER, type TEXT,"
                    + " size INTEGER, content_size INTEGER, content_language TEXT, mandatory INTEGER, tags TEXT,"
                    + " product_tag TEXT, PRIMARY KEY (snapshot_id, id, version_id))");
        }
    }

    public synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /** Adds a snapshot whose entries come as a JSON array of {@link SnapshotItem}s. */
    public boolean addSnapshot(Snapshot snapshot, byte[] entries) {
        List<SnapshotItem> items;
        try {
            items = Model.objectmapper.readValue(entries, new TypeReference<List<SnapshotItem>>() {});
        } catch (IOException e) {
            // Bad JSON is logged and reported as false before anything is written.
            TristanLogger.error(e, "Invalid snapshot entries for " + snapshot.uid);
            return false;
        }
        return addSnapshotEntries(snapshot.uid, items);
    }

    /**
     * One transaction covers the snapshot row and every entry. If an insert throws, endTransaction
     * runs without setTransactionSuccessful and all of it rolls back, and the exception propagates
     * instead of becoming false.
     */
    public synchronized boolean addSnapshotEntries(long snapshot, List<SnapshotItem> items) {
        db.beginTransaction();
        try {
            // OR IGNORE makes re-adding a snapshot harmless and records it even when items is
            // empty.
            db.execSQL("INSERT OR IGNORE INTO snapshot (snapshot_id) VALUES (?)", new Object[] { snapshot });
            for (SnapshotItem item : items) {
                ContentValues row = new ContentValues(10);
                row.put("snapshot_id", snapshot);
                row.put("id", item.uid);
                row.put("version_id", item.version_id);
                row.put("type", item.type);
                row.put("size", item.size);
                row.put("content_size", item.content_size);
                row.put("content_language", item.content_language);
                row.put("mandatory", item.mandatory);
                row.put("tags", item.tags);
                row.put("product_tag", item.product_tag);
                // CONFLICT_REPLACE means an item listed twice, or already stored, ends up with the
                // values of its last occurrence.
                db.insertWithOnConflict("entry", null, row, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only the entry row goes; the snapshot row stays, so the snapshot's count can fall to 0 but
     * not to -1.
     */
    public synchronized void removeSnapshotEntry(long snapshot, long xid, long version_id) {
        db.delete("entry", "snapshot_id = ? AND id = ? AND version_id = ?",
                new String[] { Long.toString(snapshot), Long.toString(xid), Long.toString(version_id) });
    }

    private static SnapshotItem item(Cursor c) {
        SnapshotItem item = new SnapshotItem();
        item.uid = c.getLong(0);
        item.version_id = c.getLong(1);
        item.type = c.getString(2);
        item.size = c.getInt(3);
        item.content_size = c.getLong(4);
        item.content_language = c.getString(5);
        item.mandatory = c.getInt(6);
        item.tags = c.getString(7);
        item.product_tag = c.getString(8);
        return item;
    }

    /**
     * where is pasted into the SQL, so it may carry ORDER BY and LIMIT after the condition; only
     * args are bound. The cursor is closed even when reading throws.
     */
    private synchronized List<SnapshotItem> items(String where, String... args) {
        List<SnapshotItem> items = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT " + COLUMNS + " FROM entry WHERE " + where, args);
        try {
            while (c.moveToNext()) {
                items.add(item(c));
            }
        } finally {
            c.close();
        }
        return items;
    }

    /** The entry of object xid in the snapshot, or null. */
    @Nullable
    public SnapshotItem getSnapshotItem(long snapshot, long xid) {
        // With several versions of the object in the snapshot, LIMIT 1 without ORDER BY returns
        // whichever row SQLite reads first.
        List<SnapshotItem> items = items("snapshot_id = ? AND id = ? LIMIT 1", Long.toString(snapshot), Long.toString(xid));
        return items.isEmpty() ? null : items.get(0);
    }

    /** The number of entries of the snapshot, or -1 for a snapshot that was never added. */
    public synchronized int getSnapshotItemCount(long snapshot) {
        String id = Long.toString(snapshot);
        // Both counts come back in one row, and a SELECT of two sub-queries with no FROM always
        // yields that row. Example: an added snapshot with no entries gives (1, 0) and returns 0,
        // while an id never added gives (0, 0) and returns -1.
        Cursor c = db.rawQuery("SELECT (SELECT COUNT(*) FROM snapshot WHERE snapshot_id = ?), "
                + "(SELECT COUNT(*) FROM entry WHERE snapshot_id = ?)", new String[] { id, id });
        try {
            c.moveToFirst();
            return c.getInt(0) == 0 ? -1 : c.getInt(1);
        } finally {
            c.close();
        }
    }

    public List<SnapshotItem> getSnapshotItems(long snapshot, int offset, int length) {
        // Entries come in insertion order by rowid; offset 20 with length 10 returns the 21st
        // through 30th.
        return items("snapshot_id = ? ORDER BY rowid LIMIT ? OFFSET ?",
                Long.toString(snapshot), Integer.toString(length), Integer.toString(offset));
    }

    /**
     * The ids of the snapshot's items tagged with tag; with a language, only those in that
     * language or in none.
     */
    public List<Long> idsForTaggedItems(long snapshot, String tag, @Nullable String language) {
        TagParser parser = new TagParser();
        List<Long> ids = new ArrayList<>();
        // Every row of the snapshot is scanned, so an object held in several versions can add its
        // id more than once.
        for (SnapshotItem item : items("snapshot_id = ? ORDER BY rowid", Long.toString(snapshot))) {
            // Example with language "de": items in "de" or with a null or empty language pass,
            // "fr" does not, and a null language lets every item pass.
            boolean inLanguage = language == null || item.content_language == null
                    || item.content_language.isEmpty() || item.content_language.equals(language);
            if (inLanguage && parser.boolValueForTag(item.tags, tag)) {
                ids.add(item.uid);
            }
        }
        return ids;
    }

    /**
     * Whether the snapshot holds this version. An item of a parcel counts only when its parcel
     * tag is among purchasedTags; null purchasedTags lets every parcel through.
     */
    public boolean snapshotItemExists(long xid, long version_id, long snapshot, @Nullable Collection<String> purchasedTags) {
        for (SnapshotItem item : items("snapshot_id = ? AND id = ? AND version_id = ?",
                Long.toString(snapshot), Long.toString(xid), Long.toString(version_id))) {
            // Free items always count. Example: tag "p1" counts when purchasedTags contains "p1"
            // or is null, but not when it is an empty collection.
            if (item.product_tag == null || item.product_tag.isEmpty() || purchasedTags == null
                    || purchasedTags.contains(item.product_tag)) {
                return true;
            }
        }
        return false;
    }

    /** The parcel tags of the snapshot's items, or null when it has none. */
    @Nullable
    public synchronized Collection<String> parcelTagsForBundle(long snapshot) {
        Set<String> tags = new LinkedHashSet<>();
        // product_tag <> '' also leaves out NULL tags, because a comparison with NULL is never
        // true in SQL; DISTINCT already drops repeats.
        Cursor c = db.rawQuery("SELECT DISTINCT product_tag FROM entry WHERE snapshot_id = ? AND product_tag <> ''",
                new String[] { Long.toString(snapshot) });
        try {
            while (c.moveToNext()) {
                tags.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return tags.isEmpty() ? null : tags;
    }

    /**
     * Keeps only the given snapshot: every other snapshot loses its entries and its snapshot row,
     * so its count then reads -1.
     */
    public synchronized void deleteAllNotInBundle(long snapshot) {
        String[] args = { Long.toString(snapshot) };
        db.delete("entry", "snapshot_id != ?", args);
        db.delete("snapshot", "snapshot_id != ?", args);
    }

    /** The ids, in order and once each, whose item in the snapshot carries the tags as match asks. */
    public List<Long> filterIdsByTag(List<Long> ids, long snapshot, TagMatch match, String... tags) {
        TagParser parser = new TagParser();
        List<Long> result = new ArrayList<>();
        // The LinkedHashSet drops repeated ids and keeps their first order. Each id then costs one
        // getSnapshotItem query, and ids absent from the snapshot are skipped.
        for (long xid : new LinkedHashSet<>(ids)) {
            SnapshotItem item = getSnapshotItem(snapshot, xid);
            if (item == null) {
                continue;
            }
            int found = 0;
            for (String tag : tags) {
                if (parser.boolValueForTag(item.tags, tag)) {
                    found++;
                }
            }
            // Example with tags a and b on an item tagged only a: found is 1, so it is kept for
            // ANY and dropped for ALL. With no tags, every id present is kept whatever match is.
            if (tags.length == 0 || (match == TagMatch.ALL ? found == tags.length : found > 0)) {
                result.add(xid);
            }
        }
        return result;
    }
}
