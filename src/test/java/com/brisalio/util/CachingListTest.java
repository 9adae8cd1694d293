/*
 * Tests CachingList, a List over an Iterable that reads elements only when asked, keeps what it
 * has read, and reports the size it was given. The Counting source records how many iterators it
 * made and how many elements were read, so the tests can see exactly when the source is walked: on
 * reads past the cache, on plain iteration, and when get() is called during a loop over the list.
 */
package com.brisalio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CachingListTest {

    /** An Iterable over the given items that counts iterators made and elements read. */
    private static class Counting implements Iterable<String> {
        /**
         * Arrays.asList gives a fixed list; the counters are read directly by the tests.
         */
        final List<String> items;
        int iterators, reads;

        Counting(String... items) {
            this.items = Arrays.asList(items);
        }

        @Override
        public Iterator<String> iterator() {
            iterators++;
            Iterator<String> it = items.iterator();
            return new Iterator<String>() {
                public boolean hasNext() { return it.hasNext(); }
                // Every next() counts, including elements read and skipped when the source is
                // walked again from its start.
                public String next() { reads++; return it.next(); }
            };
        }
    }

    @Test
    public void showsTheIterableAsAListOfTheGivenSize() {
        CachingList<String> list = new CachingList<>(new Counting("a", "b", "c", "d"), 4);
        assertEquals(4, list.size());
        assertEquals("c", list.get(2));
        assertEquals(Arrays.asList("a", "b", "c", "d"), new ArrayList<>(list));
        // Built from the source alone, the list holds all of it.
        assertEquals(Arrays.asList("x", "y"), new ArrayList<>(new CachingList<>(Arrays.asList("x", "y"))));
    }

    @Test
    public void readsLazilyCachesWhatItReadAndStopsAtSizeOrTheSourceEnd() {
        Counting source = new Counting("a", "b", "c", "d", "e");
        CachingList<String> list = new CachingList<>(source, 4);
        // Building the list reads nothing.
        assertEquals(0, source.iterators);

        assertEquals("b", list.get(1));   // reads a, b only
        assertEquals(2, source.reads);
        assertEquals("a", list.get(0));   // from the cache
        assertEquals("b", list.get(1));
        assertEquals(2, source.reads);

        // Past the cache the source is walked again from its start, skipping what is cached.
        assertEquals("d", list.get(3));
        // Worked count: get(1) used one iterator and read a, b; get(3) opens a second and reads a,
        // b again, then c, d, so 2 + 4 = 6 reads.
        assertEquals(2, source.iterators);
        assertEquals(6, source.reads);

        // The size given caps the list although the source holds more ...
        assertEquals(Arrays.asList("a", "b", "c", "d"), new ArrayList<>(list));
        // Index 4 is out of range although the source still holds "e".
        assertThrows(IndexOutOfBoundsException.class, () -> list.get(4));

        // ... and a shorter source ends it early while size() still reports the size given.
        CachingList<String> shorter = new CachingList<>(new Counting("a", "b"), 4);
        // get(2) fails because the source ends after two elements, well short of the size given.
        assertEquals(4, shorter.size());
        assertThrows(IndexOutOfBoundsException.class, () -> shorter.get(2));
    }

    @Test
    public void aGetInsideALoopOverTheListReadsAheadOfIt() {
        // The loop reads from the source, then (with one element cached first) from the cache,
        // while get() adds to the cache.
        for (boolean cachedFirst : new boolean[] {false, true}) {
            // Worked loop: "a" is paired with get(2) = "c", "b" with get(3) = "d"; for "c" and "d"
            // the index min(4, 3) and min(5, 3) stay at 3, the last valid one, giving "cd" and
            // "dd".
            CachingList<String> list = new CachingList<>(new Counting("a", "b", "c", "d"), 4);
            if (cachedFirst) {
                list.get(0);
            }
            List<String> seen = new ArrayList<>();
            for (String s : list) {
                seen.add(s + list.get(Math.min(seen.size() + 2, 3)));
            }
            assertEquals(Arrays.asList("ac", "bd", "cd", "dd"), seen);
            // The reads made by get() inside the loop add no duplicates, and none are missing from
            // the cache.
            assertEquals(Arrays.asList("a", "b", "c", "d"), new ArrayList<>(list));
        }
    }
}
