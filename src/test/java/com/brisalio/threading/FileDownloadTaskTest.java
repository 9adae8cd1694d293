/*
 * Downloads files by id from the sample server with FileDownloadTask, whose result is delivered
 * through a Handler on the main looper. The checks cover a fresh download, a repeat of the same
 * id, an id the server lacks, and a blob deleted from the served copy.
 */
package com.brisalio.threading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;

import com.brisalio.autour.db.Datastore;
import com.brisalio.contentserver.SampleServer;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTaskTest {

    @ClassRule
    public static SampleServer server = new SampleServer();

    @After
    public void stop() {
        Datastore.stop();
    }

    /**
     * The callback runs on the main looper, so each poll idles that looper to let it run; got then
     * holds the one result, which may be null.
     */
    private static File fetch(long fileId) throws Exception {
        List<File> got = new ArrayList<>();
        new FileDownloadTask(new Handler(Looper.getMainLooper()), fileId) {
            @Override
            protected void onFileDownloaded(File file) {
                got.add(file);
            }
        }.start();
        SampleServer.await(() -> {
            ShadowLooper.idleMainLooper();
            return !got.isEmpty();
        });
        return got.get(0);
    }

    @Test
    public void bringsAFileToDiskOrGivesNull() throws Exception {
        SampleServer.awaitContent();
        assertEquals(98, fetch(13).length());
        // A second fetch of the same id gives a file of the same length.
        assertEquals(98, fetch(13).length()); // already there
        assertNull(fetch(404));
        // Deleting the blob from the served copy leaves the server nothing to send for id 14.
        server.file("blobs/14_1.png").delete();
        assertNull(fetch(14));
    }
}
