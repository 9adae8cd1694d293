/*
 * Reads the device flags from the application record's JSON. With no record, rental and header
 * posting are off while sharing and zoom are on. A missing key gives the same defaults, since path
 * returns a missing node and asBoolean falls back to its argument.
 */
package com.brisalio.autour.db;

import com.fasterxml.jackson.databind.JsonNode;

import javax.annotation.Nullable;

/** The flags of this device, from the application record. */
public class Device {

    @Nullable
    private final JsonNode json;

    public Device(@Nullable JsonNode application) {
        this.json = application;
    }

    public boolean is_rental() {
        return json != null && json.path("rental").asBoolean(false);
    }

    /** Sharing is allowed unless the record turns it off. */
    public boolean allows_sharing() {
        return json == null || json.path("sharing").asBoolean(true);
    }

    /** Zooming into images is allowed unless the record turns it off. */
    public boolean allows_zoom() {
        return json == null || json.path("zoom").asBoolean(true);
    }

    public boolean does_post_headers() {
        // Read from the key posts_headers.
        return json != null && json.path("posts_headers").asBoolean(false);
    }
}
