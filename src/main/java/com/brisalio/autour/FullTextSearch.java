/*
 * Builds a word index over the stored content and answers prefix or exact word lookups on it.
 * fromStore scans the version table, keeps rows whose id and version belong to the active
 * snapshot, and collects every string value found anywhere in each row's JSON. It splits that text
 * into lowercased, accent-stripped words and maps each word to the ids that hold it. The
 * constructor flattens the sorted map into two parallel lists, so a node number is a word's
 * position, and lookups go through node numbers.
 */
package com.brisalio.autour;

import android.database.Cursor;

import com.brisalio.autour.db.Datastore;
import com.brisalio.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A word index of the stored content: each node is a word, lowercased and without accents, with
 * the ids of the objects of the active snapshot whose texts hold it.
 */
public class FullTextSearch {

    /**
     * Kept in sorted order and parallel to results: results.get(n) holds the ids for words.get(n).
     */
    private final List<String> words = new ArrayList<>();
    private final List<Set<Long>> results = new ArrayList<>();

    private FullTextSearch(Map<String, Set<Long>> index) {
        for (Map.Entry<String, Set<Long>> entry : index.entrySet()) {
            words.add(entry.getKey());
            results.add(entry.getValue());
        }
    }

    /** Indexes the texts of every object of the active snapshot. */
    public static FullTextSearch fromStore() {
        // A TreeMap keeps the words sorted, which fixes the node numbering.
        Map<String, Set<Long>> index = new TreeMap<>();
        // Ordering by id, together with the LinkedHashSet, lists each word's ids in ascending
        // order. Each id appears once even when several of its texts hold the word.
        Cursor c = Datastore.sharedConnection().rawQuery("SELECT id, version_id, content FROM version ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                if (Datastore.snapshotItemExists(c.getLong(0), c.getLong(1))) {
                    List<String> texts = new ArrayList<>();
                    collectTexts(new JSONObject(c.getString(2)), texts);
                    for (String text : texts) {
                        // The text is split on runs of anything that is not a letter or digit. For
                        // example, "North-East Wing 2" gives "north", "east", "wing" and "2".
                        for (String word : Util.removeAccents(text).toLowerCase().split("[^\\p{L}\\p{N}]+")) {
                            // A leading separator makes split return an empty first element, which
                            // is skipped here.
                            if (!word.isEmpty()) {
                                Set<Long> ids = index.get(word);
                                if (ids == null) {
                                    ids = new LinkedHashSet<>();
                                    index.put(word, ids);
                                }
                                ids.add(c.getLong(0));
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON in any row aborts the whole index with an unchecked exception; the
            // finally still closes the cursor.
            throw new IllegalStateException(e);
        } finally {
            c.close();
        }
        return new FullTextSearch(index);
    }

    /**
     * Only string leaves are collected. Object keys, numbers, booleans and nulls are never
     * indexed.
     */
    private static void collectTexts(Object value, List<String> texts) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                collectTexts(object.get(keys.next()), texts);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                collectTexts(array.get(i), texts);
            }
        } else if (value instanceof String) {
            texts.add((String) value);
        }
    }

    /**
     * Sets out to the nodes of the words that start with keyword, or with exactOnly to the node of
     * the word itself.
     */
    public void getNodesForKeyword(List<Integer> out, String keyword, boolean exactOnly) throws IOException {
        out.clear();
        // An empty keyword returns no nodes; otherwise startsWith("") would match every word.
        if (keyword.isEmpty()) {
            return;
        }
        for (int node = 0; node < words.size(); node++) {
            String word = words.get(node);
            // The keyword is compared as given, so it must already be lowercased and
            // accent-stripped to match. "Nor" finds nothing while "nor" finds "north".
            if (exactOnly ? word.equals(keyword) : word.startsWith(keyword)) {
                out.add(node);
            }
        }
    }

    /** Sets out to the ids of the objects that hold the node's word. */
    public void getResultsForNode(List<Long> out, Integer node) {
        out.clear();
        // The ids are copied into out. A node outside the list throws IndexOutOfBoundsException.
        out.addAll(results.get(node));
    }
}
