/*
 * End-to-end tests against a SampleServer shared by the whole class. The first test checks that
 * the app, started on an empty store, ends with the sample tour, its mandatory files and a
 * non-rental device. It also checks that a BOOTSTRAP LoaderMediator reports one application record
 * update to a running delegate activity. The second test rewrites served JSON so that one bundle
 * changes, waits for the reload to activate the new snapshot, and then restores the served files.
 */
package com.brisalio.autour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brisalio.acoustiguidemobile.controller.AGMLoaderMediatorDelegate;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Model;
import com.brisalio.autour.db.Tour;
import com.brisalio.contentserver.SampleServer;
import com.brisalio.util.Platform;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoaderMediatorTest {

    /**
     * As a class rule the server lives across both tests, so any served file a test edits must be
     * put back in its finally block.
     */
    @ClassRule
    public static SampleServer server = new SampleServer();

    /**
     * An Activity, so that Robolectric can set it up and run it before the mediator is created. It
     * counts applicationRecordWasUpdated calls.
     */
    public static class Delegate extends Activity implements AGMLoaderMediatorDelegate {
        int updates;

        @Override
        public void applicationRecordWasUpdated() {
            updates++;
        }
    }

    @After
    public void stop() {
        Datastore.stop();
    }

    @Test
    public void theAppStartedOnAnEmptyStoreEndsWithTheSampleTourReadable() throws Exception {
        // Waits for the content load that the application starts by itself before the store is
        // read.
        SampleServer.awaitContent();
        Tour tour = Datastore.getTour(1);
        assertEquals("Highlights", tour.byLanguage().title);
        assertEquals("Entrance hall", Datastore.getStopById(tour.stops.get(0)).byLanguage().title);
        assertTrue(Platform.getFile("files/6_1.png").exists()); // the mandatory map image
        assertFalse(Platform.getFile("files/12_1.png").exists()); // an optional stop image
        assertFalse(Datastore.get_active_device().is_rental());

        Delegate delegate = Robolectric.buildActivity(Delegate.class).setup().get();
        LoaderMediator.create(LoaderMediator.KLoaderStart.BOOTSTRAP);
        // Each poll idles the main looper so that callbacks posted to the main thread run. The
        // wait ends once the delegate has seen exactly one update.
        SampleServer.await(() -> {
            ShadowLooper.idleMainLooper();
            return delegate.updates == 1;
        });
    }

    @Test
    public void aBundleChangedOnTheServerReplacesItsEntriesAndTheAppIsConfiguredAgain() throws Exception {
        SampleServer.awaitContent();
        File record = server.file("application.json");
        // The original bytes are kept so the finally block can restore the record exactly.
        byte[] served = Files.readAllBytes(record.toPath());
        try {
            ObjectNode app = (ObjectNode) Model.objectmapper.readTree(served);
            ObjectNode main = (ObjectNode) app.path("packs").path(0).path("required_bundles").path(0);
            // A new hash marks the bundle as changed, so the loader fetches its entries again.
            main.put("hash", "main-2");
            ((ArrayNode) main.path("objects")).remove(3); // stop 4 leaves the bundle
            Model.objectmapper.writeValue(record, app);
            // Served object files are named <id>_<version>.json. Version 2 of tour 1 is written
            // beside version 1, with its third stop and item removed.
            ObjectNode tour = (ObjectNode) Model.objectmapper.readTree(server.file("objects/1_1.json"));
            tour.put("version_id", 2);
            ((ArrayNode) tour.path("stops")).remove(2);
            ((ArrayNode) tour.path("items")).remove(2);
            Model.objectmapper.writeValue(server.file("objects/1_2.json"), tour);
            // Stop 2 gets a version 2 whose English title and first section text carry the word
            // "restored".
            ObjectNode stop = (ObjectNode) Model.objectmapper.readTree(server.file("objects/2_1.json"));
            stop.put("version_id", 2);
            ObjectNode en = (ObjectNode) stop.path("i18n").path("en");
            en.put("title", "Entrance hall (restored)");
            ((ObjectNode) en.path("sections").path(0)).put("text", "The hall, restored.");
            Model.objectmapper.writeValue(server.file("objects/2_2.json"), stop);

            // The app's own loader may still be configuring: wait for what only the reload brings,
            // a word of the new text in the index built when the new snapshot is activated.
            LoaderMediator.create(LoaderMediator.KLoaderStart.BOOTSTRAP);
            SampleServer.await(() -> AutourApp.getFullTextSearch() != null
                    && Arrays.asList(2L).equals(Datastore.lazyTextQuery("restored", AutourApp.getFullTextSearch())));

            // After the reload, stop 2 reads its new title, only tour 1 remains, and stop 4 is
            // gone with the entry removed from the bundle.
            assertEquals("Entrance hall (restored)", Datastore.getStopById(2).byLanguage().title);
            assertEquals(Arrays.asList(1L), Datastore.getTourIds());
            assertNull(Datastore.getStopById(4));
        } finally {
            // Put the record back and delete the added versions even if an assertion fails.
            Files.write(record.toPath(), served);
            server.file("objects/1_2.json").delete();
            server.file("objects/2_2.json").delete();
        }
    }
}
