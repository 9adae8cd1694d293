/*
 * Copies stubs/content tree into a temporary folder, serves that copy with ContentServer on a port
 * found free, and points Project's static server and services addresses at it. before() and
 * after() bracket the whole test class when used as a ClassRule, so changes a test makes through
 * file() last until the class is done. await polls a condition every 50 ms and fails after 20 s,
 * and awaitContent uses it to wait for an active datastore snapshot.
 */
package com.brisalio.contentserver;

import static org.junit.Assert.assertTrue;

import com.brisalio.autour.Project;
import com.brisalio.autour.db.Datastore;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * Test helper, a class rule: the content server stand-in on a free loopback port, serving a copy
 * of stubs/content that the test may change, with the app pointed at it.
 */
public class SampleServer extends ExternalResource {

    /**
     * The folder is driven by hand rather than as a rule, so it is created and deleted exactly
     * within this rule's before() and after().
     */
    private final TemporaryFolder copy = new TemporaryFolder();
    private ContentServer server;

    @Override
    protected void before() throws IOException {
        copy.create();
        Path from = new File("stubs/content").toPath();
        // Files.walk gives the root first and every directory before its contents, and copying a
        // directory creates it empty, so each file's parent exists by the time the file is copied;
        // the root maps to the empty relative path, that is the copy's root itself.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Files.copy(p, copy.getRoot().toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Binding to port 0 lets the system choose a free port; it is released so the content
        // server can bind it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        server = new ContentServer(copy.getRoot());
        assertTrue(server.start(port));
        // Both addresses are static, so app code that builds URLs from them reaches this server.
        Project.SERVER_ADDRESS = "http://127.0.0.1:" + port;
        Project.SERVICES_URL_BASE = Project.SERVER_ADDRESS;
    }

    @Override
    protected void after() {
        server.stop();
        copy.delete();
    }

    /** A file of the served content. */
    public File file(String path) {
        return new File(copy.getRoot(), path);
    }

    /** Waits up to 20 s for the condition. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long until = System.currentTimeMillis() + 20000;
        // The condition is always checked once before any sleep, so one that already holds returns
        // at once.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < until);
            Thread.sleep(50);
        }
    }

    /** Waits for the loader that the app started to activate the sample pack. */
    public static void awaitContent() throws Exception {
        // A non-null active snapshot is what shows the sample pack has been activated.
        await(() -> Datastore.get_active_snapshot() != null);
    }
}
