package com.pelnenix.bearing.client.eventguide.list;

import android.database.AbstractCursor;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * One cursor over the rows of several cursors in turn, as MergeCursor, to which more cursors can
 * be added (a list's pages, as they are loaded). The column names are those of the first cursor.
 * Adding a cursor and moving are synchronized, so a page can be added while another thread reads.
 * As with MergeCursor, a move to the current position does not move the merged cursor again.
 */
public class MutableMergeCursor extends AbstractCursor {

    private final List<Cursor> cursors = new ArrayList<Cursor>();

    /**
     * The cursor that holds the current row.
     */
    private Cursor cursor;

    /**
     * @param cursors the cursors to start with, or null for none
     */
    public MutableMergeCursor(Cursor[] cursors) {
        if (cursors != null) {
            for (Cursor c : cursors) {
                add(c);
            }
        }
    }

    /**
     * Appends the rows of the cursor.
     *
     * @return false when the cursor is null or already merged
     */
    public synchronized boolean add(Cursor c) {
        // A cursor merged twice would count its rows twice, so a second add of the same cursor is
        // refused.
        if (c == null || cursors.contains(c)) {
            return false;
        }
        cursors.add(c);
        return true;
    }

    @Override
    public synchronized int getCount() {
        int count = 0;
        for (Cursor c : cursors) {
            count += c.getCount();
        }
        return count;
    }

    @Override
    public synchronized boolean onMove(int oldPosition, int newPosition) {
        // Cleared first so that a move past the last row leaves no cursor from an earlier move
        // behind.
        cursor = null;
        int start = 0;
        for (Cursor c : cursors) {
            int count = c.getCount();
            // Positions run through the cursors in the order added; e.g. with pages of 20 and 15
            // rows, position 25 is row 5 of the second cursor.
            if (newPosition < start + count) {
                cursor = c;
                return c.moveToPosition(newPosition - start);
            }
            start += count;
        }
        return false;
    }

    @Override
    public synchronized String[] getColumnNames() {
        // With no cursors there are no columns.
        return cursors.isEmpty() ? new String[0] : cursors.get(0).getColumnNames();
    }

    @Override
    public String getString(int column) {
        // The getters read the cursor the last move chose and are not synchronized; a successful
        // move must come first.
        return cursor.getString(column);
    }

    @Override
    public short getShort(int column) {
        return cursor.getShort(column);
    }

    @Override
    public int getInt(int column) {
        return cursor.getInt(column);
    }

    @Override
    public long getLong(int column) {
        return cursor.getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return cursor.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return cursor.getDouble(column);
    }

    @Override
    public int getType(int column) {
        return cursor.getType(column);
    }

    @Override
    public byte[] getBlob(int column) {
        return cursor.getBlob(column);
    }

    @Override
    public boolean isNull(int column) {
        return cursor.isNull(column);
    }

    /**
     * Closes the merged cursors too.
     */
    @Override
    public synchronized void close() {
        // Each merged cursor is closed once, since add refuses a cursor already merged.
        for (Cursor c : cursors) {
            c.close();
        }
        super.close();
    }
}
