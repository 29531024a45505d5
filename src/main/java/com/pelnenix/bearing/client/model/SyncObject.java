package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base of the models. An instance is one row of the table named by the class's
 * {@link DatabaseTable} annotation, kept in the app database when the class is annotated
 * {@code @DBContext(APP)} and otherwise in the selected event's database.
 * <p>
 * The values are held by column name. Every model table has the base columns pk (INTEGER
 * PRIMARY KEY), oid, created_at, updated_at, updated_by and last_sync. Booleans are kept as "1" or
 * "0", lists as JSON array text, and dates as "yyyy-MM-dd HH:mm:ss.SSS" in UTC (or in the
 * selected event's zone for the columns written with putEventTimeZone).
 */
public abstract class SyncObject implements Parcelable, IJSONSerializable {

    private static final String TAG = SyncObject.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MODEL;

    private static final String PK = "pk";
    private static final String OID = "oid";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";
    private static final String UPDATED_BY = "updated_by";
    private static final String LAST_SYNC = "last_sync";

    private static final String DB_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private static final SyncDateHelper DATE_HELPER = new SyncDateHelper();

    /**
     * The local-only columns that are never sent to the Hub.
     */
    private static final Set<String> JSON_FIELDS_TO_EXCLUDE_ON_SERIALIZE =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(PK, LAST_SYNC)));

    private ContentValues values;

    public SyncObject() {
        values = new ContentValues();
    }

    /**
     * Rebuilds an object written by {@link #writeToParcel(Parcel, int)}.
     */
    public SyncObject(Parcel in) {
        // Reads the ContentValues exactly as writeToParcel writes them, so the two must stay in
        // step.
        values = ContentValues.CREATOR.createFromParcel(in);
    }

    //*****************************************************************************
    // Finders
    //*****************************************************************************

    /**
     * Returns the row of the class's table with the given oid, or null if there is none (or the
     * oid is null).
     */
    public static <T extends SyncObject> T findFirstByOid(Class<T> cls, String oid) {
        // Returns at once rather than querying with a null placeholder.
        if (oid == null) {
            return null;
        }
        return findFirstByCriteria(cls, OID + " = ?", oid);
    }

    /**
     * Returns the first row matching the where clause, or null.
     *
     * @param where     SQL condition with ? placeholders, or null for any row
     * @param whereArgs the values for the placeholders
     */
    public static <T extends SyncObject> T findFirstByCriteria(Class<T> cls, String where, String... whereArgs) {
        // The "1" limit makes the database return at most one row.
        List<T> found = find(cls, where, whereArgs, null, "1");
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Returns every row matching the where clause (null for all rows), as a list the caller may
     * change.
     */
    public static <T extends SyncObject> List<T> findByCriteria(Class<T> cls, String where) {
        return find(cls, where, null, null, null);
    }

    /**
     * Returns every row matching the where clause, in the given order.
     */
    public static <T extends SyncObject> List<T> findByCriteria(Class<T> cls, String where, String orderBy) {
        return find(cls, where, null, orderBy, null);
    }

    /**
     * Returns every row matching the where clause with its placeholder values.
     */
    public static <T extends SyncObject> List<T> findByCriteria(Class<T> cls, String where, String[] whereArgs) {
        return find(cls, where, whereArgs, null, null);
    }

    /**
     * Returns every row matching the where clause with its placeholder values, in the given order.
     */
    public static <T extends SyncObject> List<T> findByCriteria(Class<T> cls, String where, String[] whereArgs, String orderBy) {
        return find(cls, where, whereArgs, orderBy, null);
    }

    /**
     * Returns every row of the class's table.
     */
    public static <T extends SyncObject> List<T> allObjectsOfClass(Class<T> cls) {
        return find(cls, null, null, null, null);
    }

    /**
     * Returns the number of rows in the class's table.
     */
    public static int getCount(Class<? extends SyncObject> cls) {
        return getCount(cls, null);
    }

    /**
     * Returns the number of rows matching the where clause. A table that cannot be read counts
     * as empty.
     */
    public static int getCount(Class<? extends SyncObject> cls, String where, String... whereArgs) {
        int count = 0;
        String table = EntityMetadata.tableNameForClass(cls);
        Cursor cursor = null;
        try {
            cursor = StorageManager.getInstance().getDatabaseQueryHelper().query(dbContextTypeFor(cls), false, table,
                    new String[]{"COUNT(*)"}, where, argsOrNull(whereArgs), null, null, null, null);
            // An empty cursor leaves the count at 0.
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (DatabaseException | android.database.SQLException | IllegalArgumentException e) {
            CCLogger.error(TAG, "getCount", String.format("Error counting rows of %s where %s. Error message = %s",
                    table, where, e.getLocalizedMessage()), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Deletes the rows of the given table matching the where clause, in the database of the
     * class.
     *
     * @return the number of rows deleted
     */
    public static int deleteByCriteria(Class<? extends SyncObject> cls, String tableName, String where, String[] whereArgs) {
        // A given table name changes only the table. The database is still the one chosen for cls.
        String table = tableName != null ? tableName : EntityMetadata.tableNameForClass(cls);
        return StorageManager.getInstance().getDatabaseQueryHelper().delete(dbContextTypeFor(cls), table, where, whereArgs);
    }

    /**
     * Returns the columns that are never sent to the Hub when an object is serialized.
     */
    public static Set<String> jsonFieldsToExcludeOnSerialize() {
        return JSON_FIELDS_TO_EXCLUDE_ON_SERIALIZE;
    }

    private static <T extends SyncObject> List<T> find(Class<T> cls, String where, String[] whereArgs, String orderBy, String limit) {
        List<T> found = new ArrayList<T>();
        String table = EntityMetadata.tableNameForClass(cls);
        Cursor cursor = null;
        try {
            cursor = StorageManager.getInstance().getDatabaseQueryHelper().query(dbContextTypeFor(cls), false, table,
                    null, where, argsOrNull(whereArgs), null, null, orderBy, limit);
            // The catch is outside the loop, so an error while reading stops it and the list keeps
            // the rows read before the error.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ContentValues row = new ContentValues();
                    DatabaseQueryHelper.cursorRowToContentValues(cursor, row);
                    // Needs a no-argument constructor on cls that can be called. Otherwise an
                    // IllegalStateException leaves this method, because the catch below does not
                    // take it.
                    T object = newInstance(cls);
                    object.initialize(row);
                    found.add(object);
                }
            }
        } catch (DatabaseException | android.database.SQLException | IllegalArgumentException e) {
            // A table missing from this database reads as empty; so does a null placeholder
            // value, which SQL would match with nothing.
            CCLogger.error(TAG, "find", String.format("Error reading %s where %s. Error message = %s",
                    table, where, e.getLocalizedMessage()), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (DEBUG) {
            CCLogger.log(TAG, "find", String.format("table = %s, where = %s, args = %s, orderBy = %s, found = %s",
                    table, where, Arrays.toString(whereArgs), orderBy, found.size()));
        }
        return found;
    }

    private static <T extends SyncObject> T newInstance(Class<T> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(cls.getName() + " needs a public no-argument constructor", e);
        }
    }

    private static String[] argsOrNull(String[] whereArgs) {
        // An empty array is passed on as null, the same as no placeholders.
        return whereArgs == null || whereArgs.length == 0 ? null : whereArgs;
    }

    /**
     * The database of a class: the DBContext annotation on it or a superclass, EVENT without one.
     */
    private static DBContextType dbContextTypeFor(Class<?> cls) {
        DBContext context = cls.getAnnotation(DBContext.class);
        // Without a DBContext annotation the class lives in the selected event's database.
        return context != null ? context.value() : DBContextType.EVENT;
    }

    //*****************************************************************************
    // Row
    //*****************************************************************************

    public String getOid() {
        return getAsString(OID);
    }

    public void setOid(String oid) {
        put(OID, oid);
    }

    /**
     * Returns the table this object is stored in, named by the class's DatabaseTable annotation.
     */
    public String getTableName() {
        return EntityMetadata.tableNameForClass(getClass());
    }

    /**
     * Replaces the held values with a copy of the given ones, for example a row read from a
     * cursor.
     */
    public void initialize(ContentValues contentValues) {
        // A copy, so later changes to the caller's values do not reach this object.
        values = contentValues != null ? new ContentValues(contentValues) : new ContentValues();
    }

    /**
     * Returns the held values by column name (not a copy).
     */
    public ContentValues getContentValues() {
        return values;
    }

    /**
     * Writes this object to its table, keeping the updated_at it holds (or stamping the current
     * time when it holds none).
     *
     * @return the row's pk, or -1 when there is no database to write to
     * @throws DatabaseException when the database refuses the write
     */
    public long save() {
        // An object that already holds updated_at, such as one read from its row, keeps it. Only
        // one without gets the current time.
        Date updatedAt = getUpdatedAt();
        return saveWithUpdatedAt(updatedAt != null ? updatedAt : new Date());
    }

    /**
     * Writes this object to its table with the given updated_at. The row is found by pk, or by
     * oid when no pk is held; when there is no such row (never saved, or deleted meanwhile) a new
     * row is inserted. Only the held values of declared columns are written, so other columns of
     * an existing row keep their values.
     *
     * @param updatedAt the updated_at to store; null keeps the held one
     * @return the row's pk, or -1 when there is no database to write to
     * @throws DatabaseException when the database refuses the write
     */
    public long saveWithUpdatedAt(Date updatedAt) {
        if (updatedAt != null) {
            setUpdatedAt(updatedAt);
        }
        return write(true);
    }

    /**
     * Writes the held values to this object's existing row; nothing is written when the row is
     * gone.
     *
     * @throws DatabaseException when the database refuses the write
     */
    public void update() {
        // -1 also comes from an object that holds neither pk nor oid.
        if (write(false) == -1) {
            CCLogger.warn(TAG, "update", String.format("no row to update in %s for %s", getTableName(), this));
        }
    }

    /**
     * Deletes this object's row, found by pk or else by oid. The held values are kept, so saving
     * the object again inserts it anew.
     *
     * @return the number of rows deleted
     * @throws DatabaseException when the database refuses the delete
     */
    public long delete() {
        // Without pk or oid there is no row to name, so nothing is deleted and the database is not
        // touched.
        String[] key = rowKey();
        if (key == null) {
            return 0;
        }
        int rows = StorageManager.getInstance().getDatabaseQueryHelper().delete(dbContextTypeFor(getClass()), getTableName(),
                key[0], new String[]{key[1]});
        if (DEBUG) {
            CCLogger.log(TAG, "delete", String.format("table = %s, %s %s, rows = %s", getTableName(), key[0], key[1], rows));
        }
        return rows;
    }

    private long write(boolean insertWhenMissing) {
        DBContextType contextType = dbContextTypeFor(getClass());
        String table = getTableName();
        DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();

        // The update is tried first, by pk when held and otherwise by oid.
        String[] key = rowKey();
        if (key != null) {
            int rows = queryHelper.update(contextType, table, columnValues(), key[0], new String[]{key[1]});
            if (rows > 0) {
                if (DEBUG) {
                    CCLogger.log(TAG, "write", String.format("updated %s where %s %s", table, key[0], key[1]));
                }
                // After an update by oid the pk is looked up and held. After an update by pk it is
                // already known.
                return (PK + " = ?").equals(key[0]) ? Long.parseLong(key[1]) : lookUpPk(contextType, table, key[1]);
            }
        }
        // update() stops here, so it never inserts.
        if (!insertWhenMissing) {
            return -1;
        }

        // created_at is stamped only on insert and only when none is held, so a value already held
        // is kept.
        if (values.get(CREATED_AT) == null) {
            setCreatedAt(new Date());
        }
        // CONFLICT_NONE adds no conflict handling, so a clash with an existing row fails the
        // insert rather than replacing that row.
        long pk = queryHelper.insertWithOnConflict(contextType, table, null, columnValues(), SQLiteDatabase.CONFLICT_NONE);
        // The new pk is held so the next write updates this row instead of inserting another.
        if (pk != -1) {
            values.put(PK, pk);
        }
        if (DEBUG) {
            CCLogger.log(TAG, "write", String.format("inserted into %s, pk = %s", table, pk));
        }
        return pk;
    }

    /**
     * Finds the pk of the row with the given oid and keeps it, so later writes hit that row.
     */
    private long lookUpPk(DBContextType contextType, String table, String oid) {
        long pk = -1;
        Cursor cursor = null;
        try {
            // Only the first row with the oid is used.
            cursor = StorageManager.getInstance().getDatabaseQueryHelper().query(contextType, false, table,
                    new String[]{PK}, OID + " = ?", new String[]{oid}, null, null, null, "1");
            if (cursor != null && cursor.moveToFirst()) {
                pk = cursor.getLong(0);
                values.put(PK, pk);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return pk;
    }

    /**
     * Returns {where clause, value} that picks this object's row, or null when it holds neither pk
     * nor oid.
     */
    private String[] rowKey() {
        String pk = getAsString(PK);
        // pk wins over oid, so an object keeps writing to the row it was read from even after its
        // oid changes.
        if (!TextUtils.isEmpty(pk)) {
            return new String[]{PK + " = ?", pk};
        }
        String oid = getOid();
        if (!TextUtils.isEmpty(oid)) {
            return new String[]{OID + " = ?", oid};
        }
        return null;
    }

    /**
     * The held values of the declared columns.
     */
    private ContentValues columnValues() {
        Set<String> columns = propertyNames();
        // Works on a copy with undeclared keys removed, so writes name only real columns and the
        // held values stay as they are. With values {oid, note} and only oid declared, only oid is
        // written.
        ContentValues row = new ContentValues(values);
        for (String key : values.keySet()) {
            if (!columns.contains(key)) {
                row.remove(key);
            }
        }
        return row;
    }

    /**
     * Returns true when the stored row with this object's oid differs from this object (see
     * {@link #sameAs(SyncObject)}), or when there is no such row.
     */
    public boolean hasChanged() {
        String oid = getOid();
        // An object without an oid always counts as changed.
        SyncObject stored = TextUtils.isEmpty(oid) ? null : findFirstByOid(getClass(), oid);
        return stored == null || !sameAs(stored);
    }

    /**
     * Returns true when every declared column that is not ignorable holds the same value in both
     * objects. Booleans are compared as booleans, dates as instants, an empty value equals a
     * missing one.
     */
    public boolean sameAs(SyncObject other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        LinkedHashMap<String, Class<?>> columns = propertyNamesAndTypes();
        for (String column : columns.keySet()) {
            // These are pk, updated_by and last_sync unless a subclass skips more.
            if (isIgnorableColumn(column)) {
                continue;
            }
            Class<?> type = columns.get(column);
            if (Boolean.class.equals(type)) {
                // getAsBoolean never returns null, so a missing value compares as false.
                if (!getAsBoolean(column).equals(other.getAsBoolean(column))) {
                    return false;
                }
            } else if (!sameValue(type, getAsString(column), other.getAsString(column))) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameValue(Class<?> type, String value, String otherValue) {
        String first = TextUtils.isEmpty(value) ? null : value;
        String second = TextUtils.isEmpty(otherValue) ? null : otherValue;
        if (TextUtils.equals(first, second)) {
            return true;
        }
        if (Date.class.equals(type) && first != null && second != null) {
            // The same instant may be written in another form, e.g. "...T10:00:00Z" from the Hub.
            Date firstDate = SyncDateHelper.getDate(first, UTC);
            Date secondDate = SyncDateHelper.getDate(second, UTC);
            // Text in no known form never matches a different text.
            return firstDate != null && firstDate.equals(secondDate);
        }
        return false;
    }

    /**
     * Returns true for the columns that {@link #sameAs(SyncObject)} skips: the local pk and the
     * local sync bookkeeping (updated_by, last_sync).
     */
    protected boolean isIgnorableColumn(String columnName) {
        return PK.equals(columnName) || UPDATED_BY.equals(columnName) || LAST_SYNC.equals(columnName);
    }

    //*****************************************************************************
    // Values
    //*****************************************************************************

    /**
     * Returns the held value of the column as stored, or null.
     */
    public Object get(String key) {
        return values.get(key);
    }

    /**
     * Holds a value for the column. Booleans become "1" or "0", collections JSON array text and
     * dates UTC date text; null clears the value.
     */
    public void put(String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof String) {
            values.put(key, (String) value);
        } else if (value instanceof Boolean) {
            values.put(key, ((Boolean) value) ? "1" : "0");
        } else if (value instanceof Integer) {
            // Numbers keep their type, so getAsInteger and getAsLong read them without parsing.
            values.put(key, (Integer) value);
        } else if (value instanceof Long) {
            values.put(key, (Long) value);
        } else if (value instanceof Double) {
            values.put(key, (Double) value);
        } else if (value instanceof Date) {
            putUTC(key, (Date) value);
        } else if (value instanceof Collection) {
            // Read back by getAsList, which returns every element as text.
            values.put(key, new JSONArray((Collection<?>) value).toString());
        } else {
            // Any other type is held as its toString text.
            values.put(key, value.toString());
        }
    }

    /**
     * Holds a date as UTC date text.
     */
    public void putUTC(String key, Date value) {
        putDate(key, value, UTC);
    }

    /**
     * Holds a date as date text in the selected event's time zone (UTC when none is selected).
     */
    public void putEventTimeZone(String key, Date value) {
        putDate(key, value, eventTimeZone());
    }

    private void putDate(String key, Date value, TimeZone zone) {
        if (value == null) {
            values.putNull(key);
        } else {
            // A new formatter is made per call because SimpleDateFormat is not safe to share
            // between threads. Locale.US keeps the digits ASCII.
            SimpleDateFormat format = new SimpleDateFormat(DB_DATE_PATTERN, Locale.US);
            format.setTimeZone(zone);
            values.put(key, format.format(value));
        }
    }

    public String getAsString(String key) {
        return values.getAsString(key);
    }

    /**
     * Returns the value as a URL: null when empty, and a scheme-relative value ("//host/...")
     * made https.
     */
    public String getAsUrl(String key) {
        String url = getAsString(key);
        // Text of only whitespace counts as empty.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(url.trim())) {
            return null;
        }
        url = url.trim();
        return url.startsWith("//") ? "https:" + url : url;
    }

    /**
     * Returns the value as a boolean: "1", "t" and "true" (any case) are true; a missing value is
     * false, never null.
     */
    public Boolean getAsBoolean(String key) {
        Object value = values.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any non-zero number is true: 2 gives true and 0 gives false.
            return ((Number) value).intValue() != 0;
        }
        if (value != null) {
            String text = value.toString().trim();
            // Blank text is false without being converted.
            return !text.isEmpty() && DatabaseQueryHelper.convertStringToBoolean(text);
        }
        return false;
    }

    /**
     * Returns the value as an Integer, or null when missing or not a whole number.
     */
    public Integer getAsInteger(String key) {
        Object value = values.get(key);
        if (value instanceof Number) {
            // A held number is truncated: 2.9 gives 2, while the text "2.9" fails to parse and
            // gives null. A held long of 3000000000 wraps to -1294967296.
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.valueOf(value.toString().trim());
            } catch (NumberFormatException e) {
                CCLogger.warn(TAG, "getAsInteger", String.format("%s = %s is not a number", key, value));
            }
        }
        return null;
    }

    /**
     * Returns the value as an int, 0 when missing.
     */
    public int getAsIntPrimitive(String key) {
        Integer value = getAsInteger(key);
        return value != null ? value : 0;
    }

    /**
     * Returns the value as a Long, or null when missing or not a whole number.
     */
    public Long getAsLong(String key) {
        Object value = values.get(key);
        if (value instanceof Number) {
            // A held Double is truncated here as well, so 2.9 gives 2.
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.valueOf(value.toString().trim());
            } catch (NumberFormatException e) {
                CCLogger.warn(TAG, "getAsLong", String.format("%s = %s is not a number", key, value));
            }
        }
        return null;
    }

    /**
     * Returns the JSON array text of the column as a list of strings; a missing value gives an
     * empty list.
     */
    public List<String> getAsList(String key) {
        List<String> list = new ArrayList<String>();
        String text = getAsString(key);
        if (!TextUtils.isEmpty(text)) {
            try {
                JSONArray array = new JSONArray(text);
                // Elements that are not strings come back as text, so [1,true] gives "1" and
                // "true".
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.optString(i));
                }
            } catch (JSONException e) {
                // Text that is not a JSON array yields an empty list, not null.
                CCLogger.warn(TAG, "getAsList", String.format("%s = %s is not a JSON array", key, text));
            }
        }
        return list;
    }

    /**
     * Returns the value read as a UTC date, or null.
     */
    public Date getAsUTCDate(String key) {
        return getDate(key, UTC);
    }

    /**
     * Returns the value read as a date in the selected event's time zone (UTC when none is
     * selected), or null.
     */
    public Date getAsEventDate(String key) {
        return getDate(key, eventTimeZone());
    }

    /**
     * Returns the value read as a date in the given time zone, or null.
     */
    public Date getDate(String key, TimeZone timeZone) {
        return SyncDateHelper.getDate(getAsString(key), timeZone);
    }

    /**
     * Returns the helper that formats the date-only columns.
     */
    public SyncDateHelper getDateHelper() {
        return DATE_HELPER;
    }

    private static TimeZone eventTimeZone() {
        // Read at each call, so the zone follows whichever event is selected at that moment.
        TimeZone zone = Event.getSelectedEventTimeZone();
        return zone != null ? zone : UTC;
    }

    /**
     * Returns "column=value" for each given column, joined by ", ".
     */
    public String getFormattedValues(String... columnNames) {
        StringBuilder builder = new StringBuilder();
        for (String column : columnNames) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            // A missing value is written as "null".
            builder.append(column).append('=').append(getAsString(column));
        }
        return builder.toString();
    }

    public Date getUpdatedAt() {
        return getAsUTCDate(UPDATED_AT);
    }

    public void setUpdatedAt(Date date) {
        putUTC(UPDATED_AT, date);
    }

    public Date getCreatedAt() {
        return getAsUTCDate(CREATED_AT);
    }

    public void setCreatedAt(Date date) {
        putUTC(CREATED_AT, date);
    }

    /**
     * Records who wrote the row last: "S" for the Hub's sync, "C" for this client.
     */
    public void setUpdatedBy(String updatedBy) {
        put(UPDATED_BY, updatedBy);
    }

    /**
     * Records when the row was last synced with the Hub.
     */
    public void setLastSync(Date lastSync) {
        putUTC(LAST_SYNC, lastSync);
    }

    //*****************************************************************************
    // Properties
    //*****************************************************************************

    /**
     * Returns the base columns with their value classes; subclasses add their own columns to it.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Insertion order is kept, so the base columns come first and subclass columns follow in
        // the order they are added.
        LinkedHashMap<String, Class<?>> toReturn = new LinkedHashMap<String, Class<?>>();
        toReturn.put(PK, Long.class);
        toReturn.put(OID, String.class);
        toReturn.put(CREATED_AT, Date.class);
        toReturn.put(UPDATED_AT, Date.class);
        toReturn.put(UPDATED_BY, String.class);
        toReturn.put(LAST_SYNC, Date.class);
        return toReturn;
    }

    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    /**
     * Returns the date columns kept in UTC; any other date column of a schedule model is kept in
     * the event's time zone.
     */
    public Set<String> propertyNamesForUTCDateColumns() {
        // A new set each call, so callers may change it without effect here.
        return new HashSet<String>(Arrays.asList(CREATED_AT, UPDATED_AT, LAST_SYNC));
    }

    //*****************************************************************************
    // Parcelable
    //*****************************************************************************

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the values go into the parcel, and the SyncObject(Parcel) constructor reads them
        // back.
        values.writeToParcel(dest, flags);
    }
}
