package com.pelnenix.bearing.client.util.db;

import android.database.Cursor;
import android.util.Base64;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rows of a query as a JSON array: one object per row, keyed by column name. Integers and
 * reals stay numbers, NULL becomes JSONObject.NULL and blobs become Base64 text.
 */
public class QueryJSONArray extends org.json.JSONArray {

    private static final String TAG = QueryJSONArray.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SQL;

    /**
     * Runs the query on the database of the given kind. With no database, or a failed query, the
     * array is empty.
     */
    public QueryJSONArray(String query, DBContextType contextType) {
        // No selection arguments are bound, so any values must already be written into the query
        // text.
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(query, null, contextType);
        if (cursor == null) {
            return;
        }
        try {
            String[] columns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < columns.length; i++) {
                    row.put(columns[i], valueAt(cursor, i));
                }
                put(row);
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "QueryJSONArray", "failed to build a row of query " + query, e);
        } finally {
            // Closed on every path, including a JSON failure part-way through.
            cursor.close();
        }
        if (DEBUG) {
            CCLogger.log(TAG, "QueryJSONArray", String.format("%s rows for %s", length(), query));
        }
    }

    private static Object valueAt(Cursor cursor, int column) {
        switch (cursor.getType(column)) {
            case Cursor.FIELD_TYPE_NULL:
                return JSONObject.NULL;
            case Cursor.FIELD_TYPE_INTEGER:
                // Every SQLite integer becomes a long, so 64-bit values keep their full range.
                return cursor.getLong(column);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(column);
            case Cursor.FIELD_TYPE_BLOB:
                // NO_WRAP keeps the text on one line, with no line breaks inside the JSON string.
                // For example, the bytes 01 02 03 become "AQID".
                return Base64.encodeToString(cursor.getBlob(column), Base64.NO_WRAP);
            default:
                // Text columns, and any other type, are read as strings.
                return cursor.getString(column);
        }
    }
}
