/*
 * Keeps the device's connectivity service in a static field that start() sets and the static
 * network checks read. Each instance also holds a group of worker connections that all take their
 * requests from one shared queue. Callers add work with sendGroupedRequest and end the group with
 * stopInstance. awaitNetworkConnection polls the static check until a network appears or its time
 * runs out.
 */
package com.brisalio.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brisalio.autour.Autour;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Network state for the app, and groups of {@link WebConnection} threads that share a queue of
 * requests.
 */
public class WebConnectionManager {

    /** The threads of a group. */
    private static final int CONNECTIONS = 2;
    /** How long awaitNetworkConnection waits before the caller looks again. */
    private static final long AWAIT_MS = 5000;

    /**
     * Null until start() runs, and while it is null hasNetworkConnection answers false.
     */
    private static ConnectivityManager connectivity;

    private final BlockingQueue<WebConnection.Request> requests = new LinkedBlockingQueue<>();
    private final List<WebConnection> connections = new ArrayList<>();

    public WebConnectionManager() {
        for (int i = 0; i < CONNECTIONS; i++) {
            // Every connection of the group receives the same queue instance.
            connections.add(new WebConnection(requests));
        }
    }

    public static synchronized void start() {
        connectivity = (ConnectivityManager) Autour.getAndroidApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @SuppressWarnings("deprecation")
    public static synchronized boolean hasNetworkConnection() {
        NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Waits a while for a network; false when there is still none or the thread is interrupted. */
    public static boolean awaitNetworkConnection() {
        // Polls every 200 ms and checks the deadline after each miss, so the wait can run about
        // one poll past AWAIT_MS. The method is not synchronized, so it does not hold the class
        // lock while it sleeps.
        long until = System.currentTimeMillis() + AWAIT_MS;
        while (!hasNetworkConnection()) {
            if (System.currentTimeMillis() > until) {
                return false;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** Queues the request for the group's threads; its response goes to the request's receiver. */
    public boolean sendGroupedRequest(WebConnection.Request request) {
        // The queue has no set bound, so offer fails only once Integer.MAX_VALUE requests are
        // waiting.
        return requests.offer(request);
    }

    /** Ends the group's threads; queued requests are dropped. */
    public void stopInstance() {
        for (WebConnection connection : connections) {
            connection.close();
        }
        requests.clear();
    }
}
