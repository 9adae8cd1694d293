/*
 * Starts TristanWebServer on a free port with a delegate registered under the pattern "media" and
 * checks what an HTTP client gets. A matching path is answered by the delegate, any other path
 * gets 404, and after stop() the port refuses connections. The second test shows that start() on a
 * port already bound returns false, leaves the server stopped, and that the same instance can
 * start once the port is free.
 */
package com.brisalio.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TristanWebServerTest {

    private static HttpURLConnection open(int port, String path) throws Exception {
        // Each call opens a new connection; the request goes out when its response code or body is
        // first read.
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    @Test
    public void servesMatchingDelegateAnswers404OtherwiseAndStops() throws Exception {
        int port;
        // The probe socket is closed when the block ends, so the server can bind the port it
        // found.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        TristanWebServer server = new TristanWebServer(port);
        server.addDelegateWithPathPattern("media", new TristanWebServer.Delegate() {
            public void start() {}
            public void stop() {}
            public TristanHttpResponse fetch(TristanHttpRequest request) {
                // The delegate echoes the request method and the first group of the path match:
                // for /media/a.jpg that gives "GET a.jpg".
                return new TristanHttpResponse(200, "text/plain", request.method + " " + request.match.group(1));
            }
        });
        assertTrue(server.start());
        assertTrue(server.isRunning());
        try {
            HttpURLConnection ok = open(port, "/media/a.jpg");
            assertEquals(200, ok.getResponseCode());
            assertEquals("text/plain", ok.getContentType());
            try (InputStream in = ok.getInputStream()) {
                assertEquals("GET a.jpg", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // No delegate matches /other/, so the server answers 404 without calling the delegate.
            assertEquals(404, open(port, "/other/a.jpg").getResponseCode());
        } finally {
            server.stop();
        }
        assertFalse(server.isRunning());
        // stop() closes the listening socket while the accept thread is still blocked in it, and
        // the JDK finishes that close only once accept() has returned: allow it a moment.
        for (int attempt = 0; ; attempt++) {
            try (Socket late = new Socket("127.0.0.1", port)) {
                // Attempt 50 is reached after 50 waits of 20 ms, so about 1 s of retries; a
                // refused connection ends the loop.
                if (attempt == 50) fail("still accepting connections 1 s after stop()");
                Thread.sleep(20);
            } catch (ConnectException refused) {
                break;
            }
        }
    }

    @Test
    public void aFailedStartLeavesItStoppedAndALaterStartListens() throws Exception {
        // The port stays bound by this socket, so the server's own start() cannot listen on it.
        ServerSocket taken = new ServerSocket(0);
        int port = taken.getLocalPort();
        TristanWebServer server = new TristanWebServer(port);
        assertFalse(server.start());
        assertFalse(server.isRunning());
        // Freeing the port lets the same instance start; 404 for any path shows it serves with no
        // delegate added.
        taken.close();
        assertTrue(server.start());
        try {
            assertEquals(404, open(port, "/nothing").getResponseCode());
        } finally {
            server.stop();
        }
    }
}
