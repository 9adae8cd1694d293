/*
 * Finds which optional bundles of the active snapshot hold files of a tour's stops in a language,
 * and builds one DownloadSet that joins them, cached per tour and language. A cached set that
 * reports a failed download is rebuilt, so a retry starts fresh. getDownloadSet is synchronized,
 * so callers on different threads share one set per key.
 */
package com.brisalio.acoustiguidemobile.data;

import com.brisalio.autour.db.Bundle;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.LookupHandler;
import com.brisalio.autour.db.Snapshot;
import com.brisalio.autour.db.SnapshotItem;
import com.brisalio.autour.db.Tour;
import com.brisalio.network.DownloadSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The downloads of the tours' optional files: the bundles, not downloaded at start, that hold
 * the files of a tour's stops.
 */
public class TourDownloader {

    /** One download set per tour and language, until it fails. */
    private final Map<String, DownloadSet> sets = new HashMap<>();

    /** The optional bundles of the active pack holding files of the tour's stops in lang or in none. */
    public static List<Bundle> bundlesForTour(Tour tour, String lang) {
        List<Bundle> bundles = new ArrayList<>();
        Snapshot snapshot = Datastore.get_active_snapshot();
        if (snapshot == null || tour.stops == null) {
            return bundles;
        }
        Set<Long> files = new HashSet<>();
        for (long stop : tour.stops) {
            // Collects the file uids linked to each stop through the file lookup; the set removes
            // duplicates.
            files.addAll(LookupHandler.lookup_field("file", Datastore.K_LOOKUP_FILE_ORIGINAL, "" + stop));
        }
        for (Bundle bundle : Bundle.forPack(snapshot.uid, false)) {
            for (SnapshotItem item : Bundle.snapshotItemsForBundleId(snapshot.uid, bundle.getBundleID())) {
                // An item with no language belongs to every language. One matching item is enough
                // to add the bundle, and the break keeps each bundle in the list only once.
                boolean inLanguage = item.content_language == null || item.content_language.isEmpty()
                        || item.content_language.equals(lang);
                if (inLanguage && files.contains(item.uid)) {
                    bundles.add(bundle);
                    break;
                }
            }
        }
        return bundles;
    }

    /** The download of the tour's files in lang, or null when it has none to download. */
    @Nullable
    public synchronized DownloadSet getDownloadSet(long tourId, String lang) {
        // For example, tour 12 in en gives the key 12_en.
        String key = tourId + "_" + lang;
        DownloadSet set = sets.get(key);
        if (set == null || set.hasDownloadFailed()) {
            Tour tour = Datastore.getTour(tourId);
            List<Bundle> bundles = tour == null ? new ArrayList<Bundle>() : bundlesForTour(tour, lang);
            // A missing tour, or one with no matching bundles, returns null and caches nothing, so
            // the next call looks again.
            if (bundles.isEmpty()) {
                return null;
            }
            // The first bundle starts the set and the rest are appended in the order forPack gave
            // them, so the tour downloads as one set.
            set = DownloadSet.fromBundle(bundles.get(0), true, lang);
            for (Bundle bundle : bundles.subList(1, bundles.size())) {
                set.appendSet(DownloadSet.fromBundle(bundle, true, lang));
            }
            sets.put(key, set);
        }
        return set;
    }
}
