/*
 * Downloads tours' files from the sample server through DownloadSet and checks progress, where
 * files land and how failure is reported. The download helper adds progress and completion
 * listeners, queues the set and polls until completion is reported, returning the failure flag:
 * false for success, true for failure. A missing blob, or an object whose fetch is not OK, must
 * fail the whole set.
 */
package com.brisalio.acoustiguidemobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.SnapshotItem;
import com.brisalio.contentserver.SampleServer;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.Platform;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TourDownloaderTest {

    @ClassRule
    public static SampleServer server = new SampleServer();

    @After
    public void stop() {
        Datastore.stop();
    }

    private static Boolean download(DownloadSet set, AtomicLong progress) throws Exception {
        // Stays null until the completion listener fires, which lets the poll tell "not yet done"
        // apart from either result.
        AtomicReference<Boolean> failed = new AtomicReference<>();
        set.addOnDownloadProgressListener((done, size) -> progress.set(done));
        set.addOnDownloadCompleteListener(failed::set);
        set.queueDownloads();
        SampleServer.await(() -> failed.get() != null);
        return failed.get();
    }

    @Test
    public void aToursOptionalFilesLandAtTheirPaths() throws Exception {
        SampleServer.awaitContent();
        // Before any download, tour 1 still needs one.
        assertTrue(TourData.isTourNeedDownload(Datastore.getTour(1)));
        DownloadSet set = AutourApp.getTourDownloader().getDownloadSet(1, "en");
        long size = set.getDownloadSize();
        AtomicLong progress = new AtomicLong();

        assertEquals(false, download(set, progress));
        // The last progress report reaches the full size computed before queueing.
        assertEquals(size, progress.get());
        assertTrue(set.isDownloaded());
        // The English set writes its image and English audio under files/, while the French audio
        // is left out.
        assertEquals(99, Platform.getFile("files/12_1.png").length());
        assertTrue(Platform.getFile("files/15_1.wav").exists());
        assertTrue(!Platform.getFile("files/16_1.wav").exists()); // French audio
        assertTrue(TourData.isTourAvailable(Datastore.getTour(1)));
        // A set of the same files, all on the device now, sends nothing and still completes.
        assertEquals(false, download(new TourDownloader().getDownloadSet(1, "en"), new AtomicLong()));
    }

    @Test
    public void aMissingBlobOrAnObjectThatIsNotOkFailsTheSet() throws Exception {
        SampleServer.awaitContent();
        // Deleting a blob the French set needs makes that set report failure.
        server.file("blobs/13_1.png").delete();
        assertEquals(true, download(AutourApp.getTourDownloader().getDownloadSet(1, "fr"), new AtomicLong()));

        SnapshotItem unknown = new SnapshotItem();
        unknown.uid = 99;
        unknown.version_id = 1;
        // Object 99 is added to the snapshot but cannot be fetched successfully, so the set fails,
        // its state is FAILURE and no version 99 is stored.
        Datastore.load_snapshot_entries(5, Arrays.asList(unknown));
        DownloadSet set = new DownloadSet(5);
        set.queueObject(99);
        assertEquals(true, download(set, new AtomicLong()));
        assertEquals(DownloadSet.Status.FAILURE, set.getDownloadState());
        assertNull(Datastore.get_version(99));
    }
}
