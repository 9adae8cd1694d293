/*
 * Builds a filtered view over a database cursor. It walks the source cursor once and records the
 * positions of the rows a predicate accepts. It then returns a CursorWrapper that maps its own
 * positions 0..n-1 onto those recorded rows, so column reads see only accepted rows. Every move
 * goes through moveToPosition.
 */
package com.brisalio.autour.db;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.List;

public final class Cursors {

    private Cursors() {
    }

    /** A cursor showing only the rows of {@code cursor} that pass {@code filter}. */
    public static Cursor filter(Cursor cursor, Predicate<Cursor> filter) {
        final List<Integer> rows = new ArrayList<>();
        // Scans from the cursor's current position onward, so a cursor that was already moved
        // loses the rows before it. The predicate sees the cursor on each row and should not move
        // it.
        while (cursor.moveToNext()) {
            if (filter.apply(cursor)) {
                rows.add(cursor.getPosition());
            }
        }
        return new CursorWrapper(cursor) {
            // Position in the filtered list; it starts before the first row, like a fresh cursor.
            private int position = -1;

            @Override
            public int getCount() {
                return rows.size();
            }

            @Override
            public int getPosition() {
                return position;
            }

            @Override
            public boolean moveToPosition(int to) {
                // Clamped to -1..size. With rows [2, 5], moveToPosition(1) moves the source to row
                // 5; moveToNext from there sets position 2, returns false and makes isAfterLast
                // true.
                position = Math.max(-1, Math.min(to, rows.size()));
                return position >= 0 && position < rows.size() && super.moveToPosition(rows.get(position));
            }

            @Override
            public boolean move(int offset) {
                return moveToPosition(position + offset);
            }

            @Override
            public boolean moveToFirst() {
                return moveToPosition(0);
            }

            @Override
            public boolean moveToLast() {
                return moveToPosition(rows.size() - 1);
            }

            @Override
            public boolean moveToNext() {
                return moveToPosition(position + 1);
            }

            @Override
            public boolean moveToPrevious() {
                return moveToPosition(position - 1);
            }

            @Override
            public boolean isFirst() {
                return position == 0 && !rows.isEmpty();
            }

            @Override
            public boolean isLast() {
                return position == rows.size() - 1 && !rows.isEmpty();
            }

            @Override
            public boolean isBeforeFirst() {
                // With no accepted rows the view is both before first and after last.
                return rows.isEmpty() || position == -1;
            }

            @Override
            public boolean isAfterLast() {
                return rows.isEmpty() || position == rows.size();
            }
        };
    }
}
