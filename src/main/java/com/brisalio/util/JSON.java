/*
 * Thin helpers over org.json for writing an object and reading an array.
 */
package com.brisalio.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.annotation.Nullable;

public final class JSON {

    private JSON() {
    }

    public static String toJSON(JSONObject json) {
        return json.toString();
    }

    @Nullable
    public static JSONArray parseListOrNull(String string) {
        try {
            return new JSONArray(string);
        } catch (JSONException e) {
            // Text that is not a JSON array gives null instead of throwing.
            return null;
        }
    }
}
