/*
 * Each create call queues a load on one shared single-thread executor, so loads run one after
 * another and never overlap. A load fetches and stores the application record and its first pack,
 * and refetches the entries of bundles that are new or changed. It then builds a DownloadSet over
 * the pack's snapshot. The snapshot is activated in finish, either at once when nothing is missing
 * or later from the download listener. Any exception ends the load and is only logged.
 */
package com.brisalio.autour;

import android.app.Activity;

import com.brisalio.acoustiguidemobile.controller.AGMLoaderMediatorDelegate;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Bundle;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Model;
import com.brisalio.autour.db.Snapshot;
import com.brisalio.autour.db.SnapshotItem;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.HTTP;
import com.brisalio.util.TristanLogger;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Brings the content up from the server on a thread of its own: stores the application record
 * with its first pack and the pack's bundles, loads the bundles' snapshot entries, downloads the
 * objects and the mandatory files, then makes the pack's snapshot the active one.
 */
public class LoaderMediator {

    /** When the loader starts. */
    public enum KLoaderStart {
        /** At the app's start. */
        BOOTSTRAP
    }

    /**
     * Shared by every loader; with a single thread, a second create's load waits until the first
     * load's run has returned.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final KLoaderStart start;

    private LoaderMediator(KLoaderStart start) {
        this.start = start;
    }

    public static LoaderMediator create(KLoaderStart start) {
        final LoaderMediator loader = new LoaderMediator(start);
        // The load is queued, not run, so create returns at once, before any content has arrived.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Any failure ends this load: an IOException from a bundle fetch, a body that is
                // not a JSON object, or a database error. The failure is logged, and nothing here
                // retries it.
                try {
                    loader.load();
                } catch (Exception e) {
                    TristanLogger.warn(e);
                }
            }
        });
        return loader;
    }

    private void load() throws IOException {
        HTTP.Response response = HTTP.to(Hosts.address_for_application()).get();
        // Any status but 200 leaves the stored record and the active snapshot as they were.
        if (response.getCode() != 200) {
            TristanLogger.log("Loader: application record not available: " + response.getCode());
            return;
        }
        // The body must parse to a JSON object; anything else throws ClassCastException and ends
        // the load through the catch in create.
        ObjectNode record = (ObjectNode) Model.objectmapper.readTree(response.getContentAsChars());
        // Stored as a new row before the pack is written, so Application.getCurrent sees this
        // record even if a later step fails.
        Application.setCurrent(Datastore.sharedConnection(), record);

        // Only the first pack is loaded; it is written with active = 1 and replaces any row with
        // the same pack_id.
        JsonNode pack = record.path("packs").path(0);
        long packId = pack.path("id").asLong();
        Datastore.sharedConnection().execSQL("INSERT OR REPLACE INTO pack (pack_id, name, hash, raw_json, active) VALUES (?, ?, ?, ?, 1)",
                new Object[] { packId, pack.path("name").asText(), pack.path("hash").asText(), pack.toString() });
        // Required bundles are handled before optional ones. A bundle's entries are fetched only
        // when store reports it new, changed or never fetched, so an unchanged bundle costs no
        // request.
        for (String kind : new String[] { "required_bundles", "optional_bundles" }) {
            for (JsonNode bundle : pack.path(kind)) {
                if (Bundle.store(packId, bundle, kind.startsWith("required"))) {
                    // A failed fetch throws out of load and leaves this bundle's fetched at 0, so
                    // the next load asks for it again; bundles already fetched keep their entries.
                    fetchEntries(packId, bundle.path("id").asLong());
                }
            }
        }

        // The pack id serves as the snapshot id.
        final Snapshot snapshot = Datastore.get_snapshot(packId);
        // The first predicate accepts every snapshot item, the second only items whose mandatory
        // is nonzero.
        DownloadSet download = DownloadSet.fromSnapshot(snapshot, new DownloadSet.IDownloadPred() {
            @Override
            public boolean shouldDownload(SnapshotItem item) {
                return true;
            }
        }, new DownloadSet.IDownloadPred() {
            @Override
            public boolean shouldDownload(SnapshotItem item) {
                return item.mandatory != 0;
            }
        });
        // When nothing is missing, the snapshot is activated at once on the loader thread.
        if (download.isDownloaded()) {
            finish(snapshot);
            return;
        }
        // The listener is registered before queueDownloads, so no completion can arrive before a
        // listener exists.
        download.addOnDownloadCompleteListener(new DownloadSet.IOnDownloadCompleteListener() {
            @Override
            public void onDownloadComplete(boolean failed) {
                // On failure finish is not called, so this code leaves the active snapshot
                // unchanged.
                if (failed) {
                    TristanLogger.log("Loader: download failed");
                } else {
                    finish(snapshot);
                }
            }
        });
        download.queueDownloads();
    }

    private static void fetchEntries(long packId, long bundleId) throws IOException {
        HTTP.Response response = HTTP.to(Hosts.address_for_bundle(bundleId)).get();
        if (response.getCode() != 200) {
            throw new IOException("Bundle " + bundleId + " not available: " + response.getCode());
        }
        // Parses the body as a JSON array of SnapshotItem. load_snapshot_entries adds the items to
        // the pack's snapshot first; then setEntries replaces the bundle's list and drops the
        // pairs that no other bundle still lists.
        List<SnapshotItem> items = Model.objectmapper.readValue(response.getContentAsChars(), new TypeReference<List<SnapshotItem>>() {});
        Datastore.load_snapshot_entries(packId, items);
        Bundle.setEntries(bundleId, items);
    }

    /** Activates the snapshot, configures the app with it and tells the foreground activity. */
    private static void finish(Snapshot snapshot) {
        // Runs on the loader thread or on the download listener's thread. set_active_snapshot
        // comes before onConfigure because the app is configured once the content has an active
        // snapshot.
        AutourApplication application = AutourApplication.getInstance();
        Datastore.set_active_snapshot(snapshot);
        application.getApp().onConfigure(application);
        // Only a foreground activity that implements AGMLoaderMediatorDelegate is told, and a null
        // activity fails the instanceof test. The call is posted to the UI thread because finish
        // runs off it.
        final Activity activity = application.getForegroundActivity();
        if (activity instanceof AGMLoaderMediatorDelegate) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((AGMLoaderMediatorDelegate) activity).applicationRecordWasUpdated();
                }
            });
        }
    }
}
