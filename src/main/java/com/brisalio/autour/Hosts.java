/*
 * Builds the content server's URLs by appending a path to the configured server address. The
 * address is read afresh from the activity base's config on each call, so a changed setting
 * applies to the next URL built. The loader fetches the application record and bundles from these
 * addresses, and file versions map to blob URLs: uid 7 with version 3 gives the server address
 * followed by "/blob/7/3".
 */
package com.brisalio.autour;

import android.net.Uri;

import com.brisalio.autour.db.FileVersion;

/**
 * The content server's addresses, under the configured server address.
 */
public final class Hosts {

    private Hosts() {
    }

    private static String server() {
        return AutourActivityBase.getConfig().getServerAddress();
    }

    /** The application record: device flags and content packs with their bundles. */
    public static String address_for_application() {
        return server() + "/application/" + AutourActivityBase.getConfig().getApplicationId();
    }

    /** The snapshot entries of a bundle. */
    public static String address_for_bundle(long bundle_id) {
        return server() + "/bundle/" + bundle_id;
    }

    /** Objects by id and version, asked for in batches by POST. */
    public static String address_for_batch_versions() {
        return server() + "/versions";
    }

    /** A file's content. */
    public static String address_for_blob(long uid, long version_id) {
        return server() + "/blob/" + uid + "/" + version_id;
    }

    public static Uri address_for_video_stream(FileVersion video) {
        return Uri.parse(address_for_blob(video.uid, video.version_id));
    }
}
