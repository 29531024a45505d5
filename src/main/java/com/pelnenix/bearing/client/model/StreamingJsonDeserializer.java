package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.SQLException;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncException;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Writes a down-sync change page into one table of the selected event's database. The page is a
 * JSON array of wrapped rows, e.g. [{"activity": {"oid": "ac1", "name": ..}}], read as a stream:
 * each row replaces the values of the stored row with its oid, or is added when there is none.
 */
public class StreamingJsonDeserializer {

    private static final String TAG = StreamingJsonDeserializer.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    private static final String OID = "oid";
    private static final String PK = "pk";

    private final String tableName;

    /**
     * @param tableName the table of the event's database the rows go to
     */
    public StreamingJsonDeserializer(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Saves the rows of the page, all or none. Of each row only the fields the table has a column
     * for are written, never the Hub's pk; booleans are stored as "1" or "0", lists and objects as
     * JSON text. A row without an oid is skipped.
     *
     * @throws SyncException when the page is not an array of wrapped rows, or the event's database
     *         has no such table
     * @throws DatabaseException when the database refuses a write
     */
    public void deserializeAndSaveObjects(final String json) throws SyncException, DatabaseException {
        DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
        if (TextUtils.isEmpty(tableName) || !queryHelper.isTableExists(tableName, DBContextType.EVENT)) {
            throw new SyncException(String.format("the event's database has no table %s", tableName));
        }
        // The columns are read once for each page, outside the transaction.
        final Set<String> columns = columnsOf(queryHelper);
        // One-element arrays let the anonymous transaction pass results out, since it can only
        // capture final locals.
        final Exception[] failure = new Exception[1];
        final int[] saved = new int[1];

        // Returning true commits the page. Returning false or throwing keeps none of its writes.
        boolean committed = queryHelper.executeInTransaction(DBContextType.EVENT, new DBTransaction() {
            @Override
            public boolean runWithDb(SQLiteDatabaseHolder db) {
                // A null page is read as empty text. That text fails beginArray and is reported as
                // a SyncException.
                JsonReader reader = new JsonReader(new StringReader(json == null ? "" : json));
                try {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        ContentValues row = readRow(reader, columns);
                        if (row == null) {
                            continue;
                        }
                        String oid = row.getAsString(OID);
                        // Updating first keeps the stored row's pk. Columns missing from the JSON
                        // keep their stored values, because update writes only the given ones.
                        if (db.update(tableName, row, OID + " = ?", new String[]{oid}) == 0) {
                            // insertOrThrow raises SQLException on a refused row. That ends the
                            // whole page through the handler below.
                            db.insertOrThrow(tableName, null, row);
                        }
                        // Skipped rows are not counted; the count is used only for the log.
                        saved[0]++;
                    }
                    reader.endArray();
                    return true;
                } catch (IOException | IllegalStateException | JSONException e) {
                    // Not the expected JSON: nothing of the page is kept.
                    failure[0] = e;
                    return false;
                } catch (SQLException e) {
                    // A write error is rethrown as a DatabaseException rather than reported as bad
                    // JSON.
                    throw new DatabaseException(e.getLocalizedMessage(), e);
                }
            }
        });

        // This is checked before committed, so a parse error is reported with its own cause.
        if (failure[0] != null) {
            throw new SyncException(failure[0]);
        }
        if (!committed) {
            throw new SyncException("no event database to save the rows of " + tableName + " to");
        }
        if (DEBUG) {
            CCLogger.log(TAG, "deserializeAndSaveObjects", String.format("saved %s rows into %s", saved[0], tableName));
        }
    }

    /**
     * The column names of the table (its name was checked to be a table of the event's database).
     */
    private Set<String> columnsOf(DatabaseQueryHelper queryHelper) {
        Set<String> columns = new HashSet<String>();
        List<ContentValues> rows = queryHelper.resultsForQuery("PRAGMA table_info(\"" + tableName.replace("\"", "\"\"") + "\")", DBContextType.EVENT);
        for (ContentValues row : rows) {
            columns.add(row.getAsString("name"));
        }
        return columns;
    }

    /**
     * Reads one wrapped row, {"<name>": {fields}}, keeping the fields that are columns of the
     * table; returns null for a row without an oid.
     */
    private ContentValues readRow(JsonReader reader, Set<String> columns) throws IOException, JSONException {
        ContentValues row = null;
        reader.beginObject();
        while (reader.hasNext()) {
            reader.nextName();
            // Only the first object-valued member becomes the row. Others are skipped, e.g. in
            // {"activity": {...}, "meta": 1} the "meta" member is ignored.
            if (row == null && reader.peek() == JsonToken.BEGIN_OBJECT) {
                row = readFields(reader, columns);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // This covers {"activity": {"name": "x"}}, a wrapper with no object such as {"activity":
        // 5}, and an empty oid.
        if (row == null || TextUtils.isEmpty(row.getAsString(OID))) {
            CCLogger.warn(TAG, "readRow", String.format("a row for %s without an oid is skipped: %s", tableName, row));
            return null;
        }
        return row;
    }

    private ContentValues readFields(JsonReader reader, Set<String> columns) throws IOException, JSONException {
        ContentValues row = new ContentValues();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // The Hub's pk is never written, so local row ids stay as they are. Fields the table
            // has no column for are skipped, so the insert does not fail on them.
            if (PK.equals(name) || !columns.contains(name)) {
                reader.skipValue();
                continue;
            }
            switch (reader.peek()) {
                case NULL:
                    reader.nextNull();
                    row.putNull(name);
                    break;
                case BOOLEAN:
                    row.put(name, reader.nextBoolean() ? "1" : "0");
                    break;
                case BEGIN_ARRAY:
                case BEGIN_OBJECT:
                    // A nested value is stored as its JSON text, e.g. ["edit","delete"].
                    row.put(name, readValue(reader).toString());
                    break;
                default:
                    // Strings, and numbers as their text: the column's type decides how it is kept.
                    row.put(name, reader.nextString());
                    break;
            }
        }
        reader.endObject();
        return row;
    }

    /**
     * Reads any JSON value as org.json holds it.
     */
    private static Object readValue(JsonReader reader) throws IOException, JSONException {
        // This recurses once for each level of nesting.
        switch (reader.peek()) {
            case BEGIN_ARRAY:
                JSONArray array = new JSONArray();
                reader.beginArray();
                while (reader.hasNext()) {
                    array.put(readValue(reader));
                }
                reader.endArray();
                return array;
            case BEGIN_OBJECT:
                JSONObject object = new JSONObject();
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    object.put(name, readValue(reader));
                }
                reader.endObject();
                return object;
            case NULL:
                reader.nextNull();
                return JSONObject.NULL;
            case BOOLEAN:
                return reader.nextBoolean();
            case NUMBER:
                // The number's text is parsed again, so "3" becomes an Integer and "2.5" a Double.
                return new JSONTokener(reader.nextString()).nextValue();
            default:
                // Only STRING is left here, because names are read by the callers.
                return reader.nextString();
        }
    }
}
