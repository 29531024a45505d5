/*
 * Builds a ScheduleFilter from the saved state when the screen is recreated, or else from the
 * intent extra, and copies the spinner and checkbox choices back into it before saving state and
 * before returning. A cursor loader reads the active event's filter groups, sorted by name
 * ignoring case. Its rows are shown after a single "All tracks" row whose oid is null, so choosing
 * that row clears the track part through setTrackFilter. When the tracks arrive, the spinner moves
 * to the row whose oid matches the filter's track.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

/**
 * Lets the user pick what the schedule is filtered on: one of the event's tracks (or all of them)
 * and whether only bookmarked sessions show. Started with the extra filterQueryString (the filter
 * now); Apply finishes with RESULT_OK and the new filterQueryString. Parts of the filter this
 * screen does not offer are kept.
 */
public class ScheduleFilterActivity extends BaseToolbarActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * One key serves the starting intent extra, the result extra and the saved instance state.
     */
    static final String FILTER_QUERY_STRING = "filterQueryString";

    private static final int TRACKS_LOADER = 0;
    private static final String OID = "oid";
    private static final String NAME = "name";

    private ScheduleFilter filter;
    private Spinner trackSpinner;
    private CheckBox bookmarkedCheckBox;
    private SimpleCursorAdapter trackAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(com.pelnenix.bearing.R.string.schedule_schedule_filter_button);
        showUpButton();

        // Saved state comes first, so choices made before a recreation survive;
        // onSaveInstanceState wrote them there through takeChoices.
        String queryString = savedInstanceState != null
                ? savedInstanceState.getString(FILTER_QUERY_STRING)
                : getIntent().getStringExtra(FILTER_QUERY_STRING);
        filter = new ScheduleFilter(queryString);

        trackSpinner = (Spinner) findViewById(R.id.schedule_filter_track);
        // Starts with no cursor, because onLoadFinished supplies the rows; the name column fills
        // text1.
        trackAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, null,
                new String[] {NAME}, new int[] {android.R.id.text1}, 0);
        trackAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        trackSpinner.setAdapter(trackAdapter);

        bookmarkedCheckBox = (CheckBox) findViewById(R.id.schedule_filter_bookmarked);
        // The other part can only be null or "Bookmarked", so any non-null value means checked.
        bookmarkedCheckBox.setChecked(filter.getOtherFilter() != null);

        findViewById(R.id.schedule_filter_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply();
            }
        });

        getSupportLoaderManager().initLoader(TRACKS_LOADER, null, this);
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.activity_schedule_filter;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the screen's current choices into the filter first; otherwise the saved url would
        // hold the filter as it was on entry.
        takeChoices();
        outState.putString(FILTER_QUERY_STRING, filter.getFilterQueryString());
    }

    /**
     * Puts the choices on the screen into the filter and returns it.
     */
    private void apply() {
        takeChoices();
        // The returned url also keeps the day, content and member parts and any other parameters,
        // because ScheduleFilter carries them through.
        setResult(Activity.RESULT_OK, new Intent().putExtra(FILTER_QUERY_STRING, filter.getFilterQueryString()));
        finish();
    }

    private void takeChoices() {
        Cursor track = (Cursor) trackSpinner.getSelectedItem();
        // Before the tracks are loaded the track of the filter stays.
        if (track != null) {
            // The selected item is the adapter's cursor positioned on that row; the "All tracks"
            // row gives a null oid, which drops the track part.
            filter.setTrackFilter(track.getString(track.getColumnIndex(OID)));
        }
        filter.setBookmarkedFilter(bookmarkedCheckBox.isChecked());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Event event = ActiveEventHelper.getActiveEvent(this);
        // The rowid is aliased as _id, since the cursor adapter needs that column.
        return new CursorLoader(this,
                EventContentProvider.buildListUri(event, EventContentProvider.GROUP_MAIN_TABLE_NAME).build(),
                new String[] {"rowid AS _id", OID, NAME}, null, null, NAME + " COLLATE NOCASE");
    }

    /**
     * Shows "All tracks" and then the event's tracks, the filter's track chosen.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor tracks) {
        MatrixCursor allTracks = new MatrixCursor(new String[] {"_id", OID, NAME});
        allTracks.addRow(new Object[] {-1, null, getString(com.pelnenix.bearing.R.string.schedule_filter_all_tracks)});
        // With no tracks cursor, only the "All tracks" row is offered.
        Cursor choices = tracks == null ? allTracks : new MergeCursor(new Cursor[] {allTracks, tracks});
        trackAdapter.swapCursor(choices);

        int selected = 0;
        // With no track filter the loop never runs and row 0 is chosen. For example, filter tr1
        // with rows [All, tr0, tr1] gives 2. A track that is not listed also leaves row 0.
        for (int i = 0; filter.getTrackFilter() != null && i < choices.getCount(); i++) {
            choices.moveToPosition(i);
            if (filter.getTrackFilter().equals(choices.getString(choices.getColumnIndex(OID)))) {
                selected = i;
            }
        }
        trackSpinner.setSelection(selected);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Takes the merged cursor out of the adapter when the loader's data goes away.
        trackAdapter.swapCursor(null);
    }
}
