/*
 * Items wait in a deque that is guarded by its own lock, and pop takes the oldest item first. push
 * adds under that lock and signals the notifier only after releasing it.
 */
package com.brisalio.threading;

import java.util.ArrayDeque;

import javax.annotation.Nullable;

/**
 * A queue between threads that never blocks: push fails when full, pop gives null when empty.
 * Each push signals the mailbox's {@link Notifier}.
 */
public class Mailbox<T> {

    private final ArrayDeque<T> items = new ArrayDeque<>();
    private final int capacity;
    private final Notifier notifier;

    /** @param capacity the most items held at once, or -1 for no limit */
    public Mailbox(int capacity, Notifier notifier) {
        this.capacity = capacity;
        this.notifier = notifier;
    }

    public boolean push(T item) {
        synchronized (items) {
            // Any negative capacity means no limit, and a capacity of 0 makes every push fail.
            if (capacity >= 0 && items.size() >= capacity) {
                return false;
            }
            items.add(item);
        }
        notifier.signal();
        return true;
    }

    @Nullable
    public T pop() {
        synchronized (items) {
            return items.poll();
        }
    }
}
