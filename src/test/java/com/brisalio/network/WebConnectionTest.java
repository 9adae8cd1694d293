/*
 * Runs WebConnection requests against the sample server and checks each kind of response. The
 * first request goes through a WebConnectionManager and arrives later in a mailbox, together with
 * progress reports; the rest use doRequest, whose response is already in the mailbox when it
 * returns. Cases covered are a body kept in memory, one written to a file, an HTTP 404 and a
 * connection that cannot be made.
 */
package com.brisalio.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brisalio.autour.Project;
import com.brisalio.autour.db.Datastore;
import com.brisalio.contentserver.SampleServer;
import com.brisalio.threading.Mailbox;
import com.brisalio.threading.Notifier;
import com.brisalio.util.Platform;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WebConnectionTest {

    /**
     * One server serves every test of the class, and it sets Project.SERVER_ADDRESS before any
     * request below is built.
     */
    @ClassRule
    public static SampleServer server = new SampleServer();

    @After
    public void stop() {
        Datastore.stop();
    }

    @Test
    public void fetchesToMemoryAndToAFileAndReportsErrors() throws Exception {
        SampleServer.awaitContent();
        // The test reads both mailboxes with pop(), which gives null while nothing has arrived.
        Mailbox<WebConnection.Response> receiver = new Mailbox<>(-1, new Notifier());
        Mailbox<WebConnection.Progress> progress = new Mailbox<>(-1, new Notifier());
        // The expected body is read straight from the served copy of the blob.
        byte[] blob = Files.readAllBytes(server.file("blobs/15_1.wav").toPath());

        WebConnectionManager group = new WebConnectionManager();
        WebConnection.Request toMemory = new WebConnection.Request(receiver, Project.SERVER_ADDRESS + "/blob/15/1");
        toMemory.setProgressReceiver(progress);
        group.sendGroupedRequest(toMemory);
        // A one-element array lets the lambda store the response it popped.
        WebConnection.Response[] response = new WebConnection.Response[1];
        SampleServer.await(() -> (response[0] = receiver.pop()) != null);
        group.stopInstance();
        assertEquals(WebConnection.ConnectionStatus.SUCCESS, response[0].getResult());
        assertArrayEquals(blob, response[0].getData());
        assertTrue(progress.pop().getCurrent() > 0);

        WebConnection.Request toFile = new WebConnection.Request(receiver, Project.SERVER_ADDRESS + "/blob/15/1");
        // With a filename set, the body goes to the file Platform.getFile resolves and the
        // response holds no data.
        toFile.setFilename("files/15_1.wav");
        WebConnection.doRequest(toFile);
        assertNull(receiver.pop().getData());
        assertArrayEquals(blob, Files.readAllBytes(Platform.getFile("files/15_1.wav").toPath()));

        WebConnection.doRequest(new WebConnection.Request(receiver, Project.SERVER_ADDRESS + "/blob/404/1"));
        assertEquals(404, receiver.pop().getCode());
        // Port 0 cannot be connected to, so the result is an IO error and no HTTP status applies.
        WebConnection.doRequest(new WebConnection.Request(receiver, "http://127.0.0.1:0/blob/15/1")); // nothing listens
        response[0] = receiver.pop();
        assertEquals(WebConnection.ConnectionStatus.IO_ERROR, response[0].getResult());
        assertEquals(WebConnection.NOT_APPLICABLE, response[0].getCode());
    }
}
