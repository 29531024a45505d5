/*
 * Keeps a local table of bookmarks, each naming an entity by base table name and record oid, and
 * mirrors every add and remove to the server's bookmark endpoint through the hub handler.
 * toggleBookmark, createBookmarkAndSync and deleteBookmarkAndSync change the local row first and
 * then send the matching create or delete request. When a create answers, onSyncSuccess stores the
 * server oid, or queues a delete if the bookmark was removed in the meantime. save and delete set
 * a shared group of per-id change flags, which hasChanged reads and clears.
 */
package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpsyncCache;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bookmark on an entity, identified by the entity's table name and record oid.
 */
@DatabaseTable(tableName = "bookmarks")
public class Bookmark extends SyncObject implements AggregateMappable, IUpSyncable {

    private static final String TAG = Bookmark.class.getSimpleName();

    /**
     * Change flags keyed by ids the callers choose. True means a bookmark was saved or deleted
     * since that id last asked. The map is only reached through getHasChangedMapping.
     */
    private static Map<String, Boolean> hasChanged;
    /**
     * Pairs each JSON field name with a local column and is handed out for every resource: the
     * server's entity_oid fills entity_record_oid, and entity_type fills entity_table_name.
     */
    private static String[][] jsonToColumnMap = new String[][]{
            {"entity_oid", "entity_record_oid"}, {"entity_type", "entity_table_name"}
    };


    /**
     * {@inheritDoc}
     */
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        // The two bookmark columns are added after the parent's columns. propertyNames and
        // propertyType call this each time rather than keeping their own copy.
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        return toReturn;
    }

    /**
     * Gets the names of the column properties supported by this model class.
     */
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    /**
     * {@inheritDoc}
     */
    public Class<? extends Object> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    /**
     * Builds an unsaved bookmark and stores the name exactly as given, so callers pass it already
     * reduced to its base table name, which is the form the finder searches for.
     */
    public static Bookmark createBookmarkWithTableNameAndEntityOid(String name, String oid) {
        Bookmark newBookmark = new Bookmark();
        newBookmark.setEntityTableName(name);
        newBookmark.setEntityRecordOid(oid);
        return newBookmark;
    }


    /**
     * Returns the bookmark instance specific to the table name and oid, or null if there isn't one.
     */
    public static Bookmark findBookmarkWithTableNameAndEntityOid(final String tableName, final String oid) {
        // Both arguments must be non-empty; otherwise null comes back without a query. The table
        // name goes through baseTableNameFor before matching, as the stored names do.
        return !(TextUtils.isEmpty(tableName) || TextUtils.isEmpty(oid)) ? SyncObject.findFirstByCriteria(Bookmark.class,
                                                                                                          String.format("%s = ? and %s = ?", "entity_table_name", "entity_record_oid"),
                                                                                                          EntityMetadata.baseTableNameFor(tableName),
                                                                                                          oid) : null;
    }

    /**
     * Null arguments give false at once. Empty strings reach the finder, which also returns null
     * for them, so the result is false as well.
     */
    public static boolean isBookmark(String toCheckTableName, String toCheckEntityOid) {
        return !(toCheckTableName == null || toCheckEntityOid == null) &&
                findBookmarkWithTableNameAndEntityOid(toCheckTableName, toCheckEntityOid) != null;
    }


    /**
     * Returns true only when this call added the bookmark. It returns false when it removed one,
     * or when either argument is null; in that case nothing is stored or sent.
     */
    public static boolean toggleBookmark(String entityTableName, String entityRecordOid) {
        boolean isBookmark = false;
        if (entityTableName != null && entityRecordOid != null) {
            entityTableName = EntityMetadata.baseTableNameFor(entityTableName);
            Bookmark bookmark = findBookmarkWithTableNameAndEntityOid(entityTableName, entityRecordOid);

            if (bookmark != null) {
                bookmark.delete();
            } else {
                isBookmark = true;
                bookmark = createBookmarkWithTableNameAndEntityOid(entityTableName, entityRecordOid);
                bookmark.save();
            }

            // Runs only after the local change, so the request mirrors what storage now holds.
            postToHub(bookmark, isBookmark);

        }
        return isBookmark;
    }

    private static void postToHub(Bookmark bookmark, boolean isBookmark) {
        if (isBookmark) {
            sendPost(bookmark);
        } else {
            sendDelete(bookmark);
        }
    }

    private static void sendDelete(Bookmark toDelete) {
        // The delete address ends with the bookmark's own oid; one the server has not given an oid
        // yet has nothing there to delete, or is deleted there when its create answers.
        if (toDelete.getOid() == null) {
            return;
        }
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARK_URL);
        String url = uriBuilder.toString() + "/" + toDelete.getOid();
        CompassHubHandler hubHandler = new CompassHubHandler();
        hubHandler.doDelete(url, toDelete);

    }

    /**
     * Posts the whole bookmark to the collection address. The oid in the answer is what later
     * delete addresses are built from.
     */
    private static void sendPost(Bookmark toPost) {
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARK_URL);
        String url = uriBuilder.toString();
        CompassHubHandler hubHandler = new CompassHubHandler();
        hubHandler.doCreate(url, toPost);

    }


    /**
     * Unlike toggleBookmark, this only ever adds. If a bookmark already exists, storage is left
     * untouched, nothing is sent, no metric is logged and the result is false.
     */
    public static boolean createBookmarkAndSync(String tableName, String entityOid) {
        boolean toReturn = !isBookmark(tableName, entityOid);
        if (toReturn) {
            // As in toggleBookmark, the table name is stored reduced to its base name, which the
            // finder searches for.
            Bookmark b = Bookmark.createBookmarkWithTableNameAndEntityOid(EntityMetadata.baseTableNameFor(tableName), entityOid);
            b.save();
            sendPost(b);
            BookmarkHelper.logMetric(true, TrackedParameterContext.ACTION_CONTEXT_DETAIL, tableName, entityOid);
        }
        return toReturn;
    }

    public static boolean deleteBookmarkAndSync(String tableName, String entityOid) {
        boolean deleted = false;
        // The finder reduces tableName to its base name itself, so this matches the same row that
        // toggleBookmark would.
        Bookmark bookmark = Bookmark.findBookmarkWithTableNameAndEntityOid(tableName, entityOid);
        if (bookmark != null) {
            bookmark.delete();
            sendDelete(bookmark);
            deleted = true;
        }
        return deleted;
    }


    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String entityTableName) {
        put("entity_table_name", entityTableName);
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String entityRecordOid) {
        put("entity_record_oid", entityRecordOid);
    }

    @Override
    public JSONObject getSyncable() {
        // The serialized fields sit under a "bookmark" key. entity_type is then overwritten with
        // the model class name for the stored table name.
        JSONObject toReturn = AggregateDeserializer.toJSON(this, "bookmark");
        String tName = EntityMetadata.modelClassNameForTableName(getEntityTableName());
        try {
            toReturn.getJSONObject("bookmark").put("entity_type", tName);
        } catch (JSONException e) {
            CCLogger.error(TAG, "getSyncable: failed to insert entity type for object=" + toReturn);
        }
        return toReturn;
    }

    @Override
    public void onSyncSuccess(Object syncResponse) {

        // Responses that are not a JSONObject are ignored. A response without a bookmark object or
        // an oid throws JSONException, which is only logged, so setOid is never reached.
        if (syncResponse instanceof JSONObject) {
            try {
                JSONObject jsonObject = (JSONObject) syncResponse;

                JSONObject bookmark = jsonObject.getJSONObject("bookmark");
                String oid = bookmark.getString("oid");


                if (oid != null) {
                    setOid(oid);
                }
                // The queued item carries this object, which already holds the oid just set, and
                // its address ends with that same oid.
                if (!isBookmark(getEntityTableName(), getEntityRecordOid())) {
                    // Removed while its create was under way: the Hub's copy is deleted by the
                    // next up-sync instead of the row coming back.
                    UpsyncCache.getInstance().enqueue(new QueuedShareItem(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARK_URL) + "/" + oid,
                            QueuedShareItem.Method.DELETE, this));
                    return;
                }
                try {
                    // save first deletes any stored row for the same entity whose oid differs from
                    // the one just received.
                    save();
                } catch (Exception e2) {
                    CCLogger.error(TAG, "onSyncSuccess", String.format("Error [response=%s]. Error message = %s", syncResponse, e2.getLocalizedMessage()), e2);
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "onSyncSuccess", String.format("Error [response=%s]. Error message = %s", syncResponse, e.getLocalizedMessage()), e);
            }
        }

    }

    /**
     * The same column map serves every resource name.
     */
    @Override
    public String[][] getMappingFrom(String resource) {
        return jsonToColumnMap;
    }

    @Override
    public void appendExtraDeserializedValues(JSONObject inJson, String resource) {

    }

    @Override
    public long save() {

        // Example: a row with oid A exists for people/p1, and this object now has oid B, so row A
        // is deleted before B is written. With a null oid, or a matching one, nothing is deleted.
        Bookmark bookmark = findBookmarkWithTableNameAndEntityOid(getEntityTableName(), getEntityRecordOid());
        if (bookmark != null && getOid() != null && !getOid().equals(bookmark.getOid())) {
            bookmark.delete();
        }

        // A result of -1 means the write failed, so listeners are not told of a change.
        long toReturn = super.save();
        if (toReturn != -1) {
            setChanged();
        }

        return toReturn;
    }

    public long delete() {
        // A result of 0 means no row was removed, so the flags stay as they were.
        long toReturn = super.delete();
        if (toReturn != 0) {
            setChanged();
        }

        return toReturn;
    }

    private static synchronized Map<String, Boolean> getHasChangedMapping() {
        // Created lazily under the class lock, so every caller gets and locks on the same map.
        if (hasChanged == null) {
            hasChanged = new HashMap();
        }
        return hasChanged;
    }

    /**
     * Marks every registered id as changed. A put on a key already present is not a structural
     * change to a HashMap, so it does not break the running key iterator. Ids not yet registered
     * need no mark, because hasChanged reports true for them anyway.
     */
    private static void setChanged() {
        synchronized (getHasChangedMapping()) {
            Iterator<String> keys = getHasChangedMapping().keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                getHasChangedMapping().put(key, true);
            }
        }
    }

    /**
     * Returns the flag and resets it to false, registering the id on first use. Example: the first
     * call for "list" finds no entry and returns true, and a second call returns false. After a
     * save, the next call returns true again.
     */
    public static boolean hasChanged(String mapId) {
        synchronized (getHasChangedMapping()) {
            Boolean changed = getHasChangedMapping().get(mapId);
            getHasChangedMapping().put(mapId, false);
            return changed != null ? changed.booleanValue() : true;
        }
    }

}
