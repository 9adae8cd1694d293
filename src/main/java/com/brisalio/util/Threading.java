/*
 * Runs tasks on a shared cached thread pool, which makes threads as needed and reuses idle ones.
 * Submitted tasks therefore run concurrently and in no set order.
 */
package com.brisalio.util;

import com.google.common.util.concurrent.FutureCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work for a target off the main thread.
 */
public final class Threading {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private Threading() {
    }

    public interface Task<T> {
        /**
         * Receives the target passed to submitFor, on a pool thread.
         */
        void run(T target);
    }

    /** Runs {@code task} with {@code target} on a background thread. */
    public static <T> void submitFor(final T target, final Task<T> task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                task.run(target);
            }
        });
    }

    /** A FutureCallback whose methods do nothing; override the ones needed. */
    public static class FutureCallbackAdapter<T> implements FutureCallback<T> {
        /**
         * Both methods do nothing, so a result or failure that is not overridden is dropped.
         */
        @Override
        public void onSuccess(T result) {
        }

        @Override
        public void onFailure(Throwable t) {
        }
    }
}
