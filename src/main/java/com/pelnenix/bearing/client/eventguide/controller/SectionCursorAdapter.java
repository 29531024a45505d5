package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A cursor adapter that splits the rows into sections: a header row goes before each run of rows
 * with the same value in the group column. The rows come grouped from the cursor. A header is the
 * header layout with the group's text ({@link #formatGroup(String)}) in its list_header_title;
 * {@link #getItem(int)} gives the cursor, moved to the row, for a row and the header's text for a
 * header. Headers cannot be clicked.
 */
public abstract class SectionCursorAdapter extends CursorAdapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW = 1;

    private final LayoutInflater inflater;
    private final int headerLayoutId;
    private final int groupColumn;

    /**
     * Each list position: the cursor position of a row, or -1 - n for the header of section n.
     */
    private final List<Integer> positions = new ArrayList<Integer>();

    /**
     * The group value of each section.
     */
    private final List<String> groups = new ArrayList<String>();

    /**
     * @param cursor         the rows, or null
     * @param headerLayoutId the layout of a header row; it holds a TextView list_header_title
     * @param groupColumn    the column whose value makes the sections
     */
    public SectionCursorAdapter(Context context, Cursor cursor, int headerLayoutId, int groupColumn) {
        super(context, cursor, 0);
        this.inflater = LayoutInflater.from(context);
        this.headerLayoutId = headerLayoutId;
        this.groupColumn = groupColumn;
        // The first cursor's sections are found here; later cursors get theirs in swapCursor.
        findSections(cursor);
    }

    /**
     * @return the text of a section's header for the group value; the value itself here
     */
    public String formatGroup(String group) {
        return group;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // The sections must be there before the list hears of the change.
        findSections(newCursor);
        // The superclass notifies the list, so the sections must be set before it runs.
        return super.swapCursor(newCursor);
    }

    @Override
    public int getCount() {
        // A null cursor gives an empty list.
        return (getCursor() == null) ? 0 : positions.size();
    }

    @Override
    public Object getItem(int position) {
        int row = positions.get(position);
        // A row is fetched by its cursor position, not by its list position.
        return (row >= 0) ? super.getItem(row) : headerText(row);
    }

    @Override
    public long getItemId(int position) {
        int row = positions.get(position);
        // Header ids are -1 - n, for example -2 for section 1.
        return (row >= 0) ? super.getItemId(row) : row;
    }

    @Override
    public int getViewTypeCount() {
        // Keeping headers and rows as separate view types means getView only gets a recycled
        // header for a header, and a recycled row for a row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (positions.get(position) >= 0) ? TYPE_ROW : TYPE_HEADER;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return positions.get(position) >= 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int row = positions.get(position);
        if (row < 0) {
            View view = (convertView != null) ? convertView : inflater.inflate(headerLayoutId, parent, false);
            ((TextView) view.findViewById(R.id.list_header_title)).setText(headerText(row));
            return view;
        }

        Cursor cursor = getCursor();
        // This fails only if the cursor no longer has the row the sections were built from.
        if (!cursor.moveToPosition(row)) {
            throw new IllegalStateException("couldn't move cursor to position " + row);
        }
        View view = (convertView != null) ? convertView : newView(mContext, cursor, parent);
        bindView(view, mContext, cursor);
        return view;
    }

    private String headerText(int row) {
        String group = groups.get(-1 - row);
        String text = formatGroup(group);
        // If formatGroup returns null, the raw group value is shown instead.
        return (text != null) ? text : group;
    }

    private void findSections(Cursor cursor) {
        positions.clear();
        groups.clear();
        // A null or closed cursor leaves no sections, and getCount gives 0.
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        // Rewinds to before the first row, so moveToNext visits every row wherever the cursor was
        // left.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String group = cursor.getString(groupColumn);
            // Only runs of rows next to each other form a section: A, B, A gives three headers.
            // TextUtils.equals treats two nulls as equal, so rows with a null group next to each
            // other share one header.
            if (groups.isEmpty() || !TextUtils.equals(group, groups.get(groups.size() - 1))) {
                groups.add(group);
                positions.add(-groups.size());
            }
            positions.add(cursor.getPosition());
        }
    }
}
