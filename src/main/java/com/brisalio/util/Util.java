/*
 * Two static helpers: one picks the entry of a language-keyed map for the current content language
 * through Datastore, the other strips combining marks from text.
 */
package com.brisalio.util;

import com.brisalio.autour.db.Datastore;

import java.text.Normalizer;
import java.util.Map;

import javax.annotation.Nullable;

public final class Util {

    private Util() {
    }

    /** The entry for the current content language, falling back to English. */
    @Nullable
    public static <T> T byLanguage(@Nullable Map<String, T> map) {
        return map == null ? null : Datastore.byLanguage(map, Datastore.get_language());
    }

    /** "Élève" gives "Eleve". */
    public static String removeAccents(String text) {
        // NFD splits each accented letter into a base letter followed by combining marks (category
        // M), and the regex then deletes those marks.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
