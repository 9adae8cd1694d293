/*
 * Checks that the featured-application list from the sample server is replaced only when every
 * icon of the new list downloads. The app's own update task fills the list at start-up, then the
 * test changes the first title in featured.json, deletes one icon and runs the update task again
 * on the test thread.
 */
package com.brisalio.acoustiguidemobile.data;

import static org.junit.Assert.assertEquals;

import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.contentserver.SampleServer;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class DynamicAppUpdateTest {

    @ClassRule
    public static SampleServer server = new SampleServer();

    @After
    public void stop() {
        Datastore.stop();
    }

    @Test
    public void theListIsReplacedOnlyWhenEveryIconArrives() throws Exception {
        // Waits for the server content and then for the update started at app launch, since the
        // list is filled in the background.
        SampleServer.awaitContent();
        // the app started the update task at its start
        SampleServer.await(() -> DynamicAppUpdate.getFeaturedApplicationList().size() == 2);
        assertEquals("App A", DynamicAppUpdate.getFeaturedApplicationList().get(0).title);

        Path featured = server.file("featured.json").toPath();
        Files.write(featured, new String(Files.readAllBytes(featured), StandardCharsets.UTF_8)
                .replace("App A", "App C").getBytes(StandardCharsets.UTF_8));
        server.file("icons/b.png").delete();
        // run() is called directly, so the update has finished before the next line reads the
        // list; the "App C" title is not adopted because icons/b.png is missing.
        new DynamicAppUpdate(Autour.getAndroidApplication()).new UpdateFeaturedAppsTask().run();
        assertEquals("App A", DynamicAppUpdate.getFeaturedApplicationList().get(0).title);
    }
}
