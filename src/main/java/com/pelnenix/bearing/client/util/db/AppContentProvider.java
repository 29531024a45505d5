package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Reads the app database's events table for loaders: content://&lt;authority&gt;/events. A
 * cursor is told of changes posted to that uri, or to an event's uri below it
 * (content://&lt;authority&gt;/events/&lt;oid&gt;), e.g. when an event is downloaded or removed.
 * Writes go through the models, not through this provider.
 */
public class AppContentProvider extends ContentProvider {

    private static final String TAG = AppContentProvider.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PROVIDER;

    /**
     * Must match the provider's authority in the manifest.
     */
    public static final String AUTHORITY = "com.pelnenix.appSr1E4rJug1.app.provider";

    private static final String EVENTS_TABLE = "events";
    private static final int EVENTS_LIST = 1;
    /**
     * Built once for the class, and only the exact events path is registered.
     */
    private static final UriMatcher uriMatcher;

    static {
        // Uris that match nothing give NO_MATCH, which is never EVENTS_LIST.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // An event's uri (/events/<oid>) does not match here. It serves only for change notices; a
        // query on it returns null.
        uriMatcher.addURI(AUTHORITY, EVENTS_TABLE, EVENTS_LIST); // /events
    }

    /**
     * @return the uri of all events in the app database
     */
    public static Uri getEventsUri() {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendPath(EVENTS_TABLE)
                .build();
    }

    /**
     * @return the uri of one event, below the events uri, so a change to it also reaches the
     *         observers of all events
     */
    public static Uri getEventUri(Event event) {
        // The oid becomes one path segment; the event must not be null.
        return getEventsUri().buildUpon().appendPath(event.getOid()).build();
    }

    /**
     * No storage is opened here; each query goes through StorageManager when it runs.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Queries the events table with the given columns, selection and order. Other uris give null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result = null;
        if (uriMatcher.match(uri) == EVENTS_LIST) {
            // No grouping and no having.
            result = StorageManager.getInstance().getDatabaseQueryHelper()
                    .query(DBContextType.APP, EVENTS_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
            if (result != null) {
                // getContext can be null before the provider is attached; the cursor is then
                // returned without change notices.
                Context context = getContext();
                if (context != null) {
                    // The cursor watches this uri together with its descendants, which is what
                    // lets a change posted to one event's uri reach it.
                    result.setNotificationUri(context.getContentResolver(), uri);
                }
            }
            if (DEBUG) {
                CCLogger.log(TAG, "query", String.format("uri = %s, selection = %s, rows = %s", uri, selection,
                        result != null ? result.getCount() : "NULL"));
            }
        } else {
            CCLogger.warn(TAG, "query", "unknown uri " + uri);
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        // For example vnd.android.cursor.dir/com.pelnenix.appSr1E4rJug1.app.provider.events; an
        // event's uri has no type.
        return uriMatcher.match(uri) == EVENTS_LIST ?
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + AUTHORITY + "." + EVENTS_TABLE : null;
    }

    /**
     * Writes are not supported through this provider: insert returns null, delete and update
     * report zero rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
