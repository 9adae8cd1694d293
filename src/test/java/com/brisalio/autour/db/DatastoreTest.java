/*
 * Tests Datastore against the Robolectric database. store() writes versions and lists them in
 * snapshot 1, which it activates, and v() builds each version's JSON. The tests cover reads by id,
 * name, type, tag and code, and parcel tags that hide content until purchased. They also cover
 * snapshot configuration, annotations, the key-value table, file associations, full-text search,
 * type name overrides, migration from schema 16 and cleanup of versions outside the active
 * snapshot.
 */
package com.brisalio.autour.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brisalio.autour.AutourApp;
import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.FullTextSearch;
import com.fasterxml.jackson.core.type.TypeReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatastoreTest {

    /** Stores each JSON version and lists it in snapshot 1 (with its product tag), then activates it. */
    public static void store(String... versions) throws Exception {
        Datastore db = new Datastore();
        List<SnapshotItem> items = new ArrayList<>();
        for (String v : versions) {
            JSONObject json = new JSONObject(v);
            // put_version must accept every version, or the snapshot would list entries with no
            // stored content.
            assertTrue(db.put_version(json));
            SnapshotItem item = Model.objectmapper.readValue(v, SnapshotItem.class);
            if (item.type.equals("parcel")) item.product_tag = null; // a parcel's record is free
            items.add(item);
        }
        // Versions written through this instance are committed here, before the snapshot entries
        // refer to them.
        db.finish();
        Datastore.load_snapshot_entries(1, items);
        Snapshot s = new Snapshot();
        s.uid = 1;
        Datastore.set_active_snapshot(s);
    }

    /**
     * Every version gets version_id 1. The more text is pasted in raw, so it is empty or begins
     * with a comma: v(20, "stop", "A", "gps", "") gives
     * {"id":20,"version_id":1,"type":"stop","name":"A","tags":"gps"}.
     */
    public static String v(long id, String type, String name, String tags, String more) {
        return "{\"id\":" + id + ",\"version_id\":1,\"type\":\"" + type + "\",\"name\":\"" + name
                + "\",\"tags\":\"" + tags + "\"" + more + "}";
    }

    @After
    public void stop() {
        Datastore.stop();
    }

    @Test
    public void versionsAreReadBackByIdNameTypeAndTagOnlyInTheActiveSnapshot() throws Exception {
        store(v(10, "tour", "Main tour", "ordinal=1", ",\"stops\":[20],\"i18n\":{\"en\":{\"title\":\"Main\"}}"),
              v(20, "stop", "Hall", "gps", ",\"code\":\"007\",\"i18n\":{\"en\":{\"title\":\"Hall\"}}"));
        // Stop 30 is stored but not listed in snapshot 1, so the lookups below never see it.
        assertTrue(new Datastore().put_version(new JSONObject(v(30, "stop", "Hidden", "gps", ",\"code\":\"9\""))));

        assertEquals("Main", Datastore.getTour(10).byLanguage().title);
        assertEquals(20, Datastore.getVersionByName("Hall", Stop.class).uid);
        assertEquals(Stop.class, Datastore.typeFor(20));
        // Iterating stops yields only stop 20, since stop 30 is outside the active snapshot.
        List<Stop> stops = new ArrayList<>(Datastore.iterate(new TypeReference<Stop>() {}));
        assertEquals(1, stops.size());
        List<String> tagged = new ArrayList<>();
        // The count is 1 and not 2, again because stop 30 is left out.
        assertEquals(1, Datastore.get_versions_by_tag(tagged, "stop", "gps", 0, 0));
        assertNull(Datastore.getStopById(30));
        assertEquals(Arrays.asList(10L), Datastore.getTourIds());
        // a stored model asked for as another type is refused
        assertNull(Datastore.getVersionById(20, Tour.class));
    }

    @Test
    public void parcelContentIsHiddenUntilItsTagIsPurchasedAndAutopurchaseFollowsTheAppVersion() throws Exception {
        store(v(40, "parcel", "Free with app", "autopurchase_android=1.0", ",\"product_tag\":\"p1\""),
              v(41, "parcel", "Later", "autopurchase_android=9.0", ",\"product_tag\":\"p2\""),
              v(50, "stop", "Paid", "", ",\"product_tag\":\"p1\""),
              v(51, "stop", "Paid later", "", ",\"product_tag\":\"p2\""));
        Datastore.set_tag_state("p0", Datastore.TagState.DISABLED);
        // Stop 50 carries product tag p1, which has not been purchased yet, so it is hidden.
        assertNull(Datastore.getStopById(50));

        // Parcel 40 asks for autopurchase from app version 1.0 and parcel 41 from 9.0. Only p1
        // becomes FULLY_DOWNLOADED, and p2 stays DISABLED.
        Datastore.autopurchase();
        assertEquals(Datastore.TagState.FULLY_DOWNLOADED, Datastore.get_tag_state("p1"));
        assertEquals(Datastore.TagState.DISABLED, Datastore.get_tag_state("p2"));
        assertNotNull(Datastore.getStopById(50));
        assertNull(Datastore.getStopById(51));

        // Marking p2 downloaded by hand is enough to reveal stop 51.
        Datastore.set_tag_state("p2", Datastore.TagState.FULLY_DOWNLOADED);
        assertNotNull(Datastore.getStopById(51));
    }

    @Test
    public void theActiveSnapshotReadsItsConfigurationTaggedItemsAndMapAnnotations() throws Exception {
        store(v(20, "stop", "A", "gps", ""), v(21, "stop", "B", "", ""),
              v(80, "annotation", "a", "", ",\"map\":\"5\""), v(81, "annotation", "b", "", ",\"map\":\"5\""),
              v(82, "annotation", "c", "", ",\"map\":\"5\""));
        // Snapshot 1 refers to configuration 3 version 1 through configuration_id and
        // configuration_version_id, and put_snapshot replaces the snapshot that store() made.
        ApplicationConfiguration config = new ApplicationConfiguration();
        config.uid = 3;
        config.version_id = 1;
        config.languages.addAll(Arrays.asList("en", "fr"));
        assertTrue(Datastore.put_application_configuration(config));
        Snapshot s = new Snapshot();
        s.uid = 1;
        s.configuration_id = 3;
        s.configuration_version_id = 1;
        assertTrue(Datastore.put_snapshot(s));
        assertEquals(Arrays.asList("en", "fr"), Datastore.get_active_application_configuration().languages);

        // Only stop 20 carries the gps tag, so it is the single tagged item.
        List<SnapshotItem> tagged = Datastore.get_tagged_snapshot_items(1, "gps", false);
        assertEquals(1, tagged.size());
        assertEquals(20, tagged.get(0).uid);

        List<Annotation> annotations = new ArrayList<>();
        // Of the three annotations on map 5, these arguments return only annotation 81.
        Datastore.get_annotations_by_map(annotations, 5, (short) 1, (short) 1);
        assertEquals(1, annotations.size());
        assertEquals(81, annotations.get(0).uid);
    }

    @Test
    public void keyValueStore() {
        // The first put returns true, and the second put on the same key overwrites it, as the
        // next read shows.
        assertTrue(Datastore.put_value("k", "one"));
        Datastore.put_value("k", "two");
        assertEquals("two", Datastore.get_value("k"));
        Datastore.delete_value("k");
        assertNull(Datastore.get_value("k"));
    }

    @Test
    public void lookupsFindStopsByCodeToursOfAStopAndFilesOfAModelByTag() throws Exception {
        store(v(10, "tour", "T", "", ",\"stops\":[20,21]"),
              v(20, "stop", "A", "", ",\"code\":\"007\",\"location\":\"East Wing:3\",\"i18n\":{\"en\":{\"title\":\"A\"}}"),
              v(21, "stop", "B", "", ",\"code\":\"8\""),
              v(60, "file", "a.jpg", "thumbnail", ",\"original_file_id\":20,\"content_language\":\"\""),
              v(61, "file", "b.mp3", "audio", ",\"original_file_id\":20,\"content_language\":\"en\""));

        // Code lookup ignores leading zeros and surrounding spaces, so "7" and " 007 " both find
        // code "007".
        assertEquals(20, Datastore.lookupStopByCode("7").uid);
        assertEquals(20, Datastore.lookupStopByCode(" 007 ").uid);
        assertNull(Datastore.lookupStopByCode("8")); // no text in any language
        // Tour 10 lists stop 21, so it is the tour found for that stop.
        assertEquals(10, Datastore.tourFromStopId(21).uid);
        // Files are linked to a model by original_file_id. ALL needs every listed tag, and only
        // file 60 carries thumbnail.
        assertEquals(Arrays.asList(60L), Datastore.associatedFileIDs(20, SnapshotEntryTable.TagMatch.ALL, "thumbnail"));
        // With ANY, file 61 matches through audio. With ALL, no file has both audio and video, so
        // the result is 0.
        assertEquals(61, Datastore.associatedFileID(20, 0, SnapshotEntryTable.TagMatch.ANY, "audio", "video"));
        assertEquals(0, Datastore.associatedFileID(20, 0, SnapshotEntryTable.TagMatch.ALL, "audio", "video"));
        // The path is files/<id>_<version> followed by the extension of the file's name.
        assertEquals("files/61_1.mp3", Datastore.get_file_path(61, 1));
        // Stop 20's location "East Wing:3" is found by the text before the colon.
        assertEquals(Arrays.asList(20L), LookupHandler.lookup_field("stop", Datastore.K_LOOKUP_STOP_MAP, "East Wing"));
    }

    @Test
    public void textSearchRanksByTermsMatchedAndAllTermsModeNeedsEvery() throws Exception {
        store(v(20, "stop", "Red car", "", ",\"i18n\":{\"en\":{\"title\":\"Red car\"}}"),
              v(21, "stop", "Blue car", "", ",\"i18n\":{\"en\":{\"title\":\"Blue car\"}}"),
              v(22, "stop", "Élan", "", ""));
        AutourApplication app = AutourApplication.getInstance();
        // onConfigure builds the full-text index that the queries below read.
        app.getApp().onConfigure(app);
        FullTextSearch search = AutourApp.getFullTextSearch();
        List<Long> ids = new ArrayList<>();
        Datastore.getIdsByQuery(ids, "red car", search, false);
        // Non-strict mode keeps any stop matching a term. Stop 20 matches both "red" and "car", so
        // it ranks ahead of stop 21, which matches one.
        assertEquals(Arrays.asList(20L, 21L), ids);
        // The lazy query needs every term and ignores case, so only stop 20 matches.
        assertEquals(Arrays.asList(20L), Datastore.lazyTextQuery("RED Car", search));
        // Stop 22 has no i18n text, so the match comes from its name, with the accent ignored.
        assertEquals(22, Datastore.eagerTextQuery("elan", search, Stop.class).get(0).uid);
    }

    @Test
    public void typeNameOverrideMapsAModelToAnotherStoredType() throws Exception {
        Datastore.registerTypeNameOverride("artwork_legacy", new TypeReference<Artwork>() {});
        try {
            store(v(70, "artwork_legacy", "Old", "", ""));
            assertNotNull(Datastore.getArtworkById(70));
            assertEquals("artwork_legacy", Datastore.typeNameFromType(Artwork.class));
        } finally {
            // Maps Artwork back to "artworkv2" so later tests read artworks under that type name.
            Datastore.registerTypeNameOverride("artworkv2", new TypeReference<Artwork>() {});
        }
    }

    @Test
    public void migrationFrom16CarriesTheLegacySnapshot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The store is stopped and its database deleted so start() below finds only the hand-built
        // schema 16 database.
        Datastore.stop();
        context.deleteDatabase("autourDB");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("autourDB"), null);
        old.setVersion(16);
        old.execSQL("CREATE TABLE state (site_id INTEGER, snapshot_id INTEGER, version INTEGER)");
        old.execSQL("INSERT INTO state VALUES (0, 5, 16)");
        old.execSQL("CREATE TABLE snapshot (bundle_id INTEGER, configuration_id INTEGER, configuration_version_id INTEGER, language TEXT, state INTEGER, num_items INTEGER, PRIMARY KEY (bundle_id))");
        old.execSQL("INSERT INTO snapshot VALUES (5, 3, 1, 'en', 2, 1)");
        old.execSQL("CREATE TABLE application_configuration (id INTEGER, version_id INTEGER, tags TEXT, languages TEXT, home_link TEXT, home_link_tablet TEXT)");
        old.execSQL("INSERT INTO application_configuration VALUES (3, 1, '', 'en,fr', '', '')");
        old.execSQL("CREATE TABLE device (device_id, tags)");
        old.execSQL("INSERT INTO device VALUES ('d', 'rental, posts_headers')");
        old.execSQL("CREATE TABLE version (id INTEGER, version_id INTEGER, type TEXT, name TEXT, tags TEXT, content TEXT, PRIMARY KEY(id, version_id))");
        old.execSQL("INSERT INTO version VALUES (20, 1, 'stop', 'Hall', '', ?)", new Object[] { v(20, "stop", "Hall", "", "") });
        old.close();
        // The legacy snapshot's entries live in this separate table, filed under snapshot 5.
        SnapshotEntryTable entries = new SnapshotEntryTable(".snapshot_entry_table");
        entries.open();
        SnapshotItem item = new SnapshotItem();
        item.uid = 20;
        item.version_id = 1;
        entries.addSnapshotEntries(5, Arrays.asList(item));
        entries.close();

        // Starting on a version 16 database carries the legacy data forward.
        Datastore.start();

        // The comma-and-space device tags are read as separate flags.
        assertTrue(Datastore.get_active_device().is_rental());
        assertTrue(Datastore.get_active_device().does_post_headers());
        assertEquals(5, Datastore.get_active_snapshot().uid);
        assertEquals("Hall", Datastore.getStopById(20).name);
        // Legacy snapshot 5 becomes a bundle with pack_id 5 whose entry is stop 20.
        Cursor c = Datastore.sharedConnection().rawQuery("SELECT b.pack_id, e.id FROM bundle b JOIN bundle_entry e ON e.bundle_id = b.bundle_id", null);
        assertTrue(c.moveToFirst());
        assertEquals(5, c.getLong(0));
        assertEquals(20, c.getLong(1));
        c.close();
    }

    @Test
    public void cleanNonActiveDropsVersionsOutsideTheActiveSnapshot() throws Exception {
        store(v(20, "stop", "Kept", "", ""));
        Datastore db = new Datastore();
        // Stop 21 is stored but never listed in snapshot 1, so it counts as non-active.
        db.put_version(new JSONObject(v(21, "stop", "Old", "", "")));
        db.finish();
        assertTrue(Datastore.exists_model(21, 1));
        // The call reports success and removes version 21 while keeping stop 20.
        assertTrue(db.clean_non_active(true));
        assertFalse(Datastore.exists_model(21, 1));
        assertTrue(Datastore.exists_model(20, 1));
    }
}
