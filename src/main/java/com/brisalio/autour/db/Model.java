/*
 * Provides the Jackson mapper that reads every model and skips JSON fields a model does not
 * declare. Also provides two helpers that take a long or a string out of an org.json object, with
 * a fallback for absent keys.
 */
package com.brisalio.autour.db;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

import javax.annotation.Nullable;

/**
 * Base of the stored models, read by Jackson from their JSON content.
 */
public abstract class Model {

    /** Reads models, ignoring JSON fields that a model does not declare. */
    public static final ObjectMapper objectmapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** The number under key (a JSON number or numeric string), 0 when missing. */
    public static long int64_for_key(JSONObject json, String key) {
        // A value that cannot be read as a number also yields 0.
        return json.optLong(key, 0);
    }

    /** The text under key, null when missing or null. */
    @Nullable
    public static String string_for_key(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
