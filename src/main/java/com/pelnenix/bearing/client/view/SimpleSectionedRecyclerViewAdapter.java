package com.pelnenix.bearing.client.view;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.eventguide.list.PositionTracker;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleRecyclerAdapter;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list adapter and puts section headers between its rows. The rows of a cursor are
 * grouped in their order: a new section starts at each row whose header (from
 * {@link #generateSectionHeader(Cursor, String)}) differs from the row before. Subclasses make and
 * bind the header views; the data rows are made and bound by the wrapped adapter.
 */
public abstract class SimpleSectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = SimpleSectionedRecyclerViewAdapter.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_LIST;

    /**
     * {@link #getState()}: no sections are built yet.
     */
    private static final int STATE_NONE = 0;

    /**
     * {@link #getState()}: the sections of the last cursor (or of a restored state) are built.
     */
    private static final int STATE_BUILT = 1;

    /**
     * The view type of a section header; the wrapped adapter's types are passed through.
     */
    private static final int SECTION_TYPE = 0x5EC7104;

    protected RecyclerView.Adapter<RecyclerView.ViewHolder> baseAdapter;

    /**
     * Until sections are built, the list has no items.
     */
    private List<SectionParcelable.SectionHeader> headers = new ArrayList<SectionParcelable.SectionHeader>();
    private PositionTracker positions = new PositionTracker();
    private int state = STATE_NONE;

    /**
     * @param baseAdapter the adapter of the data rows
     * @param savedState  sections saved by {@link #onSaveInstanceState()} to start with, or null
     */
    public SimpleSectionedRecyclerViewAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> baseAdapter, SectionParcelable savedState) {
        this.baseAdapter = baseAdapter;
        // A change of the data rows (for example their toggles being enabled) redraws the list.
        baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }
        });
        if (savedState != null) {
            onRestoreInstanceState(savedState);
        }
    }

    /**
     * @return the header of the section the cursor's current row belongs to
     */
    public abstract SectionParcelable.SectionHeader generateSectionHeader(Cursor data, String dataColumn);

    public abstract RecyclerView.ViewHolder onCreateSectionViewHolder(ViewGroup viewGroup, int typeView);

    /**
     * @param location the list position of the header
     */
    public abstract void onBindSectionViewHolder(RecyclerView.ViewHolder sectionViewHolder, int location);

    /**
     * Builds the sections of the cursor's rows and shows them; a schedule adapter being wrapped
     * is given the cursor too.
     *
     * @param cursor     the rows, in the order they are shown
     * @param dataColumn the column the headers are made from
     */
    public void initWithCursor(Cursor cursor, String dataColumn) {
        List<SectionParcelable.SectionHeader> newHeaders = new ArrayList<SectionParcelable.SectionHeader>();
        PositionTracker newPositions = new PositionTracker();
        // A null, closed or empty cursor gives no sections and no rows, but the state still
        // becomes built.
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            SectionParcelable.SectionHeader current = null;
            do {
                SectionParcelable.SectionHeader header = generateSectionHeader(cursor, dataColumn);
                // A row with a null header joins the current section; rows with a null header
                // before any header show with no header above them. A header equal to one seen
                // earlier, but not the one just before, starts a new section again.
                if (header != null && (current == null || !TextUtils.equals(current.title, header.title)
                        || !TextUtils.equals(current.key, header.key))) {
                    // The header's index is recorded before the header is added, so it matches its
                    // place in headers. For headers A, A, B the list becomes header 0, data 0,
                    // data 1, header 1, data 2: five items.
                    newPositions.addHeader(newHeaders.size());
                    newHeaders.add(header);
                    current = header;
                }
                // The cursor row index is used directly as the wrapped adapter's position.
                newPositions.addData(cursor.getPosition());
            } while (cursor.moveToNext());
        }
        if (DEBUG) CCLogger.log(TAG, "initWithCursor", newHeaders.size() + " sections, " + newPositions.getDataCount() + " rows");
        headers = newHeaders;
        positions = newPositions;
        state = STATE_BUILT;
        // The schedule adapter gets the cursor only after the new positions are in place, then one
        // full redraw follows.
        if (baseAdapter instanceof ScheduleRecyclerAdapter) {
            ((ScheduleRecyclerAdapter) baseAdapter).setCursor(cursor);
        }
        notifyDataSetChanged();
    }

    /**
     * Sections are built at once in {@link #initWithCursor(Cursor, String)}, so no work is left
     * to stop; the sections built stay.
     */
    public void cancel() {
    }

    /**
     * @return 0 while no sections are built, 1 once they are (from a cursor or a restored state)
     */
    public int getState() {
        return state;
    }

    /**
     * @return the sections, to be given back to {@link #onRestoreInstanceState(SectionParcelable)}
     */
    public SectionParcelable onSaveInstanceState() {
        // Headers are copied, but the tracker is shared. This class never changes a built tracker
        // in place; it only replaces it.
        return new SectionParcelable(new ArrayList<SectionParcelable.SectionHeader>(headers), positions);
    }

    /**
     * Shows the saved sections again; the wrapped adapter must hold the rows they were built from.
     */
    public void onRestoreInstanceState(SectionParcelable savedState) {
        if (savedState == null) {
            return;
        }
        headers = new ArrayList<SectionParcelable.SectionHeader>(savedState.headers);
        // A saved state without positions restores its headers but shows no items.
        positions = savedState.positions != null ? savedState.positions : new PositionTracker();
        state = STATE_BUILT;
        notifyDataSetChanged();
    }

    /**
     * @return the header shown at the list position, or null when a data row is there
     */
    public SectionParcelable.SectionHeader sectionHeaderForPosition(int position) {
        int headerIndex = positions.getHeaderPositionAt(position);
        // An index outside the header list gives null rather than throwing.
        return headerIndex >= 0 && headerIndex < headers.size() ? headers.get(headerIndex) : null;
    }

    /**
     * @return the list position of the data row with the given index in the wrapped adapter, or -1
     */
    public int getPositionOfDataIndex(int dataIndex) {
        return positions.indexOf(dataIndex, 0);
    }

    @Override
    public int getItemCount() {
        return positions.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (positions.isHeader(position)) {
            return SECTION_TYPE;
        }
        // The wrapped adapter's view types pass through unchanged. One equal to SECTION_TYPE would
        // be created as a header.
        return baseAdapter.getItemViewType(positions.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            return onCreateSectionViewHolder(parent, viewType);
        }
        return baseAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (positions.isHeader(position)) {
            // This gets the list position, not the header index; sectionHeaderForPosition turns
            // one into the other.
            onBindSectionViewHolder(holder, position);
        } else {
            int dataIndex = positions.get(position);
            // Rows restored from a saved state may outnumber a shorter cursor given since.
            if (dataIndex >= 0 && dataIndex < baseAdapter.getItemCount()) {
                baseAdapter.onBindViewHolder(holder, dataIndex);
            }
        }
    }

    /**
     * The view of a section header: its title text (layout list_header_nue).
     */
    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public SectionViewHolder(View itemView) {
            super(itemView);
            // The header layout must hold a TextView with this id, or title is null.
            title = (TextView) itemView.findViewById(R.id.list_header_title);
        }
    }
}
