/*
 * Keeps one static database connection: start stores the given connection and stop clears it to
 * null, so it is set only between the two calls.
 */
package com.brisalio.autour.db;

import android.database.sqlite.SQLiteDatabase;

import javax.annotation.Nullable;

/**
 * Holds the database connection for the collections that the Datastore hands out, from start to
 * stop.
 */
public final class CollectionHandler {

    @Nullable
    private static SQLiteDatabase db;

    private CollectionHandler() {
    }

    public static void start(SQLiteDatabase database) {
        db = database;
    }

    public static void stop() {
        db = null;
    }
}
