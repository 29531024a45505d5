package com.pelnenix.bearing.client.eventguide.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.List;

/**
 * Searches the guide for a query and hands the result to its {@link FTSCallback}. The result is a
 * cursor with the columns _id, table_name, oid and title: the rows of the event's searchable
 * tables (sessions, people, organizations, locations, in that order) whose title holds the
 * query, each table's rows by title. Rows the user's groups may not see are left out. The handler
 * keeps its query across a saved state.
 */
public class FullTextSearchLoaderHandler implements LoaderManager.LoaderCallbacks<Cursor>, Parcelable {

    private static final String TAG = FullTextSearchLoaderHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG;

    /**
     * The result's columns.
     */
    public static final String[] COLUMNS = new String[]{"_id", "table_name", "oid", "title"};

    /**
     * The searchable tables and the expression of each one's title.
     */
    private static final String[][] SEARCHABLE_TABLES = new String[][]{
            {"activities", "name"},
            {"people", "COALESCE(NULLIF(display_name, ''), TRIM(IFNULL(first_name, '') || ' ' || IFNULL(last_name, '')))"},
            {"organizations", "organization_name"},
            {"locations", "name"},
    };

    private String query;
    private Context context;
    private FTSCallback callback;

    /**
     * @param callback told the results
     */
    public FullTextSearchLoaderHandler(FTSCallback callback) {
        this.callback = callback;
    }

    /**
     * Only the query is read back. The context and callback are null until set again, so
     * setContext must come before a loader is made, and results are dropped while the callback is
     * null.
     */
    protected FullTextSearchLoaderHandler(Parcel in) {
        query = in.readString();
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Sets the context the search loader is made with.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setCallback(FTSCallback callback) {
        this.callback = callback;
    }

    /**
     * @return the url of the detail of the result row the cursor is on
     */
    public static String navigationUrlForCursor(Cursor cursor) {
        // Reads columns 1 and 2 by index, so this depends on COLUMNS keeping table_name and oid in
        // those places.
        return Uri.parse("nx://detail").buildUpon()
                .appendQueryParameter("tableName", cursor.getString(1))
                .appendQueryParameter("oid", cursor.getString(2))
                .build().toString();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new SearchLoader(context, query);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (callback != null) {
            callback.onLoaderResult(data, loader.getId());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (callback != null) {
            callback.onLoaderReset();
        }
    }

    /**
     * Searches the selected event's database.
     *
     * @return the matches, an empty cursor when there is no query
     */
    private static Cursor search(String query) {
        MatrixCursor result = new MatrixCursor(COLUMNS);
        // A query of only spaces counts as no query.
        if (TextUtils.isEmpty(query) || TextUtils.isEmpty(query.trim())) {
            return result;
        }

        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        // The query goes in as a bound argument. Only the fixed table names and title expressions
        // from SEARCHABLE_TABLES are joined into the SQL.
        String[] args = new String[]{DatabaseQueryHelper.getBoundedLikeValue(query.trim())};
        // _id counts across all tables and starts at 1, so it is unique in the cursor. Rows left
        // out take no number.
        long id = 1;
        for (String[] table : SEARCHABLE_TABLES) {
            // A table missing from the event's database adds no rows.
            if (!helper.isTableExists(table[0], DBContextType.EVENT)) {
                continue;
            }
            String sql = "SELECT oid, " + table[1] + " AS title FROM " + table[0]
                    + " WHERE " + table[1] + DatabaseQueryHelper.getBoundedLikeStatement()
                    + " ORDER BY title COLLATE NOCASE";
            List<ContentValues> rows = helper.resultsForQuery(sql, args, DBContextType.EVENT);
            for (ContentValues row : rows) {
                String oid = row.getAsString("oid");
                // Group filtering happens after the query, row by row.
                if (GroupRestriction.isUserAllowedToViewEntity(table[0], oid)) {
                    result.addRow(new Object[]{id++, table[0], oid, row.getAsString("title")});
                }
            }
        }
        if (DEBUG) {
            CCLogger.log(TAG, "search", "'" + query + "': " + result.getCount() + " results");
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(query);
    }

    public static final Creator<FullTextSearchLoaderHandler> CREATOR = new Creator<FullTextSearchLoaderHandler>() {
        @Override
        public FullTextSearchLoaderHandler createFromParcel(Parcel in) {
            return new FullTextSearchLoaderHandler(in);
        }

        @Override
        public FullTextSearchLoaderHandler[] newArray(int size) {
            return new FullTextSearchLoaderHandler[size];
        }
    };

    /**
     * Runs a search in the background; the cursor it delivered before is closed once the next
     * one is delivered, or when the loader is reset.
     */
    private static class SearchLoader extends AsyncTaskLoader<Cursor> {

        private final String query;
        private Cursor cursor;

        SearchLoader(Context context, String query) {
            super(context);
            this.query = query;
        }

        @Override
        public Cursor loadInBackground() {
            return search(query);
        }

        @Override
        public void deliverResult(Cursor data) {
            // After a reset nobody takes the cursor, so it is closed here.
            if (isReset()) {
                if (data != null) {
                    data.close();
                }
                return;
            }
            Cursor old = cursor;
            cursor = data;
            // While stopped the cursor is only kept; onStartLoading delivers it later.
            if (isStarted()) {
                super.deliverResult(data);
            }
            // The old cursor is closed only after the new one is handed over, so the receiver
            // never holds a closed cursor. A cursor delivered again by onStartLoading is the same
            // object and stays open.
            if (old != null && old != data && !old.isClosed()) {
                old.close();
            }
        }

        @Override
        protected void onStartLoading() {
            if (cursor != null) {
                deliverResult(cursor);
            }
            // Reloads when the content changed while stopped, or when there is no result yet.
            if (takeContentChanged() || cursor == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        public void onCanceled(Cursor data) {
            // A canceled load's cursor is never delivered, so it is closed here.
            if (data != null && !data.isClosed()) {
                data.close();
            }
        }

        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cursor = null;
        }
    }
}
