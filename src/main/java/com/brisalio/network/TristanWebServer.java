/*
 * Runs a small HTTP server on a fixed port. start() binds a server socket and starts a background
 * thread running run(). run() accepts connections and passes each socket to a pool of five worker
 * threads, which hand it to the shared handler where delegates are registered under URI patterns.
 * The running flag, guarded by this object's monitor, links start(), stop() and the accept loop.
 * stop() clears it, shuts the pool down and closes the socket, which unblocks accept(), and a
 * later start() binds again.
 */
package com.brisalio.network;

import com.brisalio.util.Debug;
import com.brisalio.util.TristanLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TristanWebServer implements Runnable, TristanWebServerInterface {
    private static final boolean DEBUG_TRISTAN_WEBSERVER = true;

    /**
     * Implemented by content providers registered with the handler; fetch turns one request into
     * its response.
     */
    public interface Delegate {
        void start();
        void stop();

        TristanHttpResponse fetch(TristanHttpRequest request);
    }

    /**
     * Holds every registered delegate; the add, remove, clear and count methods forward to it, and
     * pool threads call handleConnection on it.
     */
    private HandlerInterface handler = new TristanHttpHandler();

    private ServerSocket serverSocket;

    /**
     * Set by start() and cleared by stop(); the accept loop exits once it sees false.
     */
    private boolean running = false;

    private ExecutorService executorService;

    private int port;

    public TristanWebServer(int port) {
        this.port = port;
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    @Deprecated
    public void addDelegateToHandler(String path, Delegate delegate) {
        this.addDelegateWithPathPattern(path, delegate);
    }

    public void addDelegateWithURIPattern(String key, Delegate delegate) {
        // The key reaches the handler unchanged, so the caller supplies the whole pattern.
        this.handler.addHandler(key, delegate);
    }

    /**
     * Adds a delegate to the handler for the specified relative path. The pattern
     * ^/key/(.*)$ is registered, so every request below /key/ is matched.
     * Use addDelegateWithURIPattern if other patterns are needed.
     * @param key The relative path to register.
     * @param delegate The {@link TristanWebServer.Delegate} to participate in serving the specified path.
     */
    public void addDelegateWithPathPattern(String key, Delegate delegate) {
        // For key "media" the pattern is ^/media/(.*)$, which matches "/media/a.jpg" but not
        // "/media"; the key is inserted unescaped, so regex characters in it keep their regex
        // meaning.
        addDelegateWithURIPattern("^/" + key + "/(.*)$", delegate);
    }

    public void clearDelegatesFromHandler() {
        this.handler.clearHandlers();
    }

    public void removeDelegateFromHandler(Delegate delegate) {
        this.handler.removeHandler(delegate);
    }

    public int handlerDelegateCount() {
        return this.handler.handlerCount();
    }

    @Override
    public void run() {
        try{
            while (true) {
                // Checked under the lock so that a stop() which finished between iterations ends
                // the loop before another blocking accept().
                synchronized (this) {
                    if (!running) break;
                }

                if (DEBUG_TRISTAN_WEBSERVER) {
                    Debug.print("waiting on socket accept", true);
                }

                // blocks until a connection is made
                final Socket client = serverSocket.accept();

                if (DEBUG_TRISTAN_WEBSERVER) {
                    Debug.print("opened client: " + client.getInetAddress(), true);
                }

                // stop() may have run while accept() was blocked, so running is checked again
                // before work is queued; a client accepted too late is closed.
                synchronized (this) {
                    if (!running) {
                        client.close();
                        break;
                    }

                    // Submitted inside the lock, after the check above, so no task reaches a pool
                    // that stop() has already shut down, which would reject it.
                    executorService.submit(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            if (DEBUG_TRISTAN_WEBSERVER) {
                                Debug.print("handling client: " + client.getInetAddress(), true);
                            }

                            try {
                                handler.handleConnection(client);

                                if (DEBUG_TRISTAN_WEBSERVER) {
                                    Debug.print("finished handling client: " + client.getInetAddress(), true);
                                }

                            } catch (IOException e) {
                                TristanLogger.error(e, "ERROR handling client: " + client.getInetAddress());
                            } finally {
                                // Closes the socket whether the handler finished or threw, unless
                                // the handler already closed it.
                                if(!client.isClosed()) client.close();
                            }

                            return null;
                        }
                    });
                }
            }
        } catch (IOException ex) {
            // Closing the socket in stop() makes accept() throw after running is already false, so
            // that exception is not logged; only failures while running are.
            if(running) {
                TristanLogger.error(ex, "Exception during run");
            }
        }
    }

    @Override
    public synchronized boolean start() {
        if (DEBUG_TRISTAN_WEBSERVER) {
            Debug.print("start entered", true);
        }

        boolean didStart = true;

        if (!running) {
            running = true;

            // A pool shut down by an earlier stop() takes no tasks, so a fresh one is made for a
            // restart.
            if (executorService == null || executorService.isShutdown()) {
                executorService = Executors.newFixedThreadPool(5);
            }

            try {
                if (DEBUG_TRISTAN_WEBSERVER) {
                    Debug.print("opening socket...", true);
                }

                serverSocket = new ServerSocket();
                // Binds on all local addresses; a port already in use throws IOException, handled
                // below.
                serverSocket.bind(new InetSocketAddress(port));

                if (DEBUG_TRISTAN_WEBSERVER) {
                    Debug.print("starting thread", true);
                }

                // The accept thread starts only after the bind succeeded.
                new Thread(this, "autourWebServer").start();
            } catch (IOException ex) {
                didStart = false;
                // Reset so a later start() can retry the bind; the caller gets false.
                running = false;
                TristanLogger.error(ex, "cannot open socket");
            }
        }

        if (DEBUG_TRISTAN_WEBSERVER) {
            Debug.print("start finishing", true);
        }

        return didStart;
    }

    @Override
    public synchronized void stop() {
        if (DEBUG_TRISTAN_WEBSERVER) {
            Debug.print("stop called", true);
        }

        if (running) {
            if (DEBUG_TRISTAN_WEBSERVER) {
                Debug.print("shutting down executorService", true);
            }

            // Cleared before the socket is closed, so the accept loop treats the resulting
            // exception as a shutdown and closes any client it accepted late.
            running = false;
            // Lets queued and running client tasks finish but takes no new ones.
            executorService.shutdown();

            try {
                if (DEBUG_TRISTAN_WEBSERVER) {
                    Debug.print("closing socket", true);
                }

                serverSocket.close();
            } catch (Exception ex) {
                TristanLogger.error(ex, "ERROR closing socket");
            }
            serverSocket = null;
        }

        if (DEBUG_TRISTAN_WEBSERVER) {
            Debug.print("stop finishing", true);
        }
    }
}
