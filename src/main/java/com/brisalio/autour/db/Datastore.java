/*
 * Keeps versioned JSON models, snapshot and configuration metadata, purchased-tag state and a
 * small key/value store in one shared SQLite connection, next to a file-backed snapshot entry
 * table that decides which model versions belong to which snapshot. start() unpacks a bundled zip
 * on first launch, opens the database, starts the collection and lookup handlers, loads the active
 * snapshot and applies pending patches, and stop() tears this down again. Most reads query the
 * version table and keep only rows that the snapshot entry table reports as members of a snapshot,
 * usually the cached active_snapshot. Static fields such as db, active_snapshot, purchasedTags and
 * typeNames are shared by every caller, so start() has to run before any accessor.
 */
package com.brisalio.autour.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.FullTextSearch;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.Debug;
import com.brisalio.util.JSON;
import com.brisalio.util.Platform;
import com.brisalio.util.Preferences;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TagParser;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almost everything is static and runs on the shared connection; an instance only adds a lazily
 * compiled insert statement and its own LookupHandler, used by put_version, clean_non_active and
 * the transaction helpers.
 */
public class Datastore
{

    /**
     * Used both for the open helper and, in start(), to test whether a database file already
     * exists before the bundled snapshot is unpacked.
     */
    private static final String DATABASE_NAME = "autourDB";

    /**
     * Passed to SQLiteOpenHelper as the schema version and written into the state table on
     * creation; open() wipes the database when the stored value differs, and onUpgrade can only
     * carry a version 16 file up to this value.
     */
    private static final int DB_VERSION = 17;

    /**
     * Gates the Debug.print calls, so the snapshot trace messages stay silent while this is false.
     */
    private static final boolean DEBUG_DATASTORE = false;

    /**
     * When false the three transaction helpers do nothing and each statement autocommits on its
     * own.
     */
    private static final boolean TRANSACTIONS_ENABLED = true;

    /**
     * Replaced in open() whenever the database file has to be recreated, and cleared in close().
     */
    private static DatastoreOpenHelper dbhelper;
/**
 * Null until start() runs and again after stop(); start() uses this to decide whether work is
 * needed, and newConnection() refuses to run while it is null.
 */
private static SQLiteDatabase db;
    /**
     * Created once, the first time open() runs, and only reopened or closed afterwards, so it
     * survives stop() and start() cycles.
     */
    private static SnapshotEntryTable snapshot_entry_table;
    private static final String SNAPSHOT_ENTRY_FILENAME = ".snapshot_entry_table";

    /**
     * Minus one means no snapshot id has been read yet; get_active_snapshot reloads it from the
     * state table, and resets it to minus one when the snapshot it names can no longer be found.
     */
    private static long active_snapshot = -1;
    /**
     * Read and written only through the synchronized get_language and set_language, which lock on
     * the class.
     */
    private static String language = "";

    /**
     * Gets the lookup entries of each model stored through put_version on this instance, and is
     * released by finish().
     */
    private LookupHandler lookupHandler = new LookupHandler();
    /**
     * Cache of tags in the FULLY_DOWNLOADED state; null means it must be rebuilt, which
     * set_tag_state forces after every write.
     */
    private static ArrayList<String> purchasedTags = null;
    /**
     * Compiled on the first put_version call and reused for every later insert on this instance
     * until finish() closes it.
     */
    private SQLiteStatement put_version_stmt;

    /**
     * Call when this instance is done writing, to release the compiled insert statement and the
     * instance's lookup handler.
     */
    public void finish() {
        if(put_version_stmt != null)
            put_version_stmt.close();
        lookupHandler.finish();
    }

    /**
     * Each begin has to be matched by exactly one commitTransaction or rollbackTransaction on the
     * same thread, as SQLiteDatabase transactions are tied to the thread that started them.
     */
    public void beginTransaction() {
        if (TRANSACTIONS_ENABLED) db.beginTransaction();
    }

    /**
     * Marking the transaction successful before ending it is what makes SQLite keep the writes;
     * ending it without that mark discards them.
     */
    public void commitTransaction() {
        if (TRANSACTIONS_ENABLED) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Ends the transaction without marking it successful, so all writes since beginTransaction are
     * rolled back, and with nested transactions the outer one fails as well.
     */
    public void rollbackTransaction() {
        if (TRANSACTIONS_ENABLED) db.endTransaction();
    }

    /**
     * Called by the open helper both when the file is created and on every open, so each statement
     * has to be idempotent, which is why tables and indexes use IF NOT EXISTS; created is true
     * only for the first call on a new file.
     */
    static void prime(SQLiteDatabase db, boolean created) {
        // The version 17 tables are created first, so pack, bundle and bundle_entry exist before
        // anything else in the schema.
        createDbTables17(db);

        /* Device state */
        db.execSQL("CREATE TABLE IF NOT EXISTS device (device_id, tags)");
        // The languages column holds a comma-joined list that put_application_configuration writes
        // and get_application_configuration splits again.
        db.execSQL("CREATE TABLE IF NOT EXISTS application_configuration (id INTEGER, version_id INTEGER, tags TEXT, languages TEXT, home_link TEXT, home_link_tablet TEXT)");
        // Keyed by bundle_id, so put_snapshot's replace keeps at most one row per snapshot id.
        db.execSQL("CREATE TABLE IF NOT EXISTS  snapshot (bundle_id INTEGER, configuration_id INTEGER, configuration_version_id INTEGER, language TEXT, state INTEGER, num_items INTEGER, PRIMARY KEY (bundle_id))");
        db.execSQL("CREATE TABLE IF NOT EXISTS  store (key TEXT PRIMARY KEY, value TEXT)");

        /* Global state */
        db.execSQL("CREATE TABLE IF NOT EXISTS state (site_id INTEGER, snapshot_id INTEGER, version INTEGER)");
        // On a new file the single state row is seeded with snapshot 0 and the current DB_VERSION,
        // so open() sees a matching version and keeps the file; on later opens the existing row is
        // left as it is.
        if(created) {
            // Locale.US keeps the version digits in plain ASCII whatever the device locale.
            db.execSQL(String.format(Locale.US, "INSERT INTO state (site_id, snapshot_id, version) VALUES (0, 0, %d)", DB_VERSION));
        }

        /* Content */
        db.execSQL("CREATE TABLE IF NOT EXISTS version (id INTEGER, version_id INTEGER, type TEXT, name TEXT, tags TEXT, content TEXT, PRIMARY KEY(id, version_id));");
        // The composite index matches the id and version_id lookups used by exists_model,
        // get_version and the snapshot item queries.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_version ON version(id, version_id);");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_version_type ON version(type);");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_version_name ON version(name)");
        db.execSQL("CREATE TABLE IF NOT EXISTS purchased_tags (tag TEXT PRIMARY KEY, state INTEGER)");

        // These tables are dropped each time the database opens, so no rows written to them are
        // kept past the next open.
        db.execSQL("DROP TABLE IF EXISTS file");
        db.execSQL("DROP TABLE IF EXISTS map");
        db.execSQL("DROP TABLE IF EXISTS map_i18n");
        db.execSQL("DROP TABLE IF EXISTS annotation");
        db.execSQL("DROP TABLE IF EXISTS annotation_i18n");
    }

    /**
     * Shared with onUpgrade, so a migrated version 16 file ends up with exactly the same version
     * 17 metadata tables as a freshly created one.
     */
    private static void createDbTables17(SQLiteDatabase db) {
        /* Application metadata */
        db.execSQL("CREATE TABLE IF NOT EXISTS application (raw_json TEXT, timestamp INTEGER)");

        /* Content pack metadata */
        db.execSQL("CREATE TABLE IF NOT EXISTS pack (pack_id INTEGER PRIMARY KEY, name TEXT, hash TEXT, " +
                "raw_json TEXT, active INTEGER)");

        /* Bundle metadata */
        db.execSQL("CREATE TABLE IF NOT EXISTS bundle (bundle_id INTEGER PRIMARY KEY," +
                " bundle_hash TEXT, name TEXT, raw_json TEXT, pack_id INTEGER, " +
                "required INTEGER, bundle_url TEXT, complete INTEGER, fetched INTEGER)");

        /* Bundle contents */
        db.execSQL("CREATE TABLE IF NOT EXISTS bundle_entry (bundle_id INTEGER, id INTEGER, version_id INTEGER)");
    }

    /**
     * Opens the snapshot entry table before the database because the open helper's onUpgrade reads
     * snapshot items from it while migrating.
     */
    private static void open() {
        if( snapshot_entry_table == null )
            snapshot_entry_table = new SnapshotEntryTable(SNAPSHOT_ENTRY_FILENAME);
        snapshot_entry_table.open();

        dbhelper = new DatastoreOpenHelper(AutourApplication.getInstance());
        // Opening the writable database is what triggers onCreate, onUpgrade and onOpen, so the
        // schema is primed by the time this returns.
        db = dbhelper.getWritableDatabase();

        // Stays minus one when the state table cannot be queried, which forces the database to be
        // recreated below.
        int version = -1;
        try {
            Cursor cursor = db.rawQuery("SELECT version FROM state", null);
            try {
                cursor.moveToFirst();
                version = cursor.getInt(0);
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (SQLiteException e) {
            // Undetermined version.
        }

        // Example: a version 16 file that onUpgrade migrated reads 17 here and is kept, while one
        // whose migration returned early still reads 16, so it is closed, deleted and reopened as
        // an empty file primed by onCreate.
        if( version != DB_VERSION ) {
            db.close();
            db = null;
            dbhelper.delete();
            dbhelper = new DatastoreOpenHelper(AutourApplication.getInstance());
            db = dbhelper.getWritableDatabase();
        }
    }

    /** Create a new database connection. */
    public static SQLiteDatabase newConnection() {
        // A separate connection only makes sense once start() has created and primed the database
        // file.
        if (db == null)
        {
            throw new RuntimeException("Cannot create new datastore DB connection before Datastore.start()");
        }
        // Each call builds a new helper and a new connection; the caller owns what is returned.
        return new DatastoreOpenHelper(Autour.getAndroidApplication()).getWritableDatabase();
    }

    /** Get the shared database connection. */
    public static SQLiteDatabase sharedConnection() {
        // Returns null before start() and after stop().
        return db;
    }

    /**
     * Does nothing when the shared connection already exists, so repeated calls are harmless and
     * only the first one unpacks, opens and patches.
     */
    public static void start() {
        if (db == null)
        {
            Context context = Autour.getAndroidApplication();
            // Unpacking happens only when no database file exists yet, typically on first launch
            // or after the file was deleted.
            if (!context.getDatabasePath(DATABASE_NAME).exists()) {
                try {
                    Log.i("Autour", "No Autour DB, unpacking snapshot.");
                    // Extract initial database.
                    ZipInputStream in = new ZipInputStream(context.getAssets().open("autour_snapshot.zip"));
                    ZipEntry f;
                    while ((f = in.getNextEntry()) != null) {
                        File outfile = null;
                        if (f.getName().startsWith("files/") && !f.isDirectory()) {
                            outfile = Platform.getFile(f.getName());
                        } else if (f.getName().startsWith("databases/") && !f.isDirectory()) {
                            outfile = context.getDatabasePath(f.getName().replace("databases/", ""));
                        }

                        if (outfile != null) {
                            // Parent directories are created first; ByteStreams.copy then reads
                            // until ZipInputStream reports the end of the current entry, so only
                            // that entry's bytes land in the output file.
                            outfile.getParentFile().mkdirs();
                            FileOutputStream out = new FileOutputStream(outfile);
                            ByteStreams.copy(in, out);
                        }
                    }
                } catch (FileNotFoundException e) {
                  // No bundled snapshot.
                } catch (IOException ex) {
                    // Any other I/O error is logged and startup goes on, so open() below either
                    // finds what was unpacked or creates a new database.
                    Log.w("Snapshot", "Couldn't unpack snapshot", ex);
                }
            }

            // Runs after unpacking so an unpacked database file is the one that gets opened.
            open();

            // The collection handler starts on the same shared connection before the active
            // snapshot is read.
            CollectionHandler.start(db);
            // Fills the active_snapshot cache from the state table before patches run, so patches
            // can use the snapshot accessors.
            Datastore.get_active_snapshot(); // Load up dependent state.

            // Each patch is recorded by its class's simple name once apply() returns true; a patch
            // that returns false is not marked and is tried again on the next start.
            DatastorePatch.Prefs prefs = Preferences.create(DatastorePatch.Prefs.class, AutourApplication.getInstance());
            for (DatastorePatch patch : DatastorePatch.PATCHES) {
                if (!prefs.applied(false, patch.getClass().getSimpleName())) {
                    if (patch.apply()) {
                        prefs.setApplied(true, patch.getClass().getSimpleName());
                    }
                }
            }

            // The lookup handler is started last, after all patches had the chance to change
            // stored data.
            LookupHandler.start(db);
        }
    }

    /**
     * Requires a prior start(); clearing db and dbhelper lets a later start() open everything
     * again, while the snapshot entry table object is only closed and reused later.
     */
    private static void close() {
        db.close();
        db = null;
        dbhelper.close();
        dbhelper = null;
        CollectionHandler.stop();
        LookupHandler.stop();
        snapshot_entry_table.close();
    }

    public static void stop() {
        close();
    }

  //*******************************************************************************************/
    // <editor-fold desc="METADATA">
    /********************************************************************************************/

    /** Get the active ApplicationConfiguration state. */
    @Nullable
    public static ApplicationConfiguration get_active_application_configuration() {
        // The configuration is found through the active snapshot's configuration id and version
        // id, so this is null when there is no active snapshot or no matching configuration row.
        final Snapshot active_snapshot = Datastore.get_active_snapshot();
        if( active_snapshot != null )
            return get_application_configuration(active_snapshot.configuration_id, active_snapshot.configuration_version_id);
        return null;
    }

    /** Get the active snapshot state. */
    @Nullable
    public static Snapshot get_active_snapshot() {
        // Analytics are logged only when the snapshot id had to be read from the state table, not
        // on every cached call.
        boolean trigger_analytics = false;

        if( active_snapshot == -1 ) {
            trigger_analytics = true;
            // Reads the first state row; prime seeds exactly one row when it creates the file.
            Cursor c = sharedConnection().rawQuery("SELECT snapshot_id FROM state", null);
            try {
                c.moveToFirst();
                active_snapshot = c.getLong(0);
                Debug.print("get_active_snapshot: " + active_snapshot, DEBUG_DATASTORE);
            } finally {
                if (c != null) c.close();
            }
        }

        // get_snapshot fills uid, item_count and the configuration ids of its snapshot row.
        Snapshot active = get_snapshot(active_snapshot);
        // Resetting the cache makes the next call read the state table again instead of looking up
        // a snapshot that no longer exists.
        if( active == null ) {
            Debug.print("get_active_snapshot missing: " + active_snapshot, DEBUG_DATASTORE);
            active_snapshot = -1;
        }
        else if( trigger_analytics )
            TristanLogger.logEvent(BasicEvent.instant("Loader", "0.Action", "Snapshot",
                                                      "1.TRISTAN_SNAPSHOT.uid", active.uid, "2.TRISTAN_SNAPSHOT.state", active.state, "TRISTAN_SNAPSHOT.language", active.language));

        return active;
    }

    /** Get the state of the active device. */
    public static Device get_active_device() {
        // Builds a new Device around the current Application on every call, so nothing is cached
        // here.
        return new Device(Application.getCurrent());
    }

    /** Get the language of the application. */
    public synchronized static String get_language() {
        // Synchronized on the class together with set_language, so readers always see the latest
        // language set.
        return Datastore.language;
    }

    /** Set the language of the application. */
    public synchronized static void set_language(String language) {
        // Only the in-memory value changes; nothing is written to the database.
        Datastore.language = language;
    }

    /** Set the active snapshot. */
    public static void set_active_snapshot(@Nullable Snapshot snapshot) {
        // A null snapshot leaves both the state row and the cached id untouched.
        if( snapshot == null )
            return;

        ContentValues cv = new ContentValues(1);
        cv.put("snapshot_id", snapshot.uid);
        // The update has no WHERE clause, so it writes the id into every state row, which prime
        // seeds as a single row.
        db.update("state", cv, null, null);

        // The cache is changed only after the database write has run, so the stored and cached ids
        // agree.
        active_snapshot = snapshot.uid;
        TristanLogger.logEvent(BasicEvent.instant("Loader", "0.Action", "Snapshot",
                                                  "1.TRISTAN_SNAPSHOT.uid", active_snapshot, "2.TRISTAN_SNAPSHOT.state", snapshot.state, "TRISTAN_SNAPSHOT.language", snapshot.language));
    }

    /**
     * Drops all table rows that aren't part of the active snapshot and, unless keep_pack_files is set,
     * deletes files in other languages than the current one.
     * @return true iff all model deletions succeeded.
     */
    public boolean clean_non_active(boolean keep_pack_files) {
        // Works in three passes: drop snapshot rows and snapshot entries of other bundles, delete
        // version rows that the active bundle does not contain, and unless keep_pack_files is set
        // delete disk files whose content language is another one.
        boolean result = true;
        // With no active snapshot nothing is deleted and false is returned.
        if( active_snapshot < 0 )
            return false;

        // Only the legacy snapshot rows of other snapshots are removed here; the active row is
        // kept.
        db.delete("snapshot", "bundle_id != ?", new String[] { Long.toString(active_snapshot) });

        snapshot_entry_table.deleteAllNotInBundle(active_snapshot);

        // Membership is tested against the parcel tags of the active bundle instead of the
        // purchased tags, so items of parcels in that bundle stay even if they are not yet
        // purchased.
        Collection<String> tags = snapshot_entry_table.parcelTagsForBundle(active_snapshot);

        // The scan runs inside a transaction that is committed and reopened in batches further
        // down.
        beginTransaction();
            Cursor vc = db.rawQuery("SELECT id, version_id FROM version", null);
            int i = 0;
            try {
                if( vc.moveToFirst() ) {
                    while (true) {
                        long xid = vc.getLong(0);
                        long version_id = vc.getLong(1);
                        // Each row outside the active snapshot goes through delete_model, which
                        // removes the version row, its disk file and its lookup entries; a single
                        // failure makes the result false but the scan continues.
                        if( !snapshotItemExists(xid, version_id, active_snapshot, tags) )
                            result &= Datastore.delete_model(xid, version_id);
                        if( !vc.moveToNext() )
                            break;
                        // Periodically commit.
                        if (++i % 500 == 0) {
                            // Every 500 rows the batch is committed and the thread may sleep,
                            // letting other users of the shared connection in; with 1200 rows the
                            // commits happen after rows 500 and 1000 and the rest is committed
                            // after the loop.
                            commitTransaction();
                            Autour.sleepIfAppStarted(500);
                            beginTransaction();
                        }
                    }
                }
            } finally {
                if (vc != null) vc.close();
            }
        // Commits the final, partial batch.
        commitTransaction();
        // Delete files whose content language is neither empty nor the current language.
        String vcstr = String.format(Locale.US,"SELECT id, version_id FROM %s WHERE type='file' AND field='%s' AND value NOT IN ('', ?)","field_lookup",Datastore.K_LOOKUP_FILE_LANGUAGE);

        // Passing keep_pack_files true skips the language pass entirely and keeps every file on
        // disk.
        if (!keep_pack_files) {
            // The current language is bound to the placeholder and the empty string is excluded
            // too, so with language fr a file tagged de is deleted while files tagged fr or with
            // no language are kept.
            vc = db.rawQuery(vcstr, new String[] { String.valueOf(get_language()) });
            i = 0;
            try {
                if (vc.moveToFirst()) {
                    while (true) {
                        long xid = vc.getLong(0);
                        long version_id = vc.getLong(1);
                        // An IllegalStateException while resolving a file skips just that file;
                        // any other exception is logged and the loop moves on.
                        try {
                            FileVersion file = Datastore.get_file(xid, version_id);
                            // Only the disk file goes; the version row and its lookup entries stay
                            // in the database.
                            if (file != null)
                                Platform.deleteFile(file.get_path());
                        } catch (IllegalStateException e) {
                            // bail
                        } catch (Exception e) {
                            TristanLogger.error(e);
                        }
                        if (!vc.moveToNext())
                            break;
                        // Pauses every 500 files; no transaction is involved because this pass
                        // only deletes files.
                        if (++i % 500 == 0) {
                            Autour.sleepIfAppStarted(500);
                        }
                    }
                }
            } finally {
                if (vc != null) vc.close();
            }
        }

        // Reflects the model deletions only; failed file deletions in the language pass do not
        // change it.
        return result;
    }

    /** Get the application configuration data for the given version.
     */
    @Nullable
    public static ApplicationConfiguration get_application_configuration(long id, long version_id) {
        // Stays null when no row matches the id and version pair.
        ApplicationConfiguration config = null;
        String[] columns = {"id", "version_id", "tags", "languages", "home_link", "home_link_tablet"};
        Cursor c = sharedConnection().query("application_configuration", columns, "id = ? AND version_id = ?", new String[] { Long.toString(id), Long.toString(version_id) }, null, null, null);
        try {
            if( !c.moveToFirst() )
                return null;
            config = new ApplicationConfiguration();
            config.uid = c.getLong(0);
            config.version_id = c.getLong(1);
            config.tags = c.getString(2);
            // The stored list is split on commas and each part trimmed, so a column value of en,
            // fr gives the languages en and fr; the check throws if the model has no languages
            // list to fill.
            String[] languages = c.getString(3).split(",");
            for (String language : languages) {
                Preconditions.checkNotNull(config.languages);
                config.languages.add(language.trim());
            }
            config.home_link = c.getString(4);
            config.home_link_tablet = c.getString(5);
        } finally {
            if (c != null) c.close();
        }
        return config;
    }

    /** Save application configuration data. */
    public static boolean put_application_configuration(@Nullable ApplicationConfiguration config) {
        // A null configuration writes nothing and reports false.
        if (config == null) return false;
        // Joins the languages with bare commas, so en and fr become en,fr, which
        // get_application_configuration splits back.
        String languages = "";
        for( int i = 0; i < config.languages.size(); i++ ) {
            languages += config.languages.get(i);
            if( i + 1 < config.languages.size() )
                languages += ",";
        }
        ContentValues vals = new ContentValues(5);
        vals.put("id", config.uid);
        vals.put("version_id", config.version_id);
        vals.put("tags", config.tags);
        vals.put("languages", languages);
        vals.put("home_link", config.home_link);
        vals.put("home_link_tablet", config.home_link_tablet);

        // True unless SQLite reports the insert failed with minus one.
        return db.replace("application_configuration", null, vals) != -1;
    }

    /** Get snapshot state for a given snapshot.
     *  @param snapshot_id
     *  @return Snapshot, or null.
     */
    @Nullable
    public static Snapshot get_snapshot(long snapshot_id) {
        // Whether a snapshot exists is decided by the snapshot entry table: a negative item count
        // means it is unknown and null is returned.
        final int snapshot_size = snapshot_entry_table.getSnapshotItemCount(snapshot_id);
        if(snapshot_size >= 0) {
            final Snapshot snapshot = new Snapshot();
            snapshot.uid = snapshot_id;
            snapshot.item_count = snapshot_size;
            // Only the configuration ids are taken from the legacy row; language and state are
            // left unset on the returned snapshot.
            final Snapshot legacy = get_legacy_snapshot(sharedConnection(), snapshot_id);
            if (legacy != null) {
                snapshot.configuration_id = legacy.configuration_id;
                snapshot.configuration_version_id = legacy.configuration_version_id;
            }
            return snapshot;
        }
        return null;
    }

    /**
     * Takes the connection as a parameter so onUpgrade can read the legacy row from the database
     * being upgraded, before the shared connection has been assigned.
     */
    public static Snapshot get_legacy_snapshot(SQLiteDatabase db, long snapshot_id) {
        String[] columns = {"configuration_id", "configuration_version_id", "num_items", "language", "state"};
        Cursor c = db.query("snapshot", columns, "bundle_id = ?", new String[]{Long.toString(snapshot_id)}, null, null, null);
        try {
            if (!c.moveToFirst())
                return null;
            Snapshot s = new Snapshot();
            s.uid = snapshot_id;
            s.configuration_id = c.getLong(0);
            s.configuration_version_id = c.getLong(1);
            // num_items is read as a long and narrowed to the snapshot's int item count.
            s.item_count = (int) c.getLong(2);
            s.language = c.getString(3);
            s.state = (int) c.getLong(4);
            return s;
        } finally {
            if (c != null) c.close();
        }
    }

    /** Save snapshot state.
     *  @return boolean
     */
    @Deprecated
    public static boolean put_snapshot(@Nullable Snapshot snapshot) {
        // A null snapshot writes nothing and reports false; otherwise the bundle_id key makes
        // replace overwrite any earlier row for the same snapshot.
        if( snapshot == null )
            return false;
        ContentValues vals = new ContentValues(9);
        vals.put("bundle_id", snapshot.uid);
        vals.put("configuration_id", snapshot.configuration_id);
        vals.put("configuration_version_id", snapshot.configuration_version_id);
        vals.put("num_items", snapshot.item_count);
        vals.put("language", snapshot.language);
        vals.put("state", snapshot.state);

        return db.replace("snapshot", null, vals) != -1;
    }
    // </editor-fold>

//*******************************************************************************************/
    // <editor-fold desc="MODEL ACCESS">
/********************************************************************************************/

    /** Retrieves snapshot metadata for the given model.
     *  @param snapshot_id
     *  @param xid
     */
    @Nullable
    public static SnapshotItem get_snapshot_item(SQLiteDatabase db, long snapshot_id, long xid) {
        // The item itself comes from the snapshot entry table; it is marked cached only when the
        // version table holds a row with the same id and version, and a null is returned when the
        // snapshot has no entry for xid.
        SnapshotItem item = snapshot_entry_table.getSnapshotItem(snapshot_id, xid);
        if (item != null) {
            // Determine whether the item is cached.
            String[] columns = { "type" };
            Cursor vc = db.query("version", columns, "id = ? AND version_id = ?", new String[]{item.uid + "", item.version_id + ""}, null, null, null);
            try {
                if (vc != null) {
                    if (vc.moveToFirst()) {
                        item.cached = true;
                    }
                }
            } finally {
                if (vc != null) vc.close();
            }
        }
        return item;
    }

    /**
     * Same lookup on the shared connection.
     */
    @Nullable
    public static SnapshotItem get_snapshot_item(long snapshot_id, long xid) {
        return get_snapshot_item(sharedConnection(), snapshot_id, xid);
    }

    /**
     * The current language is passed as the filter only when filtered is true, and null otherwise;
     * each id then costs one get_snapshot_item call with its own version query.
     */
    public static List<SnapshotItem> get_tagged_snapshot_items(long snapshot_id, String tag, boolean filtered) {
       List<Long> ids = snapshot_entry_table.idsForTaggedItems(snapshot_id, tag, (filtered) ? get_language() : null);
       List<SnapshotItem> snapshotItems = Lists.newArrayListWithCapacity(ids.size());
       for( long id:ids ) {
           snapshotItems.add(get_snapshot_item(snapshot_id, id));
       }
       return snapshotItems;
    }

    /**
     * Loads one page of items from the snapshot entry table and checks each against the version
     * table with one compiled statement that is rebound per item.
     */
    public static List<SnapshotItem> get_snapshot_items(long snapshot_id, int offset, int length) {
        Debug.print("getting snapshot items at " + offset + " length " + length, DEBUG_DATASTORE);
        List<SnapshotItem> items = snapshot_entry_table.getSnapshotItems(snapshot_id, offset, length);
        SQLiteStatement s = db.compileStatement("SELECT type FROM version WHERE id = ? AND version_id = ?;");
        for( SnapshotItem item:items ) {
            s.bindLong(1, item.uid);
            s.bindLong(2, item.version_id);
            try {
                // simpleQueryForString throws SQLiteDoneException, a subclass of SQLiteException,
                // when no row matches, which is how an uncached item is detected here.
                if( s.simpleQueryForString() != null )
                    item.cached = true;
            } catch (SQLiteException e) {
                // Not cached.
            }
        }
        s.close();
        return items;
    }

    /**
     * Hands the raw entry bytes straight to the snapshot entry table together with the snapshot
     * they belong to.
     */
    public static boolean load_snapshot_entries(Snapshot snapshot, byte[] bytes) {
        return snapshot_entry_table.addSnapshot(snapshot, bytes);
    }

    /**
     * Only the snapshot id is known here, so a bare Snapshot with just its uid is passed on.
     */
    public static boolean load_snapshot_entries(long snapshot, byte[] bytes) {
        Snapshot s = new Snapshot();
        s.uid = snapshot;
        return snapshot_entry_table.addSnapshot(s, bytes);
    }

    /**
     * Adds already parsed items to the given snapshot instead of raw bytes.
     */
    public static boolean load_snapshot_entries(long snapshot, List<SnapshotItem> items) {
        return snapshot_entry_table.addSnapshotEntries(snapshot, items);
    }

    /** Checks if snapshot item exists in the active snapshot.
     * @param xid
     * @param version_id
     * @return boolean true if exists.
     */
    public static boolean snapshotItemExists(long xid, long version_id) {
        // Uses the cached active snapshot id, which is minus one, and so false, until one has been
        // loaded.
        return snapshotItemExists(xid, version_id, active_snapshot);
    }

    /** Checks if snapshot item exists in a snapshot.
     * @param xid
     * @param version_id
     * @param snapshot_id
     * @return boolean true if exists.
     */
    public static boolean snapshotItemExists(long xid, long version_id, long snapshot_id) {
        // A negative snapshot id answers false before the purchased tags are even loaded;
        // otherwise the purchased tags are the filter.
        if (snapshot_id < 0)
            return false;
        Collection<String> purchased_tags = Datastore.get_purchased_tags();

        return snapshotItemExists(xid, version_id, snapshot_id, purchased_tags);
    }
    
    /**
     * Lets callers pass their own tag filter, such as a bundle's parcel tags, instead of the
     * purchased tags.
     */
    private static boolean snapshotItemExists( long xid, long version_id, long snapshot, @Nullable Collection<String> purchased_tags ) {
        if (snapshot < 0)
            return false;
        return snapshot_entry_table.snapshotItemExists(xid, version_id, snapshot, purchased_tags);
    }

    /**
     * Synchronized on the class with set_tag_state; the cache is built once from rows stored with
     * the FULLY_DOWNLOADED ordinal, 2, and the same list object is handed to every caller until
     * set_tag_state clears it.
     */
    public synchronized static Collection<String> get_purchased_tags() {
        if( purchasedTags == null ) {
            purchasedTags = new ArrayList<>();
            String sql = "SELECT tag FROM purchased_tags WHERE state = " + TagState.FULLY_DOWNLOADED.ordinal();
            Cursor c = db.rawQuery(sql, new String[0]);
            try {
                while (c.moveToNext()) {
                    purchasedTags.add(c.getString(0));
                }
            } finally {
                if (c != null) c.close();
            }
        }
        return purchasedTags;
    }

    /** Checks whether model exists.
     * @param xid
     * @param version_id
     * @return boolean
     */
    public static boolean exists_model(long xid, long version_id) {
        // True when any row has exactly this id and version, whether or not it belongs to a
        // snapshot.
        boolean exists = false;
        String[] args = new String[] { Long.toString(xid), Long.toString(version_id) };
        Cursor c = db.rawQuery("SELECT 1 FROM version WHERE id = ? AND version_id = ?", args);
        try {
            exists = c.moveToFirst();
        } finally {
            if( c != null ) c.close();
        }
        return exists;
    }

    /**
     * Walks the cursor from its first row and stops on the first match, leaving the cursor there
     * so the caller can read more columns from it. With a negative version_id a row matches when
     * its id and version are in the snapshot; otherwise only the exact version matches and
     * snapshot membership is not checked. A nonzero col_xid reads the id from that column on each
     * row, for queries by name; zero keeps the passed xid, since column 0 holds the version in
     * every caller.
     */
    private static boolean advance_cursor_to_version_id(Cursor c, int col_version_id, long xid, int col_xid,
                                                        long version_id, long snapshot) {
        if( c.moveToFirst() ) {
            do {
                if( col_xid != 0 )
                    xid = c.getLong(col_xid);
                long v = c.getLong(col_version_id);
                if( (version_id < 0 && snapshotItemExists(xid, v, snapshot)) || version_id == v )
                    return true;
            } while( c.moveToNext() );
        }
        return false;
    }

    /** Get the model type for the given xid.
     */
    @Nullable
    public static Class<? extends VersionedModel> typeFor(long xid) {
        // Uses the type string of the first version row with this id, then scans the registered
        // names for it; null when the id is absent or its type was never registered.
        final String objectType = model_lookup_type(xid);

        // map the registered name to Models
        for( Map.Entry<Class<? extends VersionedModel>, String> typeName:typeNames().entrySet() )
            if( typeName.getValue().equals(objectType) )
                return typeName.getKey();

        return null;
    }

    @Nullable
    public static Class<? extends VersionedModel> typeForNamed(@Nullable String name) {
        // A null name is answered with null without touching the database.
        if( name == null )
            return null;
        final String objectType = model_lookup_type_by_name(name);

        // map the registered name to Models
        for( Map.Entry<Class<? extends VersionedModel>, String> typeName:typeNames().entrySet() )
            if( typeName.getValue().equals(objectType) )
                return typeName.getKey();

        return null;
    }

    /** Try to find the type of the object with the given UID.
     */
    @Nullable
    public static String model_lookup_type(long xid) {
        // Takes the type of whichever row the query returns first, without any snapshot check.
        String[] columns = { "type" };
        String[] constraints = { Long.toString(xid) };
        Cursor c = db.query("version", columns, "id = ?", constraints, null, null, null);
        try {
            if( c.moveToFirst() )
                return c.getString(0);
        } finally {
            if( c != null ) c.close();
        }
        return null;
    }

    @Nullable
    public static String model_lookup_name(long xid) {
        // Like model_lookup_type, returns the name of the first row for the id, with no snapshot
        // check.
        String[] columns = { "name" };
        String[] constraints = { Long.toString(xid) };
        Cursor c = db.query("version", columns, "id = ?", constraints, null, null, null);
        try {
            if( c.moveToFirst() )
                return c.getString(0);
        } finally {
            if( c != null ) c.close();
        }
        return null;
    }

    /** Try to find the type of the object with the given name.
     */
    @Nullable
    private static String model_lookup_type_by_name(String name) {
        // Matches on the exact name, with no snapshot check.
        String[] columns = { "type" };
        String[] constraints = { name };
        Cursor c = db.query("version", columns, "name = ?", constraints, null, null, null);
        try {
            if( c.moveToFirst() )
                return c.getString(0);
        } finally {
            if(c != null) c.close();
        }
        return null;
    }

    private static boolean delete_model(long xid, long version_id) {
        // The type lookup only confirms that some row with this id exists; without one nothing is
        // deleted.
        String type = model_lookup_type(xid);
        if( type == null )
            return false;

        String name = model_lookup_name(xid);
        
        // Abort if we had any issue deleting the model.
        String[] where = { Long.toString(xid), Long.toString(version_id) };
        // When no row was deleted the method stops here, so the disk file and lookup entries are
        // only removed after their row is gone.
        if (db.delete("version", "id = ? AND version_id = ?", where) < 1) {
            return false;
        }
        // The disk path is built from the model name, id and version, so without a name the file
        // is left in place.
        if( name != null )
            Platform.deleteFile(FileVersion.get_path(name, xid, version_id));
        LookupHandler.delete_model(xid, version_id);
        return true;
    }
   // </editor-fold>

//*******************************************************************************************/
    // <editor-fold desc="FILE DATA ACCESS">
/********************************************************************************************/

    /** Get a map for the given xid.
     * @param xid
     */
    @Nullable
    public static SiteMap get_map(long xid) {
        // Resolved through getVersionById, so only maps in the active snapshot are returned.
        return getVersionById(xid, SiteMap.class);
    }

    /**
     * Get a map for the given ModelName.
     */
    @Nullable
    public static SiteMap get_map(String baseName) {
        // Resolved by name within the active snapshot.
        return getVersionByName(baseName, SiteMap.class);
    }

    /** Get a file for the given xid.
     * @param xid
     */
    @Nullable
    public static FileVersion get_file(long xid) {
        // Only returns files whose version belongs to the active snapshot.
        return getVersionById(xid, FileVersion.class);
    }

    /** Get a file for the given xid with the given version.
     * @param xid
     */
    @Nullable
    public static FileVersion get_file(long xid, long version_id) {
        // Passing minus one as the snapshot does no harm because an explicit version_id is matched
        // by equality and snapshot membership is not consulted.
        return getVersionByVersionId(xid, version_id, -1, FileVersion.class);
    }

    /**
     * Returns an empty string when no row matches; otherwise the path is files/ plus id,
     * underscore and version, followed by what StringUtils.getExtensionString gives for the stored
     * name, so id 12, version 3 starts with files/12_3.
     */
    public static String get_file_path(long xid, long version_id) {
        String[] args = new String[] { Long.toString(xid), Long.toString(version_id) };
        Cursor c = db.rawQuery("SELECT name" +
                            " FROM version AS f" +
                            " WHERE id = ?" +
                            " AND version_id = ?", args);
        if( !c.moveToFirst() ) {
            c.close();
            return "";
        }
        String name = c.getString(0);
        c.close();

        return "files/" + xid + "_" + version_id + StringUtils.getExtensionString(name);
    }

    @Nullable
    public static String get_file_name(@Nullable String file_name) {
        // Null in gives null out, as does a name with no row; the extension comes from the passed
        // name and the id and version from the first matching row, without any snapshot check.
        if (file_name == null) return null;
        String strSQL = "SELECT f.id, f.version_id" +
            " FROM version AS f WHERE name = ?";
        String[] args = new String[] { file_name };
        Cursor c = db.rawQuery(strSQL, args);
        try {
            if (!c.moveToFirst())
                return null;
            long xid = c.getLong(0);
            long version_id = c.getLong(1);
            String extension = StringUtils.getExtensionString(file_name);

            return String.format(Locale.US, "files/%d_%d%s",xid,version_id,extension);
        } finally {
            if (c != null) c.close();
        }
    }

    /** Get a file for the given ModelName.
     */
    @Nullable
    public static FileVersion get_file(@Nullable String archive_file_name) {
        return getVersionByName(archive_file_name, FileVersion.class);
    }

    /**
     * Resolves the file model first to learn its disk path; the result reports only whether a
     * table row was deleted, not whether a disk file existed.
     */
    private static boolean delete_file(long xid, long version_id) {
        try {
            FileVersion file = get_file(xid, version_id);
            if( file == null )
                return false;
            String[] where = { Long.toString(xid), Long.toString(version_id) };
            boolean didDelete = true;
            didDelete &= db.delete("file", "id = ? AND version_id = ?", where) > 0;

            // Remove the file from disk if present.
            String path = file.get_path();
            // The disk file is removed only if it is present.
            if( Platform.fileExists(path) )
                Platform.deleteFile(path);
            return didDelete;
        } catch (IllegalStateException e) {
            // An IllegalStateException while resolving or deleting counts as not deleted.
            return false;
        }
    }

    /** Get an annotation for the given xid.
     * @param xid
     */
    @Nullable
    public static Annotation get_annotation(long xid) {
        // Resolved within the active snapshot.
        return getVersionById(xid, Annotation.class);
    }

    /** Retrieve a list of Annotation by Map.
     * @return void
     */
    public static void get_annotations_by_map(List<Annotation> annotations, long map_uid) {
        // An offset and limit of zero mean no skipping and no cap.
        get_annotations_by_map(annotations, map_uid, (short) 0, (short) 0);
    }

    /** Retrieve a list of Annotations set perhaps limiting results returned.
     * @return void
     */
    public static void get_annotations_by_map(List<Annotation> annotations, long map_uid, short offset,
                                              short limit) {
        // The output list is cleared first, then filled from the ids the lookup index stores under
        // this map's uid. The first offset ids are skipped and, when limit is positive, collection
        // stops after limit entries; with ids a to f, offset 2 and limit 3 the result is c, d and
        // e. An id that does not resolve adds a null entry.
        annotations.clear();
        List<Long> uids = LookupHandler.lookup_field("annotation", Datastore.K_LOOKUP_ANNOTATION_MAP, "" +
                map_uid);
        int count = 0;
        for( long uid:uids ) {
            if(offset <= 0) {
                annotations.add(getVersionById(uid, Annotation.class));
                ++count;
            } else
                --offset;
            if( limit > 0 && count >= limit )
                break;
        }
    }

    // Metadata accessors for other schemas.
    @Nullable
    public static String get_value(@Nullable String key) {
        // A null key, or a key with no row, gives null.
        if( key == null )
            return null;
        String value = null;
        String[] args = { key };
        Cursor c = sharedConnection().rawQuery("SELECT value FROM store WHERE key = ?", args);

        try {
            if( c.moveToFirst() )
                value = c.getString(0);
        } finally {
            if( c != null ) c.close();
        }
        return value;
    }

    /**
     * INSERT OR REPLACE on the primary key keeps one value per key; it always reports true, since
     * a failing execSQL throws instead of returning.
     */
    public static boolean put_value(String key, @Nullable String value) {
        String[] args = { key, value };
        db.execSQL("INSERT OR REPLACE INTO store (key, value) VALUES (?, ?)", args);
        return true;
    }

    /**
     * Reports true even when no row had this key.
     */
    public static boolean delete_value(String key) {
        String[] args = { key };
        db.execSQL("DELETE FROM store WHERE key = ?", args);
        return true;
    }
    // </editor-fold>

//*******************************************************************************************/
    // <editor-fold desc="VERSION HANDLER ACCESS">
/********************************************************************************************/

    /** Get the latest active version.
     */
    @Nullable
    public static String get_version(long xid) {
        // A version of minus one picks the first version of this id that the active snapshot
        // contains.
        return get_version(xid, -1, active_snapshot);
    }

    /** Get a specific version.
     * @param xid
     * @param version_id
     */
    @Nullable
    public static String get_version(long xid, long version_id) {
        // An explicit version is matched exactly, without checking the active snapshot.
        return get_version(xid, version_id, active_snapshot);
    }

    @Nullable
    public static String get_version(long xid, long version_id, long snapshot) {
        // The content column is read from whichever row advance_cursor_to_version_id stops on.
        String json = null;
        Cursor c = db.rawQuery("SELECT v.version_id, v.content" +
                            " FROM version AS v" +
                            " WHERE v.id = ?",
                       new String[] { Long.toString(xid) });
        try {
            if( advance_cursor_to_version_id(c, 0, xid, 0, version_id, snapshot) )
                json = c.getString(1);
        } finally {
            if( c != null ) c.close();
        }
        return json;
    }

    @Nullable
    public static String get_version_by_name(@Nullable String baseName) {
        // Picks the first version with this name that the active snapshot contains.
        return get_version_by_name(baseName, -1, active_snapshot);
    }

    @Nullable
    public static String get_version_by_name(@Nullable String baseName, long versionId) {
        // An explicit version id is matched exactly against rows with this name.
        return get_version_by_name(baseName, versionId, active_snapshot);
    }

    @Nullable
    public static String get_version_by_name(@Nullable String baseName, long version_id, long snapshot) {
        // One name can belong to rows with several ids, so the id is read per row from column 2
        // for the membership check.
        String json = null;
        Cursor c = db.rawQuery("SELECT v.version_id, v.content, v.id" +
                        " FROM version AS v" +
                        " WHERE v.name = ?",
                new String[] { baseName });
        try {
            if( advance_cursor_to_version_id(c, 0, 0, 2, version_id, snapshot) )
                json = c.getString(1);
        } finally {
            if( c != null ) c.close();
        }
        return json;
    }

    /** Get an JSON array of versions for a given type based on a range of 0-indexed db entries of the
     * group. This requires full iteration though groups of db entries, and should be used
     * rarely and with caution--pass in only a small range of entries at a time.
     */
    public static void get_versions_by_type(ByteArrayOutputStream json, String type, int offset, int count) throws IOException {
        // Uses the active snapshot for the membership check.
        get_versions_by_type(json, type, active_snapshot, offset, count);
    }

    /** Get an JSON array of versions for a given type based on a range of 0-indexed db entries of the
     * group. This requires full iteration though groups of db entries, and should be used
     * rarely and with caution--pass in only a small range of entries at a time.
     */
    public static void get_versions_by_type(ByteArrayOutputStream json, String type, long snapshot_id,
                                            int offset, int count) throws IOException {
        // LIMIT and OFFSET apply to all rows of the type before snapshot filtering, so a page can
        // hold fewer than count items; with offset 0 and count 100 and 40 of those rows outside
        // the snapshot, at most 60 objects are written.
        String strSQL = "SELECT v.id, v.version_id, v.content" +
                " FROM version as v" +
                " WHERE v.type = ?" +
                " ORDER BY v.id ASC" +
                " LIMIT ?" +
                " OFFSET ?";
        String[] args = { type, Integer.toString(count), Integer.toString(offset) };
        Cursor c = db.rawQuery(strSQL, args);
        try {
            // The bracket is written before the query results are read, and the closing one after
            // the cursor is closed.
            json.write('[');
            int i = 0;
            if (c.moveToFirst()) {
                do {
                    long xid = c.getLong(0);
                    long version_id = c.getLong(1);
                    if (snapshotItemExists(xid, version_id, snapshot_id)) {
                        // A comma is written before every object except the first one actually
                        // included, so skipped rows leave no empty slots.
                        if (i++ > 0)
                            json.write(',');
                        json.write(c.getString(2).getBytes());
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) c.close();
        }
        json.write(']');
    }

    public static <T extends VersionedModel> Collection<T> iterateByTag(final TypeReference<T> type, String tag_prefix) {
        // An unregistered type fails at the precondition below with an exception instead of
        // running a query.
        String type_name = typeNames().get(type.getType());
        Preconditions.checkNotNull(type_name, "Type not registered: {}", type.getType());
        String strSQL = "SELECT v.id, v.version_id, v.content" +
                " FROM version AS v" +
                " WHERE v.type = ? AND v.tags LIKE ?" +
                " ORDER BY v.id ASC";
        // The tag is wrapped in percent signs, so it matches anywhere inside the tags text, and
        // any percent or underscore in the tag also acts as a LIKE wildcard.
        String[] args = { type_name, "%" + tag_prefix + "%" };
        // Nothing runs yet: the collection queries each time it is iterated, keeping rows in the
        // active snapshot whose tags are purchased.
        return new VersionedObjectCollection<>(type, strSQL, args);
    }

    public static int get_versions_by_tag(List<String> jsonItems, String type, String tag, int offset, int length) {
        String strSQL = "SELECT v.id, v.version_id, v.content" +
                " FROM version AS v" +
                " WHERE v.type = ? AND v.tags LIKE ?" +
                " ORDER BY v.id ASC";
        // Same substring match on tags as iterateByTag, with the active snapshot check applied per
        // row below.
        Cursor c = db.rawQuery(strSQL, new String[] { type, "%" + tag + "%" });
        int i = 0;
        try {
            jsonItems.clear();
            if (c.moveToFirst()) {
                do {
                    long xid = c.getLong(0);
                    long version_id = c.getLong(1);
                    if( snapshotItemExists(xid, version_id) ) {
                        // Returns the number of matching rows in the snapshot while keeping only
                        // the window from offset up to offset plus length, or all of them when
                        // length is zero or less; with 7 matches, offset 2 and length 3 it keeps
                        // matches 2, 3 and 4 and returns 7.
                        if( length <= 0 || (i >= offset && i < offset + length) )
                            jsonItems.add(c.getString(2));
                        ++i;
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) c.close();
        }
        return i;
    }

    public boolean put_version(@Nullable JSONObject json) {
        boolean status = false;
        if(json != null) {
            // Compiled once per instance and reused, since every insert has the same shape.
            if(put_version_stmt == null) {
                put_version_stmt = db.compileStatement("INSERT INTO version" +
                        " (id, version_id, type, name, tags, content)" +
                        " VALUES (?, ?, ?, ?, ?, ?);");
            }

            // Preprocess just the parts needed for SQL lookup.
            long xid = Model.int64_for_key(json, "id");
            // Only the columns needed for lookups and queries are pulled out; the whole object is
            // stored again as content.
            long version_id = Model.int64_for_key(json, "version_id");
            String type = Model.string_for_key(json, "type");
            String name = Model.string_for_key(json, "name");
            String tags = Model.string_for_key(json, "tags");
            String content = JSON.toJSON(json);

            // All six parameters are bound on every call, so no value carries over from the
            // previous insert; bindString rejects null, so type, name and tags must be present.
            put_version_stmt.bindLong(1, xid);
            put_version_stmt.bindLong(2, version_id);
            put_version_stmt.bindString(3, type);
            put_version_stmt.bindString(4, name);
            put_version_stmt.bindString(5, tags);
            put_version_stmt.bindString(6, content);

            // A plain INSERT, so a second row with the same id and version_id hits the table's
            // primary key and is not stored.
            status = put_version_stmt.executeInsert() != -1;

            if(status) {
                // Lookup entries are added only after the version row was stored, keeping the
                // index in step with the table.
                lookupHandler.put_model(xid, version_id, type, json);
            }
        }
        return status;
    }

    /** Filter the provided IDs collection to remove those UIDs not valid in the active snapshot. */
    public static void filter_available_uids( Collection<Long> xids ) {
        // Filters in place: the ids are written as plain numbers into an IN list, the collection
        // is cleared, and ids are added back in cursor order for each row whose version is in the
        // active snapshot. An id can come back more than once when several of its versions are in
        // the snapshot; ids 5 and 9 become IN (5,9).
        StringBuilder strSQL = new StringBuilder();
        strSQL.append("SELECT v.id, v.version_id FROM version AS v");
        strSQL.append(" WHERE v.id IN (");
        boolean first = true;
        for (long xid : xids) {
            if (!first) {
                strSQL.append(',');
                strSQL.append(xid);
            } else {
                first = false;
                strSQL.append(Long.toString(xid));
            }
        }
        strSQL.append(')');
        xids.clear();

        Cursor c = db.rawQuery(strSQL.toString(), null);
        try {
            if( c.moveToFirst() ) {
                do {
                    long xid = c.getLong(0);
                    if( snapshotItemExists(xid, c.getLong(1)) )
                        xids.add(xid);
                } while( c.moveToNext() );
            }
        } finally {
            if (c != null) c.close();
        }
    }
    // </editor-fold>

    //*******************************************************************************************/
    // <editor-fold desc="PURCHASED TAG HANDLER ACCESS">
    /********************************************************************************************/

    public enum TagState {
        /**
         * Stored in purchased_tags by ordinal, so the order of these constants decides what
         * existing rows mean.
         */
        DISABLED, PURCHASED, FULLY_DOWNLOADED
    }

    /**
     * The cache is cleared before writing, even when the write then fails; INSERT OR REPLACE keeps
     * one row per tag, and errors are logged and reported as false.
     */
    public synchronized static boolean set_tag_state(String product_tag, TagState state) {
        boolean ok = true;
        purchasedTags = null;
        try {
            db.execSQL("INSERT OR REPLACE INTO purchased_tags VALUES (?, ?)",
                       new Object[]{ product_tag, state.ordinal() });
        } catch( Exception e ) {
            ok = false;
            TristanLogger.error(e);
        }
        return ok;
    }

    /**
     * An unknown tag is DISABLED, and so is a stored value at or past the number of states.
     */
    public static TagState get_tag_state(String product_tag) {
        TagState state = TagState.DISABLED;
        Cursor c = db.rawQuery("SELECT state FROM purchased_tags WHERE tag = ?", new String[]{ product_tag });
        try {
            if( c.moveToFirst() ) {
                TagState[] states = TagState.values();
                int state_id = c.getInt(0);
                if( state_id < states.length )
                    state = states[state_id];
            }
        } finally {
            if( c != null ) c.close();
        }
        return state;
    }

    /**
     * Checks each parcel tagged autopurchase_android and, when the tag carries a version value,
     * compares the app version against it; when Platform.compareVersions returns zero or more, the
     * parcel's product tag is marked FULLY_DOWNLOADED.
     */
    public static void autopurchase() {
        for( Parcel parcel:Datastore.iterateByTag(new TypeReference<Parcel>() {}, "autopurchase_android") ) {
            String product_version = new TagParser().valueForTag(parcel.tags, "autopurchase_android", "", "", null);
            if( !TextUtils.isEmpty(product_version) ) {
                if( Platform.compareVersions(Platform.getApplicationVersion(), product_version) >= 0 )
                    set_tag_state(parcel.product_tag, TagState.FULLY_DOWNLOADED);
            }
        }
    }
    // </editor-fold>

//*******************************************************************************************/
    // <editor-fold desc="The Model access">
/********************************************************************************************/

    /** Get the Tour for a given id if it is in the active snapshot.
     * @param id
     * @return Tour or null if unable to fetch
     */
    @Nullable
    public static Tour getTour(long id) {
        // Null when no tour with this id is in the active snapshot or its data cannot be decoded.
        return getVersionById(id, Tour.class);
    }

    /** get File on disk for given id if file is in the active snapshot
     * @param xid
     * @return File or null if unable to fetch
     */
    @Nullable
    public static File getFile(long xid) {
        // Null when there is no file model for the id in the active snapshot; otherwise the
        // model's path is turned into a File.
        FileVersion file = get_file(xid);
        return file != null ? Platform.getFile(file.get_path()) : null;
    }

    @Nullable
    public static File getFile(@Nullable String archive_file_name) {
        // Same as the id variant, but the file model is looked up by name.
        FileVersion file = get_file(archive_file_name);
        return file != null ? Platform.getFile(file.get_path()) : null;
    }

    /** Get the file associated with a model that is tagged with all of the given tags,
     *  falling back to the model's own file.
     * @param model_id
     * @param limit_tags
     * @return File or null if no versions available
     */
    @Nullable
    public static File getFile(long model_id, String... limit_tags) {
        // Falls back to the model's own id, so when no associated file matches the tags the model
        // itself is resolved as a file.
        return getFile(associatedFileID(model_id, model_id, SnapshotEntryTable.TagMatch.ALL, limit_tags));
    }

    /**
     *   Return the file associated with a model that is tagged with all of the input tags.
     */
    @Nullable
    public static File getAssociatedFile(long model_id, String... tags) {
        // Falls back to id 0, which getVersionByVersionId treats as no object, so this gives null
        // when nothing matches.
        return getFile(associatedFileID(model_id, 0, SnapshotEntryTable.TagMatch.ALL, tags));
    }

    /**
     * Return the ID of a file associated with a model that matches limit_tags, preferring a file
     * other than the model itself. Returns fallback_id if no file matches.
     */
    public static long associatedFileID(long model_id, long fallback_id, SnapshotEntryTable.TagMatch tag_match, String... limit_tags) {
        // Get all associations based on the model's original UID.
        List<Long> files = associatedFileIDs(model_id, tag_match, limit_tags);

        // If no files are available, fall back to provided ID.
        if (files.size() == 0)
            return fallback_id;

        // Otherwise, return the first associated UID that differs from the model's.
        for( long xid:files ) {
            // Example: model 7 with matching files 12 and 7 returns 12; when only 7 matches, the
            // loop finds nothing different and the first entry, 7, is returned.
            if( xid != model_id )
                return xid;
        }

        // If not, fall back to the first match.
        return files.get(0);
    }

    /**
     * Return all IDs of files associated with a model that are tagged with the provided tags, if any.
     */
    public static List<Long> associatedFileIDs(long model_id, SnapshotEntryTable.TagMatch tag_match, String... limit_tags) {
        // Look up all files associated with the model.
        List<Long> files = LookupHandler.lookup_field("file", Datastore.K_LOOKUP_FILE_ORIGINAL, "" + model_id);

        // List of associated IDs includes the model itself, as well as any linked versions.
        files.add(model_id);

        // Only ids whose entries are in the active snapshot and match the tags as tag_match asks
        // are kept.
        return snapshot_entry_table.filterIdsByTag(files, active_snapshot, tag_match, limit_tags);
    }

    /**
     * The file is resolved on each get() call, so it follows whatever snapshot is active at that
     * time.
     */
    public static Supplier<File> getFileSupplier( final long uid ) {
        return new Supplier<File>() {
            @Override
            @Nullable
            public File get() {
                return Datastore.getFile(uid);
            }
        };
    }

    @Nullable
    public static VersionedModel getVersionById(long id) {
        // The class comes from the stored type, so an unregistered type gives null.
        return getVersionByVersionId(id, -1, active_snapshot, typeFor(id));
    }

    @Nullable
    public static <T extends VersionedModel> T getVersionById(long xid, Class<T> model) {
        // The first version of xid in the active snapshot, decoded as model.
        return getVersionByVersionId(xid, -1, active_snapshot, model);
    }

    @Nullable
    public static <T extends VersionedModel> T getVersionById(long xid, long snapshot_id, Class<T> model) {
        // Same, but membership is checked against the given snapshot.
        return getVersionByVersionId(xid, -1, snapshot_id, model);
    }

    @Nullable
    public static <T extends VersionedModel> T getVersionByVersionId(long xid, long version_id, long snapshot, @Nullable Class<T> model) {
        // An id of zero is treated as no object.
        if (xid == 0 || model == null) return null;
        Class<? extends VersionedModel> xid_type = typeFor(xid);
        if( xid_type == null)
            return null;

        // The requested class must be the stored type's class or a subclass of it; asking for Tour
        // on an id stored as stop is logged and gives null.
        if( !xid_type.isAssignableFrom(model) ) {
            // don't lookup the model data if the model does not match the object type given
            TristanLogger.error(new IllegalArgumentException("Model type: " + model + ", does not match data for model with uid: " + xid));
            return null;
        }
        // Missing data is logged as an IllegalStateException and null is returned; nothing is
        // thrown to the caller.
        String json = Datastore.get_version(xid, version_id, snapshot);
        if (json == null) {
            TristanLogger.error(new IllegalStateException("Missing data for " + model.getSimpleName() + ": " + xid + " in snapshot: " + snapshot));
            return null;
        }
        try {
            // Decoding errors are logged with the type, id and snapshot, and null is returned.
            return Model.objectmapper.readValue(json, model);
        } catch (Exception e) {
            TristanLogger.error(e, "While decoding model data for " + model.getSimpleName() + ": " + xid
                    + " in snapshot: " + snapshot);
            return null;
        }
    }

    @Nullable
    public static VersionedModel getVersionByName(@Nullable String model_name) {
        // The class comes from the type stored for the name, so an unknown name gives null.
        return getVersionByName(model_name, active_snapshot, typeForNamed(model_name));
    }

    @Nullable
    public static <T extends VersionedModel> T getVersionByName(@Nullable String baseName, Class<T> model) {
        // Looks up the first version with this name in the active snapshot.
        return getVersionByName(baseName, active_snapshot, model);
    }

    @Nullable
    public static <T extends VersionedModel> T getVersionByName(@Nullable String baseName, long snapshot_id, @Nullable Class<T> model) {
        // Null name or class gives null without a query.
        if (baseName == null || model == null) return null;
        Class<? extends VersionedModel> xid_type = typeForNamed(baseName);
        if( xid_type == null)
            return null;

        // The direction here differs from getVersionByVersionId: the requested class may be the
        // stored type or any supertype of it, so asking for VersionedModel accepts every
        // registered type.
        if( !model.isAssignableFrom(xid_type) ) {
            // don't lookup the model data if the model does not match the object type given
            TristanLogger.error(new IllegalArgumentException("Model type: " + model + ", does not match data for model with name: " + baseName));
            return null;
        }
        // Always takes the first version with this name that the snapshot contains.
        String json = Datastore.get_version_by_name(baseName, -1, snapshot_id);
        if (json == null) {
            TristanLogger.error(new IllegalStateException("Missing data for " + model.getSimpleName() + ": " + baseName + " in snapshot: " + snapshot_id));
            return null;
        }
        try {
            return Model.objectmapper.readValue(json, model);
        } catch (Exception e) {
            TristanLogger.error(e, "While decoding model data for " + model.getSimpleName() + ": " + baseName +
                    " in snapshot: " + snapshot_id);
            return null;
        }
    }

    @Nullable
    public static Stop getStopById( long stop_xid ) {
        // Null when no stop with this id is in the active snapshot.
        return getVersionById(stop_xid, Stop.class);
    }

    @Nullable
    public static Artwork getArtworkById( long artwork_xid ) {
        return getVersionById(artwork_xid, Artwork.class);
    }

    @Nullable
    public static Artist getArtistById( long artist_xid ) {
        return getVersionById(artist_xid, Artist.class);
    }

    // Counter helper class
    private static class Counter<T> {
        /**
         * A counter is created on the first hit for an id within the current term, so it starts at
         * one and already counts as found for that term.
         */
        Counter( T data_in ) {
            data = data_in;
            count = 1;
            found = true;
        }
        public T data;
        public int count;
        public boolean found;
    }

    /**
     * Splits the query on spaces and, per term, collects the ids linked to each node the search
     * finds, counting each id at most once per term. In all-terms mode only ids counted for every
     * term are returned; otherwise ids are returned by how many terms matched, most first. For red
     * door, an id hit by both terms and one hit only by red give just the first in all-terms mode,
     * and both, in that order, otherwise.
     */
    public static void getIdsByQuery(List<Long> xids, String search_string, FullTextSearch rdb, boolean getObjectsMatchingAllTerms)
    {
        xids.clear();

        List<Counter<Long>> node_counters = new ArrayList<>();
        String[] search_terms = search_string.split(" ");
        List<Integer> nodes = new ArrayList<>();
        List<Long> linked_node_names = new ArrayList<>();
        int maxFoundCount = 0;
        for (int i = 0; i < search_terms.length; i++) {
            for (int j = 0; j < node_counters.size(); j++)
                node_counters.get(j).found = false; // reset everything
            try {
                rdb.getNodesForKeyword(nodes,search_terms[i],false);
            } catch (IOException ex) {
                TristanLogger.error(ex);
                // A term that cannot be read is skipped but still counts in search_terms.length,
                // so all-terms mode then returns no ids.
                continue; // unable to open rdb-related files
            }
            for (int j = 0; j < nodes.size(); j++) {
                rdb.getResultsForNode(linked_node_names, nodes.get(j));
                for (int k = 0; k < linked_node_names.size(); k++) {
                    boolean node_name_exists = false;
                    // Each linked id is found by a linear scan of the counters.
                    for (int z = 0; !node_name_exists && (z < node_counters.size()); z++) {
                        if (node_counters.get(z).data.equals(linked_node_names.get(k))) {
                            node_name_exists = true;
                            // The found flag stops an id reached through several nodes of the same
                            // term from being counted twice.
                            if (!node_counters.get(z).found) {
                                node_counters.get(z).count++;
                                node_counters.get(z).found = true;
                            }
                            if (maxFoundCount <= node_counters.get(z).count)
                                maxFoundCount = node_counters.get(z).count;
                        }
                    }
                    // An id seen for the first time gets a new counter, and the highest count is
                    // at least one from then on.
                    if (!node_name_exists) {
                        node_counters.add(new Counter<>(linked_node_names.get(k)));
                        if (maxFoundCount <= 1)
                            maxFoundCount = 1;
                    }
                }
            }
        }

        if (getObjectsMatchingAllTerms) { // we will only add objects that match all search terms
            for (int i = 0; i < node_counters.size(); i++) {
                // Keeps only ids counted once for each term.
                if (node_counters.get(i).count == search_terms.length) // found in every phrase
                    xids.add(node_counters.get(i).data);
            }
        }
        else { // order by number of terms matched
            // Walks from the highest count down to one, so ids matching more terms come first, in
            // the order they were first seen within equal counts.
            for (int i = maxFoundCount; i > 0; i--) {
                for (int j = 0; j < node_counters.size(); j++) {
                    if (node_counters.get(j).count == i) {
                        xids.add(node_counters.get(j).data);
                    }
                }
            }
        }
    }

    public static List<Long> lazyTextQuery(String search_string, FullTextSearch full_text_search) {
        // A LinkedList is filled through getIdsByQuery in all-terms mode.
        List<Long> xids = new LinkedList<>();
        // Search on the lowercased, accent-free form of the query.
        getIdsByQuery(xids, Util.removeAccents(search_string).toLowerCase(), full_text_search, true);

        return xids;
    }

    public static <T extends VersionedModel> List<T> eagerTextQuery(String search_string, FullTextSearch full_text_search,
                                                                    final Class<T> klass) {
        // Lists.transform gives a view over the ids, so each model is fetched every time an
        // element is read, and ids not in the active snapshot show up as null.
        List<Long> xids = lazyTextQuery(search_string, full_text_search);
        return Lists.transform(xids, new Function<Long, T>() {
            @Override
            public T apply(Long xid) { return Datastore.getVersionById(xid, klass); }
        });
    }

    /**
     * Reads at most the first 100 tour rows by id, filters them by the active snapshot and parses
     * the JSON text back to pick out the ids; rows past the first 100 are never seen, and if 30 of
     * those rows are outside the snapshot at most 70 ids come back.
     */
    public static List<Long>  getTourIds(){
        List<Long>  tourIds = new ArrayList<>();
        ByteArrayOutputStream json= new ByteArrayOutputStream();
        try{
            get_versions_by_type(json, "tour",0, 100);
        }catch(IOException e){
            TristanLogger.error(e);
            return tourIds;
        }
        ObjectMapper mapper = new ObjectMapper();
        JsonNode tourArray = null;
        try {
            // A parse failure is logged and leaves tourArray null, so an empty list is returned.
            tourArray = mapper.readValue(json.toString(), JsonNode.class);
        }catch(Exception e){
            TristanLogger.error(e);
        }
        if(tourArray != null){
            for (int i=0; i< tourArray.size(); i++){
                JsonNode feature = tourArray.get(i);
                if(feature != null) {
                    JsonNode featureType = feature.get("type");
                    // Only entries whose type field is tour contribute an id.
                    if (featureType != null && featureType.textValue().equals("tour")) {
                        JsonNode id = feature.get("id");
                        if(id != null) {
                            tourIds.add(id.longValue());
                        }
                    }
                }
            }
        }
        return tourIds;
    }
   // </editor-fold>

    //*******************************************************************************************/
    // <editor-fold desc="TYPES">
    /********************************************************************************************/
    private static ImmutableMap<Class<? extends VersionedModel>, String> typeNames;
    /**
     * Registered in the static block below; typeNames() merges these with the overrides.
     */
    private static final Map<Class<? extends VersionedModel>, String> typeNameDefaults = Maps.newHashMap();
    /**
     * Added to the merged map after the defaults, so an override for the same class replaces its
     * default name.
     */
    private static final Map<Class<? extends VersionedModel>, String> typeNameOverrides = Maps.newHashMap();

    static {
        // Runs when the class is first loaded; each name has to match the type strings stored in
        // the version table for typeFor and typeForNamed to find the class.
        registerTypeName("tour", new TypeReference<Tour>(){});
        registerTypeName("stop", new TypeReference<Stop>() {});
        registerTypeName("artworkv2", new TypeReference<Artwork>() {});
        registerTypeName("artistv2", new TypeReference<Artist>() {});
        registerTypeName("videostop", new TypeReference<VideoStop>() {});
        registerTypeName("parcel", new TypeReference<Parcel>() {});
        registerTypeName("map", new TypeReference<SiteMap>() {});
        registerTypeName("stop_group", new TypeReference<StopGroup>() {});
        registerTypeName("file", new TypeReference<FileVersion>() {});
        registerTypeName("map", new TypeReference<SiteMap>() {});
        registerTypeName("annotation", new TypeReference<Annotation>() {});
        registerTypeName("beacon", new TypeReference<AutourBeacon>() {});
    }

    @SuppressWarnings("unchecked")
    private static void registerTypeName(String model, TypeReference<? extends VersionedModel> type) {
        // getType() of these anonymous references is a plain class, so the cast holds; clearing
        // the cache makes typeNames() rebuild with the new entry.
        typeNameDefaults.put((Class<? extends VersionedModel>) type.getType(), model);
        typeNames = null;
    }

    @SuppressWarnings("unchecked")
    public static void registerTypeNameOverride(String model, TypeReference<? extends VersionedModel> type) {
        // Can be called at any time; clearing the cache makes the next typeNames() call include
        // this override.
        typeNameOverrides.put((Class<? extends VersionedModel>) type.getType(), model);
        typeNames = null;
    }

    /**
     * Primes the schema on create and on every open, migrates version 16 files, and can delete its
     * own database file.
     */
    private static class DatastoreOpenHelper extends SQLiteOpenHelper {

        private final Context context;

        DatastoreOpenHelper(Context context) {
            // DB_VERSION is the schema version SQLiteOpenHelper checks to choose between onCreate
            // and onUpgrade.
            super(context, DATABASE_NAME, null, DB_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Seeds the state row only here; onOpen runs right after on the same new file and
            // primes again with created false, so one state row results.
            Datastore.prime(db, true);
        }

        @Override
        public void onOpen(SQLiteDatabase db) { Datastore.prime(db, false); }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only the step from 16 to 17 is migrated; any other upgrade returns, leaving the
            // stored state version different from DB_VERSION so open() deletes and recreates the
            // file.
            if (oldVersion != 16 || newVersion != 17) return;

            long snapshot_id;
            // Without a state row there is nothing to migrate.
            Cursor c = db.rawQuery("SELECT snapshot_id FROM state", null);
            try {
                if (c.moveToFirst()) {
                    snapshot_id = c.getLong(0);
                } else
                    return;
            } finally {
                c.close();
            }

            Snapshot snapshot = Datastore.get_legacy_snapshot(db, snapshot_id);
            // Only a legacy snapshot whose state is 2 is migrated; any other state, or no row,
            // leaves the file for open() to rebuild.
            if (snapshot == null || snapshot.state != 2) return; // Nothing to migrate.

            String languages[];
            // The languages of the snapshot's configuration are carried into the new pack and
            // bundle; without a configuration row the migration stops.
            c = db.rawQuery("SELECT languages FROM application_configuration WHERE id = ? AND version_id = ?", new String[]{ snapshot.configuration_id + "", snapshot.configuration_version_id + "" });
            try {
                if (c.moveToFirst()) {
                    languages = c.getString(0).split(",");
                } else return;
            } finally {
                c.close();
            }

            String tags = "";
            // The legacy device tags default to an empty string when the device table has no row.
            c = db.rawQuery("SELECT tags FROM device", null);
            try {
                if (c.moveToFirst()) {
                    tags = c.getString(0);
                }
            } finally {
                c.close();
            }

            // The version 17 tables are created before the transaction, as the inserts below need
            // them.
            createDbTables17(db);
            db.beginTransaction();
            try {
                TagParser tagParser = new TagParser();
                // Each device setting is read from the legacy device tags string with TagParser,
                // so the migrated device keeps its old flags and values such as the update
                // periods.
                ObjectNode device_json = new ObjectNode(new JsonNodeFactory(false));
                device_json.put("backup", tagParser.boolValueForTag(tags, "backup"));
                device_json.put("cache_all", tagParser.boolValueForTag(tags, "cache_all"));
                device_json.put("disabled", tagParser.boolValueForTag(tags, "disabled"));
                device_json.put("rental", tagParser.boolValueForTag(tags, "rental"));
                device_json.put("force_language_selection", tagParser.boolValueForTag(tags, "force_language_selection"));
                device_json.put("auto_update", tagParser.boolValueForTag(tags, "auto_update"));
                device_json.put("posts_headers", tagParser.boolValueForTag(tags, "posts_headers"));
                device_json.put("notifications", tagParser.valueForTag(tags, "notifications", ""));
                device_json.put("receive_push_notifications", tagParser.boolValueForTag(tags, "receive_push_notifications", true, true));
                device_json.put("receive_app_alerts", tagParser.boolValueForTag(tags, "receive_app_alerts", true, true));
                device_json.put("free_iap", tagParser.boolValueForTag(tags, "free_iap"));
                device_json.put("links", tagParser.boolValueForTag(tags, "links", true, true));
                device_json.put("zoom", tagParser.boolValueForTag(tags, "zoom", true, true));
                device_json.put("sharing", tagParser.boolValueForTag(tags, "sharing", true, true));
                device_json.put("show_alerts_on_unplug", tagParser.boolValueForTag(tags, "show_alerts_on_unplug"));
                device_json.put("update_on_startup", tagParser.boolValueForTag(tags, "update_on_startup", true, true));
                device_json.put("update_on_resume", tagParser.boolValueForTag(tags, "update_on_resume"));
                device_json.put("update_on_start_charge", tagParser.boolValueForTag(tags, "update_on_start_charge", true, true));
                device_json.put("update_on_stop_charge", tagParser.boolValueForTag(tags, "update_on_stop_charge"));
                device_json.put("update_period_when_charging", tagParser.valueForTag(tags, "update_period_when_charging", "60"));
                device_json.put("update_period_when_not_charging", tagParser.valueForTag(tags, "update_period_when_not_charging", "60"));
                device_json.put("dev_flag", tagParser.valueForTag(tags, "dev_flag", ""));

                // A single pack with one required bundle is built, both listing the old
                // configuration's languages, to stand for the migrated snapshot.
                ObjectNode pack_obj = device_json.putArray("packs").addObject();
                pack_obj.put("hash", "fake pack migration hash");
                pack_obj.putObject("i18n").putObject("en").put("admin_title", "Migration");
                ArrayNode languages_array = pack_obj.putArray("languages");
                for (String language:languages) {
                    languages_array.add(language);
                }
                pack_obj.put("name", "db16-db17-migration");

                ObjectNode bundle_obj = pack_obj.putArray("required_bundles").addObject();
                bundle_obj.put("name", "db16-db17-migrated-snapshot");
                bundle_obj.put("hash", "fake bundle migration hash");
                bundle_obj.put("files", "mixed");
                bundle_obj.putArray("languages").addAll(languages_array);

                // Stores the device JSON through the connection being upgraded, since the shared
                // one is not assigned yet.
                Application.setCurrent(db, device_json);

                // The pack reuses the old snapshot id as its pack_id and is inserted as active.
                db.execSQL("INSERT INTO pack (pack_id, name, hash, raw_json, active) VALUES (?, ?, ?, ?, 1)",
                        new Object[] { snapshot_id, pack_obj.get("name").textValue(),
                                pack_obj.get("hash").textValue(), pack_obj.toString() });

                // The bundle is stored as required, complete and fetched with an empty URL; its
                // bundle_id is assigned by SQLite and returned by executeInsert.
                SQLiteStatement insert_bundle = db.compileStatement("INSERT INTO bundle (bundle_hash, name, raw_json, pack_id, required, bundle_url, complete, fetched) VALUES (?, ?, ?, ?, 1, \"\", 1, 1)");
                insert_bundle.bindString(1, bundle_obj.get("hash").textValue());
                insert_bundle.bindString(2, bundle_obj.get("name").textValue());
                insert_bundle.bindString(3, bundle_obj.toString());
                insert_bundle.bindLong(4, snapshot_id);
                long bundle_id = insert_bundle.executeInsert();

                // Copies every entry of the old snapshot, from offset 0 up to its item count, into
                // bundle_entry under the new bundle id; this reads the snapshot entry table that
                // open() opened first.
                for (SnapshotItem item:Datastore.snapshot_entry_table.getSnapshotItems(snapshot_id, 0, snapshot.item_count)) {
                    db.execSQL("INSERT INTO bundle_entry (id, version_id, bundle_id) VALUES (?, ?, ?)",
                                    new Object[] { item.uid, item.version_id, bundle_id });
                }

                // Writing version 17 is what lets open() keep the migrated file; if any earlier
                // step throws, endTransaction rolls back every write in the transaction, this
                // update included.
                db.execSQL("UPDATE state SET version = 17");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Closes the helper before deleting so no open connection holds the file.
         */
        public void delete() {
            close();
            context.deleteDatabase(getDatabaseName());
        }
    }

    /**
     * An exact match wins; otherwise the first registered class that is a supertype of model gives
     * the name, so a subclass of Stop maps to stop when Stop is its only registered supertype.
     */
    public static <T extends VersionedModel> String typeNameFromType(Class<T> model) {
        String result = typeNames().get(model);
        if( result == null ) {
            for( Map.Entry<Class<? extends VersionedModel>, String> entry:typeNames().entrySet() ) {
                if( entry.getKey().isAssignableFrom(model) ) {
                    result = entry.getValue();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Unlike typeNameFromType, this throws for an unregistered type instead of returning null.
     */
    public static String typeNameForType(TypeReference<? extends VersionedModel> type) {
        String type_name = typeNames().get(type.getType());
        Preconditions.checkNotNull(type_name, "Type not registered: {}", type.getType());
        return type_name;
    }

    /** An iterator of all items in the active snapshot. */
    public static <T extends VersionedModel> Collection<T> iterate(TypeReference<T> type) {
        // The active snapshot id and purchased tags are taken when the collection is built, not
        // when it is iterated.
        return new VersionedObjectCollection<>(type);
    }
    
    /**
     * Filtered against the given snapshot and the purchased tags at construction time.
     */
    public static <T extends VersionedModel> Collection<T> iterate(TypeReference<T> type, long snapshot) {
        return new VersionedObjectCollection<>(snapshot, type);
    }

    /** An iterator over the items of a snapshot, limited to the parcel tags of its bundle. */
    public static <T extends VersionedModel> Collection<T> iterateUnpurchased(TypeReference<T> type, long snapshot) {
        // Uses the bundle's parcel tags instead of the purchased tags, so items of parcels not yet
        // purchased are included; a null tag collection fails the check.
        Collection<String> tags = snapshot_entry_table.parcelTagsForBundle(snapshot);
        Preconditions.checkNotNull(tags);
        return new VersionedObjectCollection<>(snapshot, type, tags);
    }

    public static Cursor cursor(TypeReference<? extends VersionedModel> type) {
        final String type_name = typeNameForType(type);
        // Naming the id column _id lets the cursor back Android CursorAdapter, which requires that
        // column.
        Cursor c = db.rawQuery("SELECT v.id AS _id, v.version_id, v.content" +
                        " FROM version as v" +
                        " WHERE v.type = ?" +
                        " ORDER BY v.id ASC",
                new String[] { type_name });
        return Cursors.filter(c, new Predicate<Cursor>() {
            @Override
            public boolean apply(Cursor c) {
                long uid = c.getLong(0);
                long version_id = c.getLong(1);
                // The predicate reads active_snapshot when it runs, not when the cursor was built.
                return Datastore.snapshotItemExists(uid, version_id, active_snapshot);
            }
        });
    }

    @Nullable
    public static <T> T byLanguage(Map<String, T> map, @Nullable String language) {
        // Falls back to the en entry when the requested language is absent, and gives null when
        // neither exists.
        T object = map.get(language);
        return object != null ? object : map.get("en");
    }

    @Nullable
    public static <T extends VersionedModel> T getObject(TypeReference<T> type, Cursor cursor) {
        try {
            // Expects the content JSON in column 2, as in the cursors built by cursor().
            return Model.objectmapper.readValue(cursor.getString(2), type);
        } catch (IOException ex) {
            TristanLogger.error(ex);
            return null;
        }
    }

    /**
     * A lazy collection: each iterator() runs the query again on the shared connection and decodes
     * rows one at a time, skipping rows outside the snapshot or outside the included parcels.
     * size() gives the query's row count, which counts rows before that filtering.
     */
    public static class VersionedObjectCollection<T extends VersionedModel> extends AbstractCollection<T> {

        private static final int SIZE_UNKNOWN = -1;
        private final TypeReference<T> listType;
        /**
         * Filled by the first iterator() or size() call and kept afterwards.
         */
        private int size = SIZE_UNKNOWN;
        private final String query;
        private final String[] args;
        private final long snapshot_id;
        /**
         * The tag filter passed to the snapshot membership check for every row.
         */
        private final Collection<String> included_parcels;

        public VersionedObjectCollection(TypeReference<T> type) {
            // Reads active_snapshot now, so later snapshot changes do not affect this collection.
            this(active_snapshot, type);
        }

        public VersionedObjectCollection(long snapshot_id, TypeReference<T> type) {
            this(snapshot_id, type, Datastore.get_purchased_tags());
        }

        public VersionedObjectCollection(long snapshot_id, TypeReference<T> type, Collection<String> included_parcels) {
            // The iterator depends on this column order: id, version_id, content.
            this(snapshot_id, type,
                    "SELECT v.id, v.version_id, v.content, v.type" +
                            " FROM version as v" +
                            " WHERE v.type = ?" +
                            " ORDER BY v.id ASC",
                    new String[] { typeNameForType(type) }, included_parcels);
        }

        public VersionedObjectCollection(TypeReference<T> type, String query, String[] args) {
            this(active_snapshot, type, query, args);
        }

        public VersionedObjectCollection(long snapshot_id, TypeReference<T> type, String query, String[] args) {
            this(snapshot_id, type, query, args, Datastore.get_purchased_tags());
        }

        public VersionedObjectCollection(long snapshot_id, TypeReference<T> type, String query, String[] args, Collection<String> included_parcels) {
            this.snapshot_id = snapshot_id;
            this.listType = type;
            this.query = query;
            this.args = args;
            this.included_parcels = included_parcels;
        }

        @Override
        public Iterator<T> iterator() {
            // A fresh cursor per iterator, and the cached size is refreshed from it.
            final Cursor c = sharedConnection().rawQuery(query, args);
            size = c.getCount();
            // An empty result closes the cursor at once and returns an empty iterator.
            if( !(c.moveToFirst()) ) {
                c.close();
                return ImmutableList.<T>of().iterator();
            }
            return new AbstractIterator<T>() {
                @Nullable
                @Override
                protected T computeNext() {
                    // Loops until it finds a row with a nonzero id, snapshot membership and
                    // non-null content; other rows are logged at debug level and skipped, and rows
                    // that fail to decode are logged and skipped as well.
                    while( !c.isClosed() && !c.isAfterLast() ) {
                        long uid = c.getLong(0);
                        long version_id = c.getLong(1);
                        try {
                            if( uid != 0 && snapshotItemExists(uid, version_id, snapshot_id, included_parcels) ) {
                                String json = c.getString(2);
                                if (json != null) {
                                    // Returning from inside the try still runs the finally block,
                                    // so the cursor is moved past this row before the next
                                    // computeNext.
                                    return Model.objectmapper.readValue(json, VersionedObjectCollection.this.listType);
                                }
                            }
                            // Reached only for rows skipped by the checks above.
                            Log.d("Datastore", "Missing data for " + listType.getType() + ": " + uid + "/" + version_id + " in snapshot: " + snapshot_id);
                        } catch (IOException ex) {
                            TristanLogger.error(ex, "While decoding model data for " + listType.getType() + ": " + uid + "/" + version_id + " in snapshot: " + snapshot_id);
                        } finally {
                            c.moveToNext();
                        }
                    }
                    // Closes the cursor when the rows run out, before signalling the end.
                    c.close();
                    return endOfData();
                }

                @Override
                protected void finalize() throws Throwable {
                    // Closes the cursor if the iterator is dropped before it reached the end.
                    c.close();
                    super.finalize();
                }
            };
        }

        @Override
        public int size() {
            // Runs the query once just to count rows when no iterator has done so yet.
            if( size == SIZE_UNKNOWN ) {
                Cursor c = sharedConnection().rawQuery(query, args);
                size = c.getCount();
                c.close();
            }
            return size;
        }
    }

    public static class TaggedOrdinalComparator<T extends VersionedModel> implements Comparator<T> {
        @Override
        public int compare(T a, T b) {
            // Compares by the ordinal tag value; ordinal 2 against ordinal 5 gives minus 3, so the
            // first item sorts first.
            return new TagParser().intValueForTag(a.tags, "ordinal") - new TagParser().intValueForTag(b.tags, "ordinal");
        }
    }

    public static <T extends VersionedModel> List<T> sortedVersions(TypeReference<T> type, Comparator<T> c) {
        // Copies every item of the active snapshot into a new list, which is then sorted in place
        // and returned.
        ArrayList<T> items = new ArrayList<>(iterate(type));
        Collections.sort(items, c);
        return items;
    }

    /** Produce a View of a list of versions lazily. All items will be fetched when seen. */
    public static <T extends VersionedModel> List<T> lazyVersionList(@Nullable List<Long> list, final Class<T> model) {
       // A view: each element is fetched from the active snapshot every time it is read, null ids
       // stay null, and a null list gives an empty immutable list.
       if (list != null) {
          return Lists.transform(list, new Function<Long, T>() {
             @Nullable
             @Override
             public T apply(@Nullable Long uid) {
                if (uid != null) {
                   return Datastore.getVersionById(uid, model);
                }
                else
                   return null;
             }
          });
       } else {
          return ImmutableList.of();
       }
    }

    public static String stripCodeZeros(String query) {
        // Trims, then drops leading zeros but keeps at least one character: 007 becomes 7, 000
        // becomes 0, and a blank query becomes the empty string.
        query = query.trim();
        Matcher matcher = reLeadingZero.matcher(query);
        if (matcher.matches())
            return matcher.group(1);
        else
            return "";
    }

    @Nullable
    public static Stop lookupStopByCode(String query) {
        // Codes are normalized the same way as when stops are indexed, so 0042 finds a stop coded
        // 42; the first stop for which hasLanguage is true is returned.
        List<Stop> stops = LookupHandler.fetch_field(K_LOOKUP_STOP_CODE, stripCodeZeros(query),
                                                                 Stop.class);
        for (Stop stop : stops) {
            if (stop.hasLanguage())
                return stop;
        }
        return null;
    }

    public static List<Stop> lookupStopsByCode(String query) {
        // Same lookup, keeping every stop for which hasLanguage is true.
        List<Stop> result = new ArrayList<>();
        List<Stop> stops = LookupHandler.fetch_field(K_LOOKUP_STOP_CODE,
                                                                 stripCodeZeros(query), Stop.class);
        for (Stop stop : stops) {
            if (stop.hasLanguage())
                result.add(stop);
        }
        return result;
    }

    @Nullable
    public static String mapNameFromStopLocation(String location) {
        // Returns the trimmed text before the first colon, so Lobby : 3 gives Lobby; null or empty
        // input, or an empty part before the colon, gives null.
        if(!TextUtils.isEmpty(location)) {
            String[] parts = location.split(":");
            // Guards the case where splitting drops every part, as happens for a location that is
            // just a colon.
            if (parts.length > 0) {
                String map_name = parts[0].trim();
                if (!TextUtils.isEmpty(map_name))
                    return map_name;
            }
        }
        return null;
    }

    /**
     * Not called from the static block, so the stop map lookup exists only after this has been
     * called; org.json getString throws when a stop has no location.
     */
    public static void registerStopMapLookup() {
        LookupHandler.registerExtractor("stop", K_LOOKUP_STOP_MAP, new LookupHandler.IFieldExtractor() {
            @Override
            public List<String> getValuesForField(JSONObject object, String keyPath) throws JSONException {
                String map_name = mapNameFromStopLocation(object.getString("location"));
                if (map_name != null)
                    return ImmutableList.of(map_name);
                else
                    return ImmutableList.of();
            }

            @Override
            public int getFieldVersion(String keyPath) {
                return 1;
            }
        });
    }

    @Nullable
    public static Tour tourFromStopId(long xid) {
        // Finds tours whose stops list contains this id, as indexed by the tour extractor in the
        // static block.
        return LookupHandler.fetch_first(K_LOOKUP_STOP_TOUR, "" + xid, Tour.class);
    }

    public static List<Tour> toursFromStopId(long xid) {
        // Every tour whose stops list contains this id.
        return LookupHandler.fetch_field(K_LOOKUP_STOP_TOUR, "" + xid, Tour.class);
    }

    public static Map<Class<? extends VersionedModel>, String> typeNames() {
        // Rebuilt lazily after any registration; putting overrides after defaults lets them
        // replace the default name for a class.
        if( typeNames == null ) {
            Map<Class<? extends VersionedModel>, String> map = Maps.newHashMap();
            map.putAll(typeNameDefaults);
            map.putAll(typeNameOverrides);
            typeNames = ImmutableMap.copyOf(map);
        }
        return typeNames;
    }

    // </editor-fold>

    public static final String K_LOOKUP_STOP_CODE = "code";
    /**
     * The same field name is used for stop and annotation lookups; they are registered under
     * different types.
     */
    public static final String K_LOOKUP_STOP_MAP = "map";
    public static final String K_LOOKUP_STOP_TOUR = "stops";
    public static final String K_LOOKUP_FILE_LANGUAGE = "content_language";
    public static final String K_LOOKUP_FILE_ORIGINAL = "original_file_id";
    public static final String K_LOOKUP_ANNOTATION_MAP = "map";

    /**
     * Assigned at the end of the static block; stripCodeZeros depends on it being set.
     */
    private static Pattern reLeadingZero;
    static {
        // Indexes each stop by its normalized code; a code that strips to nothing gives no entry.
        LookupHandler.registerExtractor("stop", Datastore.K_LOOKUP_STOP_CODE, new LookupHandler.IFieldExtractor() {
            @Override
            @Nullable
            public List<String> getValuesForField(JSONObject object, String path) throws JSONException {
                String code = object.getString(Datastore.K_LOOKUP_STOP_CODE);
                if (code != null) {
                    code = Datastore.stripCodeZeros(code);
                    if (code.length() > 0)
                        return ImmutableList.of(code);
                }
                return null;
            }

            @Override
            public int getFieldVersion(String path) {
                return 3;
            }
        });
        // Indexes each tour under the id of every stop it lists; optLong gives 0 for entries that
        // are not numbers, and those are skipped.
        LookupHandler.registerExtractor("tour", Datastore.K_LOOKUP_STOP_TOUR, new LookupHandler.IFieldExtractor() {
            @Override
            public List<String> getValuesForField(JSONObject object, String path) throws JSONException {
                JSONArray jsonList = object.getJSONArray(Datastore.K_LOOKUP_STOP_TOUR);
                List<String> result = new ArrayList<>(jsonList.length());
                for (int i = 0; i < jsonList.length(); i++) {
                    long stopId = jsonList.optLong(i, 0);
                    if (stopId != 0) // Fetch returns a 0 on error
                        result.add("" + stopId);
                }
                return result;
            }

            @Override
            public int getFieldVersion(String keyPath) {
                return 0;
            }
        });
        // Indexes files by their trimmed content language; a blank value gives no entry, which is
        // how files without a language escape clean_non_active's deletion.
        LookupHandler.registerExtractor("file", Datastore.K_LOOKUP_FILE_LANGUAGE, new LookupHandler.IFieldExtractor() {
            @Override
            public List<String> getValuesForField(JSONObject object, String keyPath) throws JSONException {
                String language = object.getString(Datastore.K_LOOKUP_FILE_LANGUAGE);
                if (language != null && language.trim().length() > 0)
                    return ImmutableList.of(language.trim());
                else
                    return null;
            }

            @Override
            public int getFieldVersion(String keyPath) { return 0; }
        });
        // Indexes files under the id of their original model, and only ids above zero;
        // associatedFileIDs reads this index.
        LookupHandler.registerExtractor("file", Datastore.K_LOOKUP_FILE_ORIGINAL, new LookupHandler.IFieldExtractor() {
            @Override
            public List<String> getValuesForField(JSONObject object, String path) throws JSONException {
                long xid = object.optLong(Datastore.K_LOOKUP_FILE_ORIGINAL, 0);
                if (xid > 0)
                    return ImmutableList.of("" + xid);
                return null;
            }

            @Override
            public int getFieldVersion(String path) {
                return 0;
            }
        });
        // Indexes annotations by their trimmed map value, which get_annotations_by_map queries
        // with the map's uid.
        LookupHandler.registerExtractor("annotation", Datastore.K_LOOKUP_ANNOTATION_MAP, new LookupHandler.IFieldExtractor() {
            @Override
            public List<String> getValuesForField(JSONObject object, String path) throws JSONException {
                String map_xid = object.getString(Datastore.K_LOOKUP_ANNOTATION_MAP);
                if (map_xid != null && map_xid.trim().length() > 0)
                    return ImmutableList.of(map_xid.trim());
                else
                    return null;
            }

            @Override
            public int getFieldVersion(String path) {
                return 0;
            }
        });
        // The greedy zeros give way so the group keeps at least one character.
        reLeadingZero = Pattern.compile("^0*(.+)");
    }
}
