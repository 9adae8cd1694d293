/*
 * Loads settings objects from JSON, either from an app asset or from a string, with the shared
 * Model.objectmapper, and resolves their per-language texts. i18n(value) picks the current
 * language's map through Util.byLanguage and wraps it in Texts. Each Texts getter returns the
 * map's entry for a fixed key, or value when the entry is missing. With i18n {"fr": {"title":
 * "Salut"}}, French chosen and value "X", getTitle gives "Salut" and getHint gives "X".
 */
package com.brisalio.autour.db;

import com.brisalio.autour.Autour;
import com.brisalio.util.Util;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A settings object read from JSON, whose texts may come per language under "i18n":
 * {"fr": {"title": "..."}}.
 */
public class LocalizedObject<T> {

    private final Class<T> type;

    /** Texts by language, then by name. */
    @JsonProperty
    Map<String, Map<String, String>> i18n;

    /** Set in a downloaded copy that the app should not use yet. */
    @JsonProperty("was_new")
    public boolean wasNew;

    protected LocalizedObject(Class<T> type) {
        this.type = type;
    }

    public static <T> T readFromAsset(String fileName, TypeReference<T> type) {
        // The stream is closed by try-with-resources. Any read or parse error becomes an
        // IllegalStateException naming the file, so callers need not catch it.
        try (InputStream in = Autour.getAndroidApplication().getAssets().open(fileName)) {
            return Model.objectmapper.readValue(in, type);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read asset " + fileName, e);
        }
    }

    /**
     * Unlike readFromAsset, this passes parse errors to the caller as IOException.
     */
    public static <T> T readFrom(String chars, TypeReference<T> type) throws IOException {
        return Model.objectmapper.readValue(chars, type);
    }

    /**
     * The texts in the current language. Each text missing there is value, the object's own
     * text, so that a getter of the result never comes back to this object.
     */
    public Texts i18n(@Nullable String value) {
        // Without an i18n map every getter returns value.
        return new Texts(i18n == null ? null : Util.byLanguage(i18n), value);
    }

    /** The texts of one language, each falling back to the given value. */
    public static class Texts {
        @Nullable
        private final Map<String, String> texts;
        @Nullable
        private final String fallback;

        Texts(@Nullable Map<String, String> texts, @Nullable String fallback) {
            this.texts = texts;
            this.fallback = fallback;
        }

        @Nullable
        private String get(String name) {
            String text = texts == null ? null : texts.get(name);
            // A missing key and a null entry both give the fallback, which may itself be null.
            return text != null ? text : fallback;
        }

        public String getTitle() {
            return get("title");
        }

        public String getDescription() {
            return get("description");
        }

        public String getHint() {
            return get("hint");
        }

        public String getDone() {
            return get("done");
        }

        public String getWrong() {
            return get("wrong");
        }

        public String getTimeout() {
            return get("timeout");
        }

        public String getIncorrect() {
            return get("incorrect");
        }

        public String getExpired() {
            return get("expired");
        }
    }
}
