/*
 * Keeps a searchable index of field values for stored model versions. Extractors are registered
 * per type and field. start creates the tables and rebuilds every field whose extractor version
 * differs from the one recorded in field_lookup_version, reading every row of table version of
 * that type. put_model indexes a newly stored version and delete_model drops a version's rows.
 * lookup_field and fetch_field answer queries, the latter limited to the active snapshot. All of
 * it uses the connection given to start, so nothing works before start or after stop.
 */
package com.brisalio.autour.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brisalio.util.TristanLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The field index of the stored models: table field_lookup(type, field, value, id, version_id)
 * holds, for each registered (type, field), the values that its extractor takes from each version.
 * When an extractor's version differs from the one the index was built with, start() builds that
 * field again.
 */
public class LookupHandler {

    /** Takes the values of one field from a model's JSON. */
    public interface IFieldExtractor {
        @Nullable
        List<String> getValuesForField(JSONObject object, String keyPath) throws JSONException;

        int getFieldVersion(String keyPath);
    }

    /** type -> field -> extractor */
    private static final Map<String, Map<String, IFieldExtractor>> extractors = new HashMap<>();

    /**
     * Set by start and cleared by stop; every query goes through it.
     */
    private static SQLiteDatabase db;

    /**
     * Only extractors registered before start are checked for reindexing. An extractor registered
     * later only indexes versions stored through put_model from then on.
     */
    public static synchronized void registerExtractor(String type, String field, IFieldExtractor extractor) {
        Map<String, IFieldExtractor> fields = extractors.get(type);
        if (fields == null) {
            fields = new HashMap<>();
            extractors.put(type, fields);
        }
        fields.put(field, extractor);
    }

    public static synchronized void start(SQLiteDatabase database) {
        db = database;
        db.execSQL("CREATE TABLE IF NOT EXISTS field_lookup (type TEXT, field TEXT, value TEXT, id INTEGER, version_id INTEGER)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_field_lookup ON field_lookup(type, field, value)");
        db.execSQL("CREATE TABLE IF NOT EXISTS field_lookup_version (type TEXT, field TEXT, version INTEGER, PRIMARY KEY(type, field))");
        for (Map.Entry<String, Map<String, IFieldExtractor>> type : extractors.entrySet()) {
            for (Map.Entry<String, IFieldExtractor> field : type.getValue().entrySet()) {
                int version = field.getValue().getFieldVersion(field.getKey());
                // indexedVersion gives -1 when no version is recorded, so a field seen for the
                // first time is built. So is a field whose extractor moved from, say, version 1 to
                // version 2.
                if (version != indexedVersion(type.getKey(), field.getKey())) {
                    reindex(type.getKey(), field.getKey(), field.getValue(), version);
                }
            }
        }
    }

    public static synchronized void stop() {
        db = null;
    }

    private static int indexedVersion(String type, String field) {
        Cursor c = db.rawQuery("SELECT version FROM field_lookup_version WHERE type = ? AND field = ?", new String[] { type, field });
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    private static void reindex(String type, String field, IFieldExtractor extractor, int version) {
        // Runs in one transaction. If a stored content fails to parse, the error is logged and the
        // transaction rolls back to the old rows and version, so the next start tries again.
        db.beginTransaction();
        try {
            db.delete("field_lookup", "type = ? AND field = ?", new String[] { type, field });
            Cursor c = db.rawQuery("SELECT id, version_id, content FROM version WHERE type = ?", new String[] { type });
            try {
                while (c.moveToNext()) {
                    index(c.getLong(0), c.getLong(1), type, field, extractor, new JSONObject(c.getString(2)));
                }
            } finally {
                c.close();
            }
            // Recorded only after every version is indexed, within the same transaction.
            db.execSQL("INSERT OR REPLACE INTO field_lookup_version (type, field, version) VALUES (?, ?, ?)",
                    new Object[] { type, field, version });
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            TristanLogger.error(e);
        } finally {
            db.endTransaction();
        }
    }

    /** A model whose JSON lacks the field gets no row for it. */
    private static void index(long xid, long version_id, String type, String field, IFieldExtractor extractor, JSONObject json) {
        List<String> values;
        // An extractor error skips only this version; the rest of a reindex goes on.
        try {
            values = extractor.getValuesForField(json, field);
        } catch (JSONException e) {
            return;
        }
        if (values == null) {
            return;
        }
        // Each value gets its own row, so a field with several values is found by any of them.
        for (String value : values) {
            ContentValues row = new ContentValues(5);
            row.put("type", type);
            row.put("field", field);
            row.put("value", value);
            row.put("id", xid);
            row.put("version_id", version_id);
            db.insert("field_lookup", null, row);
        }
    }

    public static synchronized void delete_model(long xid, long version_id) {
        // Removes the rows of every type and field for this version.
        db.delete("field_lookup", "id = ? AND version_id = ?", new String[] { Long.toString(xid), Long.toString(version_id) });
    }

    /** The ids of every version whose field holds value, in id order. */
    public static List<Long> lookup_field(String type, String field, String value) {
        // Covers every stored version, not only the active snapshot. The set drops ids repeated
        // across versions or values while keeping id order.
        Set<Long> ids = new LinkedHashSet<>();
        Cursor c = db.rawQuery("SELECT id FROM field_lookup WHERE type = ? AND field = ? AND value = ? ORDER BY id",
                new String[] { type, field, value });
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return new ArrayList<>(ids);
    }

    /** The models of the active snapshot whose field holds value, in id order. */
    public static <T extends VersionedModel> List<T> fetch_field(String field, String value, Class<T> model) {
        List<T> models = new ArrayList<>();
        Set<Long> seen = new LinkedHashSet<>();
        Cursor c = db.rawQuery("SELECT id, version_id FROM field_lookup WHERE type = ? AND field = ? AND value = ? ORDER BY id",
                new String[] { Datastore.typeNameFromType(model), field, value });
        try {
            while (c.moveToNext()) {
                // Keeps only rows whose exact id and version_id are in the active snapshot.
                // Example: rows (4,1), (4,2) and (9,1), with a snapshot holding (4,2) and (9,1),
                // give ids 4 and 9.
                if (Datastore.snapshotItemExists(c.getLong(0), c.getLong(1))) {
                    seen.add(c.getLong(0));
                }
            }
        } finally {
            c.close();
        }
        for (long xid : seen) {
            // Fetched by id alone, so the result is whatever getVersionById returns for that id; a
            // null drops the id.
            T found = Datastore.getVersionById(xid, model);
            if (found != null) {
                models.add(found);
            }
        }
        return models;
    }

    @Nullable
    public static <T extends VersionedModel> T fetch_first(String field, String value, Class<T> model) {
        List<T> models = fetch_field(field, value, model);
        // The match with the lowest id, or null when none matches.
        return models.isEmpty() ? null : models.get(0);
    }

    /** Indexes the registered fields of a version just stored. */
    public void put_model(long xid, long version_id, String type, JSONObject json) {
        Map<String, IFieldExtractor> fields;
        // Only the map lookup holds the lock. Indexing runs outside it and, unlike reindex, writes
        // rows without a transaction of its own.
        synchronized (LookupHandler.class) {
            fields = extractors.get(type);
        }
        if (fields != null) {
            for (Map.Entry<String, IFieldExtractor> field : fields.entrySet()) {
                index(xid, version_id, type, field.getKey(), field.getValue(), json);
            }
        }
    }

    public void finish() {
    }
}
