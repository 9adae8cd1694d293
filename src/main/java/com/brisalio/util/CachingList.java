package com.brisalio.util;

import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;

import java.lang.ref.SoftReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A List wrapper that keeps a live iterator over an Iterable, caching
 * elements as they are called from calls to the <code>get(i)</code> or
 * Iterator's <code>next()</code> methods.
 */
public class CachingList<T> extends AbstractList<T> {

    /**
     * Soft reference: the garbage collector may drop the cache under memory pressure, and it is
     * then refilled from the source. This relies on the source being iterable again in the same
     * order.
     */
    private SoftReference<List<T>> cacheRef;

    private final Iterable<T> source;
    /**
     * Fixed at construction. Iteration stops at this count even if the source has more, and
     * earlier if the source runs out.
     */
    private final int size;

    public CachingList(Collection<T> collection) {
        this(collection, collection.size());
    }

    public CachingList(Iterable<T> iterable, int size) {
        source = iterable;
        this.size = size;
    }

    @Override
    public int size() {
        return size;
    }

    private List<T> getCache() {
        List<T> cacheList = null;
        if (cacheRef != null) {
            cacheList = cacheRef.get();
        }
        if (cacheList == null) {
            cacheList = new ArrayList<>(size());
            cacheRef = new SoftReference<>(cacheList);
        }
        return cacheList;
    }

    @Override
    public Iterator<T> iterator() {
        return new AbstractIterator<T>() {

            // The cache is shared with every other iterator and with get(); elements added here
            // become visible to them.
            private final List<T> cache = getCache();
            private Iterator<T> cacheIterator = cache.iterator();
            private Iterator<T> sourceIterator;

            // Count of elements handed out so far. It is incremented in finally, including on
            // endOfData.
            private int offset;

            @Override
            protected T computeNext() {
                try {
                    // Are we still within bounds?
                    if (offset >= size()) {
                        return endOfData();
                    }

                    // Try the cache first, by index: another iterator or get() may have added
                    // to it since.
                    if (cacheIterator != null && offset < cache.size()) {
                        return cache.get(offset);
                    }

                    // Cache exhausted; switch over to the source
                    if (sourceIterator == null) {
                        sourceIterator = source.iterator();
                        // From here on this iterator reads only the source.
                        cacheIterator = null;
                        // We're going to go up to an offset, so advance
                        // the source iterator that far to skip unneeded elements.
                        Iterators.advance(sourceIterator, offset);
                    }
                    if (sourceIterator.hasNext()) {
                        T next = sourceIterator.next();
                        if (offset == cache.size()) {
                            cache.add(next); // cache as we go, unless another reader already has
                        }
                        return next;
                    } else {
                        return endOfData();
                    }
                } finally {
                    offset++;
                }
            }
        };
    }

    @Override
    public T get(int index) {
        List<T> cache = getCache();
        if (index < cache.size()) {
            return cache.get(index);
        }
        // Walks a fresh iterator, which fills the cache up to index. For example, with 3 cached,
        // get(5) reads 0 to 2 from cache and 3 to 5 from source, leaving 6 cached. An index past
        // the source's end throws IndexOutOfBoundsException.
        return Iterators.get(iterator(), index);
    }
}
