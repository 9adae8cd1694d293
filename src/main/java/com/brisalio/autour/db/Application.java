/*
 * Keeps every application record the server sent as rows of table application, each with its JSON
 * text and insert time in milliseconds, and reads back the newest one as a Jackson ObjectNode.
 */
package com.brisalio.autour.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brisalio.util.TristanLogger;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * The application record that the server sends: the device's flags and the content packs. The
 * newest row of table application is the current one.
 */
public final class Application {

    private Application() {
    }

    @Nullable
    public static ObjectNode getCurrent() {
        // rowid breaks ties when two records share a millisecond, so the later insert wins.
        Cursor c = Datastore.sharedConnection().rawQuery(
                "SELECT raw_json FROM application ORDER BY timestamp DESC, rowid DESC LIMIT 1", null);
        try {
            // An empty table gives null; unparsable JSON is logged and also gives null.
            return c.moveToFirst() ? (ObjectNode) Model.objectmapper.readTree(c.getString(0)) : null;
        } catch (IOException e) {
            TristanLogger.error(e);
            return null;
        } finally {
            c.close();
        }
    }

    /**
     * Always adds a row and never updates one, so the history grows and getCurrent picks the last.
     */
    public static void setCurrent(SQLiteDatabase db, ObjectNode json) {
        ContentValues values = new ContentValues(2);
        values.put("raw_json", json.toString());
        values.put("timestamp", System.currentTimeMillis());
        db.insert("application", null, values);
    }
}
