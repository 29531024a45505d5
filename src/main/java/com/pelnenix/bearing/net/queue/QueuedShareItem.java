package com.pelnenix.bearing.net.queue;

import android.content.ContentValues;

import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A change of one of the user's records that still has to reach the Hub: the request (method and
 * URL) and a copy of the record as it was when the change was made. Kept in the UpsyncCache until
 * UpSyncHelper sends it.
 */
public class QueuedShareItem {

    private static final String TAG = QueuedShareItem.class.getSimpleName();

    /**
     * The HTTP method of the queued request.
     */
    public enum Method {
        /**
         * Stored by name(): renaming a constant makes fromJSON throw for entries already stored.
         */
        PUT, POST, DELETE
    }

    /**
     * The keys of the stored JSON. Changing one makes stored entries read back with that field
     * null.
     */
    private static final String KEY_URL = "url";
    private static final String KEY_METHOD = "method";
    private static final String KEY_TABLE_NAME = "table_name";
    private static final String KEY_OID = "oid";
    private static final String KEY_UPDATE_DATE = "update_date";
    private static final String KEY_ITEM_CLASS = "item_class";
    private static final String KEY_ITEM_VALUES = "item_values";

    private final String url;
    private final Method method;
    private final SyncObject item;
    private final String tableName;
    private final String oid;
    private Date updateDate;

    /**
     * Queues a request for the item; the entry is dated now.
     *
     * @param url    the Hub URL the request goes to
     * @param method the HTTP method
     * @param item   the record sent (its syncable JSON is the body of a PUT or POST)
     */
    public QueuedShareItem(String url, Method method, SyncObject item) {
        // Table name and oid are taken now, so they survive when the record cannot be rebuilt
        // later. A null item gives null for both.
        this(url, method, item, item != null ? item.getTableName() : null, item != null ? item.getOid() : null, new Date());
    }

    private QueuedShareItem(String url, Method method, SyncObject item, String tableName, String oid, Date updateDate) {
        this.url = url;
        this.method = method;
        this.item = item;
        this.tableName = tableName;
        this.oid = oid;
        this.updateDate = updateDate;
    }

    public String getUrl() {
        return url;
    }

    public Method getMethod() {
        return method;
    }

    /**
     * @return the copy of the record taken when the change was queued, or null when it could not
     * be rebuilt
     */
    public SyncObject getItem() {
        return item;
    }

    /**
     * @return the table of the record, e.g. "bookmarks" or "feed_items"
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * @return the oid the record had when the change was queued
     */
    public String getOid() {
        return oid;
    }

    /**
     * @return when the entry was queued, or last marked changed; the queue is kept in this order
     */
    public Date getUpdateDate() {
        return updateDate;
    }

    /**
     * Marks the entry as changed now, so when queued again it goes behind every entry queued
     * before this moment.
     */
    public void setUpdateDateToCurrentDate() {
        updateDate = new Date();
    }

    /**
     * @return the entry as JSON, as the UpsyncCache stores it
     * @throws JSONException when a value of the record cannot be written as JSON
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_URL, url);
        // A null method leaves the key out, because JSONObject.put with a null value removes it;
        // fromJSON then throws.
        json.put(KEY_METHOD, method != null ? method.name() : null);
        json.put(KEY_TABLE_NAME, tableName);
        json.put(KEY_OID, oid);
        // Stored as epoch milliseconds; a null date leaves the key out, and fromJSON then dates
        // the entry at load time.
        json.put(KEY_UPDATE_DATE, updateDate != null ? updateDate.getTime() : null);
        if (item != null) {
            JSONObject values = new JSONObject();
            for (Map.Entry<String, Object> value : item.getContentValues().valueSet()) {
                // JSONObject.NULL keeps the key. A Java null would drop it, and the column would
                // not be cleared on rebuild.
                values.put(value.getKey(), value.getValue() != null ? value.getValue() : JSONObject.NULL);
            }
            // The class is rebuilt by this name through reflection. After moving or renaming the
            // class, old entries come back without an item.
            json.put(KEY_ITEM_CLASS, item.getClass().getName());
            json.put(KEY_ITEM_VALUES, values);
        }
        return json;
    }

    /**
     * Rebuilds an entry written by {@link #toJSON()}. When the record cannot be rebuilt the entry
     * keeps its request, table name and oid, and {@link #getItem()} is null.
     *
     * @throws JSONException when the JSON holds no valid method
     */
    public static QueuedShareItem fromJSON(JSONObject json) throws JSONException {
        Method method;
        try {
            // A missing method makes getString throw a JSONException; an unknown name becomes one
            // too.
            method = Method.valueOf(json.getString(KEY_METHOD));
        } catch (IllegalArgumentException e) {
            throw new JSONException("unknown method " + json.opt(KEY_METHOD));
        }
        // A missing or null date counts as now, so the entry goes behind every older one.
        Date updateDate = json.has(KEY_UPDATE_DATE) && !json.isNull(KEY_UPDATE_DATE) ? new Date(json.getLong(KEY_UPDATE_DATE)) : new Date();
        return new QueuedShareItem(optString(json, KEY_URL), method, itemFromJSON(json),
                optString(json, KEY_TABLE_NAME), optString(json, KEY_OID), updateDate);
    }

    private static SyncObject itemFromJSON(JSONObject json) {
        String className = optString(json, KEY_ITEM_CLASS);
        JSONObject values = json.optJSONObject(KEY_ITEM_VALUES);
        if (className == null || values == null) {
            return null;
        }
        try {
            // The class needs a no-argument constructor reachable here; otherwise the entry comes
            // back without an item.
            SyncObject item = Class.forName(className).asSubclass(SyncObject.class).getDeclaredConstructor().newInstance();
            ContentValues contentValues = new ContentValues();
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Once the JSON has been through text, types can change: a long that fits in an
                // int comes back an Integer, and a float comes back a Double.
                Object value = values.get(key);
                if (value == JSONObject.NULL) {
                    contentValues.putNull(key);
                } else if (value instanceof Integer) {
                    contentValues.put(key, (Integer) value);
                } else if (value instanceof Long) {
                    contentValues.put(key, (Long) value);
                } else if (value instanceof Double) {
                    contentValues.put(key, (Double) value);
                } else if (value instanceof Boolean) {
                    contentValues.put(key, (Boolean) value);
                } else {
                    // Strings, and anything of another type, are stored as their text.
                    contentValues.put(key, value.toString());
                }
            }
            item.initialize(contentValues);
            return item;
        } catch (ReflectiveOperationException | ClassCastException | JSONException e) {
            CCLogger.error(TAG, "itemFromJSON", String.format("could not rebuild %s from %s. Error message = %s",
                    className, values, e.getLocalizedMessage()), e);
            // The entry is still returned, with its URL, method, table name and oid, but no item.
            return null;
        }
    }

    private static String optString(JSONObject json, String key) {
        // isNull is true for a missing key as well, so an absent value gives null, never "".
        return json.isNull(key) ? null : json.optString(key);
    }

    @Override
    public String toString() {
        return String.format("QueuedShareItem[method=%s, url=%s, table=%s, oid=%s, updateDate=%s]",
                method, url, tableName, oid, updateDate);
    }
}
