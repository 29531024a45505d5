package com.pelnenix.bearing.client.eventguide.list.loader;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import com.pelnenix.bearing.client.eventguide.list.PositionTracker;
import com.pelnenix.bearing.client.global.model.list.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * A list model over database rows that are loaded page by page into one cursor. Its rows are
 * data rows and section header rows; the {@link PositionTracker} tells which list position is
 * which, and the section headers are kept in order of appearance.
 *
 * @param <T> the form the subclass gives its rows
 */
public abstract class CursorModel<T> extends Model {

    /**
     * The list positions: a data row holds the index of its row in the cursor, a header row the
     * index of its text in {@link #sectionHeaders}.
     */
    protected PositionTracker tracker = new PositionTracker();

    /**
     * The section header texts, in list order.
     */
    protected List<String> sectionHeaders = new ArrayList<String>();

    public CursorModel() {
        super();
    }

    /**
     * Tells the listeners that a page starts loading.
     */
    public abstract void broadcastPageLoad();

    /**
     * Tells the listeners that the last page is loaded.
     */
    public abstract void broadcastPageEnd();

    /**
     * @return the content uri of this very list
     */
    public abstract Uri getDetailListUri();

    /**
     * @return true when rows are loaded
     */
    public abstract boolean hasCursor();

    /**
     * @return the cursor over all the rows loaded so far
     */
    public abstract Cursor getMergeCursor();

    /**
     * Closes the cursor and forgets the positions; the model then needs a reload.
     */
    public abstract void closeCursor();

    public abstract boolean isClosed();

    /**
     * @return the number of list positions, headers included
     */
    public abstract int getCount();

    /**
     * @return the row at the list position, in the form the subclass gives it
     */
    public abstract Object getItem(int position);

    public abstract boolean isEmpty();

    /**
     * @return a copy of this model with nothing loaded, to load from the start
     */
    public abstract Object cleanDuplicate() throws CloneNotSupportedException;

    /**
     * Sets the model's fields from a parcel.
     */
    protected abstract void readFromParcel(Parcel source);

    /**
     * Adds the list positions (and section headers) of a page of rows just loaded.
     */
    protected abstract void initPositionTracker(Cursor cursor);

    /**
     * The model's own list, not a copy: changes to it show in the model.
     */
    public List<String> getSectionHeaders() {
        return sectionHeaders;
    }

    public int getSectionHeaderCount() {
        return sectionHeaders.size();
    }

    /**
     * @return the number of data rows loaded so far, headers not counted
     */
    public int getRecordCount() {
        // The tracker is protected and a subclass may set it to null; then no data rows are
        // counted and this gives 0.
        return (tracker == null) ? 0 : tracker.getDataCount();
    }
}
