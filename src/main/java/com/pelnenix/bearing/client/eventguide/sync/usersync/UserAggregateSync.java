package com.pelnenix.bearing.client.eventguide.sync.usersync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.client.user.MyBadgeCache;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CollectionUtility;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.util.testing.CCSyncTimeStampStore;
import com.external.net.NoSSLv3Factory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAggregateSync implements ISyncTask {
    private final static String TAG = UserAggregateSync.class.getSimpleName();
    private final static boolean DEBUG = DebugConstants.DEBUG_SYNC;

    private static Date lastDownSync;

    // an interrupt mechanism used to force the sync to end prematurely.
    private final AtomicBoolean interrupt;

    // Map of aggregate type names from plural to singular form
    private HashMap<String, String> aggregateMap;

    static {
        // On API 19 use a socket factory that does not use SSLv3
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            HttpsURLConnection.setDefaultSSLSocketFactory(new NoSSLv3Factory());
        }
    }

    public UserAggregateSync(AtomicBoolean interrupt) {
        this.interrupt = interrupt;
    }


    /**
     * @return the ws url to get the embedded sync data for the user
     */
    static String getUserAggregateSyncUrl() {
        // The since cutoff is recomputed from the local database on every call, so lastDownSync
        // always reflects rows already stored with updated_by 'S' rather than the previous
        // request's time.
        resetLastDownSyncDate();
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_USER_AGGREGATE);
        uriBuilder.appendAccessToken();
        // resetLastDownSyncDate never leaves lastDownSync null (it falls back to the epoch), so a
        // since parameter is always sent; a fresh install sends the epoch.
        if (lastDownSync != null) {
            String sinceParam = DateUtility.DateFormatHolder.formatFor("yyyy-MM-dd HH:mm:ss.SSS").format(lastDownSync);
            uriBuilder.appendQueryParameter("since", sinceParam);
        }
        return uriBuilder.toString();
    }

    /**
     *
     * @return Map to hold the key value pair for user aggregate plural to singular mapping
     */
    private Map<String,String> getUserAggregateMapping() {
        // Built lazily once per instance; the map is not synchronized.
        if (aggregateMap == null) {          // Initialize the map for the first call
            aggregateMap = new HashMap<String, String>();
            aggregateMap.put("bookmarks", "bookmark");
            aggregateMap.put("photos", "photo");
            aggregateMap.put("checkins", "checkin");
            aggregateMap.put("ratings", "rating");
            aggregateMap.put("schedule_items", "schedule_item");
            aggregateMap.put("notes", "note");
            aggregateMap.put("deleted_items", "deleted_item");
            aggregateMap.put("schedule_item_invitees", "schedule_item_invitee");
        }
        return aggregateMap;
    }

    /**
     * Exposed by the interface ISyncTask
     * @throws InterruptedException if the sync process is interrupted.
     */
    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    /**
     * Fetch data from the web service and determine the changes.
     */
    @Override
    public void sync(Messenger replyMessenger) throws InterruptedException {
        // only sync if the user is authenticated
        if (!AuthenticationHelper.isAuthenticated()) {
            CCLogger.verbose(TAG, "sync", String.format("----- Sync %s finished -----", TAG));
            SyncTaskHelper.sendDoneMessage(this, replyMessenger);
            return;
        }

        // Abort if no event is selected
        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent == null) {
            SyncTaskHelper.sendDoneMessage(this, replyMessenger);
            return;
        }

        try {
            RequestFuture<JSONObject> syncFuture = RequestFuture.newFuture();
            NetworkQueue.CCJsonObjectRequest syncRequest = new NetworkQueue.CCJsonObjectRequest(Request.Method.GET,
                    getUserAggregateSyncUrl(),
                    null,
                    syncFuture,
                    syncFuture);

            syncRequest.setShouldCache(false);
            syncRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 5, 1.25f));
            NetworkQueue.getInstance().addToRequestQueue(syncRequest);

            JSONObject syncResponse = null;
            try {
                // The 25 s wait covers the retry policy (5 s initial timeout, 5 retries, backoff
                // 1.25) only partly; a timeout here ends the sync without parsing.
                syncResponse = syncFuture.get(25000, TimeUnit.MILLISECONDS);
                if (syncResponse != null) {

                    parseUserAggregate(syncResponse);
                    parseUserBadge(syncResponse);
                    // The timestamp is saved only after both parses succeed; a JSONException skips
                    // it and the broadcast.
                    CCSyncTimeStampStore.getInstance().saveUserAggregateSyncTimeStamp();

                    broadcastUserAggregateSynced();
                }
            } catch (InterruptedException e) {
                // Interruption while waiting is logged and swallowed here, so sync returns
                // normally; an interrupt thrown by checkInterrupt during parsing does propagate.
                CCLogger.error(TAG, "sync", "Interrupted while waiting for response.", e);
            } catch (JSONException e) {
                CCLogger.error(TAG, "sync", "Error parsing response - " + syncResponse, e);
            } catch (TimeoutException e) {
                CCLogger.error(TAG, "sync", "Timed out while waiting for response.", e);
            }
        } catch (ExecutionException e) {
            CCLogger.error(TAG, "sync", "Failed to execute request.", e);
        } finally {
            // The done message is sent on every path, including failures, so the caller is never
            // left waiting.
            SyncTaskHelper.sendDoneMessage(this, replyMessenger);
        }
    }


    @Override
    public void interrupt() {
        interrupt.set(true);
    }

    /**
     * Parse the JSON contents from a user_aggregate response.
     *
     * @param jsonResult the parsed JSON response object
     * @return true if the aggregate was not empty and the commit to the database succeeded
     */
    private boolean parseUserAggregate(JSONObject jsonResult) throws InterruptedException, JSONException {
        boolean objectStored = false;
        JSONObject jsonAggregate = jsonResult.getJSONObject("aggregate");

        // An aggregate whose arrays are all empty returns before resetting changed tables or
        // touching the database.
        if (isEmpty(jsonAggregate)) {
            return false;
        }

        // process categories within the aggregate
        Iterator<String> embeddedTypeIterator = jsonAggregate.keys();
        Set<SyncObject> objectsToSave = new HashSet<SyncObject>();
        Collection<SyncObject> objectsToDelete = null;
        // The set is reset per parse so notifyUriForTablesChanged only reports tables touched by
        // this response.
        resetChangedTableClasses();
        while (embeddedTypeIterator.hasNext()) {
            String embeddedTypePluralized = embeddedTypeIterator.next();
            try {

                JSONArray resultRows = jsonAggregate.getJSONArray(embeddedTypePluralized);
                if (embeddedTypePluralized.equals("deleted_items")) {
                    // Only one deleted_items key is expected; a later one would replace the
                    // earlier collection.
                    objectsToDelete = syncEmbeddedType(embeddedTypePluralized, resultRows);
                } else {
                    objectsToSave.addAll(syncEmbeddedType(embeddedTypePluralized, resultRows));
                }

            } catch (JSONException e) {
                CCLogger.error(TAG, "parseUserAggregate",
                        String.format(
                                "Error [jsonResult=%s]. Error for key= %s, message = %s",
                                jsonResult, embeddedTypePluralized, e.getLocalizedMessage()
                        ), e);
            }
            // Checked after each type so an interrupt stops before the commit and leaves the
            // database untouched.
            checkInterrupt();
        }


        objectStored |= commitToDatabase(objectsToSave, objectsToDelete);

        return objectStored;
    }

    private void broadcastUserAggregateSynced() {
        Intent intent = new Intent("com.pelnenix.userAggregateSynced");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    private void parseUserBadge(JSONObject response) {
        MyBadgeCache helper = new MyBadgeCache();
        helper.add(User.getInstance().getIdent(), response).save();
    }

    private void addTableChanged(Class objectClass) {
        getChangedTableClasses().add(objectClass);
    }

    /* *************************************************************************************
     *  Helper methods
     * *************************************************************************************/
    private boolean isEmpty(JSONObject jsonAggregate) {
        boolean isEmpty = true;
        Iterator<String> embeddedTypeIterator = jsonAggregate.keys();
        while (embeddedTypeIterator.hasNext()) {
            String embeddedType = embeddedTypeIterator.next();
            // optJSONArray returns null for a non-array value, and length() then throws; every
            // aggregate value is expected to be an array.
            JSONArray resultRows = jsonAggregate.optJSONArray(embeddedType);
            if (resultRows.length()>0) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    private String singularNameForPluralType(String embeddedType) {
        return getUserAggregateMapping().get(embeddedType);
    }

    public void checkInterrupt() throws InterruptedException {
        if (interrupt.get()) {
            throw new InterruptedException();
        }
    }

    /**
     * Sync the embedded data items in the jsonAggregate with the current contents of the user's library
     *
     * @param embeddedType the plural form of the name of the category; contains one or more items in its array value
     * @param updatedRows rows returned from the web service
     */
    Collection<SyncObject> syncEmbeddedType(String embeddedType, JSONArray updatedRows) {
        // short circuit for operations on empty result sets
        if (updatedRows.length() == 0) {
            return Collections.emptySet();
        }

        // get the correct object type to deserialize the new objects into
        // If the class of updatedRows is not found, default to CompassItem.
        @SuppressWarnings("unchecked")
        Class<? extends SyncObject> inflatableClass = EntityMetadata.modelClassForTableName(embeddedType, false);
        if (inflatableClass == null) {
            inflatableClass = CompassItem.class;
        }

        Collection<SyncObject> objectsToSave = syncModelType(inflatableClass, updatedRows);


        // Remove duplicate entries and return empty if nothing needs to
        // be done for save; deleted items are returned as they are
        if (!embeddedType.equals("deleted_items")) {
            // When every row is already stored unchanged, the whole type is skipped and its table
            // is not marked as changed.
            if (findOrRemoveDuplicates(embeddedType, updatedRows, inflatableClass)) {
                return Collections.emptySet();
            }
        } else {
            // Deleted items skip duplicate checks and timestamp filtering; commitToDatabase casts
            // each one to DeletedItem.
            return objectsToSave;
        }

        // rest of the items in objectsToSave are the ones that need to update
        // their last modification dates
        String entitySingulaName = singularNameForPluralType(embeddedType);
        // oidsForResultSet reads each row's oid under the singular key, e.g. "bookmarks" rows are
        // looked up as row.bookmark.oid; a type missing from the mapping gives a null key.
        List<String> embeddedObjectOids = oidsForResultSet(entitySingulaName, updatedRows);
        {
            LastUpdatePredicate lastUpdatePredicate = new LastUpdatePredicate(inflatableClass, embeddedObjectOids);
            // The predicate drops deserialized objects that are not newer than the stored copy;
            // only the survivors are stamped and saved.
            objectsToSave = CollectionUtility.filter(objectsToSave, lastUpdatePredicate);
        }
        for (SyncObject object : objectsToSave) {
            // Marking rows as server-updated is what lets resetLastDownSyncDate use them for the
            // next since cutoff.
            object.setUpdatedBy("S");
            object.setLastSync(lastDownSync);

            // we set updated_at to created_at if updated_at is null.
            if (object.getUpdatedAt() == null) {
                object.setUpdatedAt(object.getCreatedAt());
            }
        }

        if (!objectsToSave.isEmpty()) {
            addTableChanged(inflatableClass);
        }
        return objectsToSave;
    }


    /**
     * Find duplicates in the response. Return true if all rows are already stored unchanged and false otherwise
     */
    private boolean findOrRemoveDuplicates(String embeddedTypePluralized, JSONArray updatedRows, Class inflatableClass) {
        String embeddedType;
        int itemNotChangedCount = 0;
        // Check that we weren't sent a null array
        if (updatedRows == null) {
            return false;
        }

        // for each sync object deserialize the object and remove the duplicates from schedule if found
        // if we have schedule_items in server response
        for (int i = 0; i < updatedRows.length(); i++) {
            try {
                if (embeddedTypePluralized.equals("schedule_items")) {
                    embeddedType = singularNameForPluralType(embeddedTypePluralized);
                    JSONObject jsonObject = updatedRows.getJSONObject(i).getJSONObject(embeddedType);

                    Object sessionOidValue = jsonObject.get("activity_oid");
                    // A schedule item with a JSON null activity_oid has no session to match
                    // locally, so it counts as neither unchanged nor duplicate; the type will then
                    // be processed.
                    if (JSONObject.NULL.equals(sessionOidValue)) continue;

                    ScheduleItem localScheduleItem = MyScheduleHandler.findScheduleItemBySessionOid((String)sessionOidValue);

                    // We don't have the item in our local cache so we continue processing in the case of duplicates for other items
                    if (localScheduleItem == null) continue;

                    ScheduleItem serverScheduleItem = (ScheduleItem) AggregateDeserializer.fromJSON(ScheduleItem.class,
                            updatedRows.getJSONObject(i));
                    if (serverScheduleItem == null) continue;
                    String serverOid = serverScheduleItem.getOid();
                    String localOid = localScheduleItem.getOid();

                    // remove duplicates from the schedule
                    if (!localOid.equals(serverOid)) {
                        MyScheduleHandler.removeFromSchedule(localScheduleItem, false);
                    } else if (localScheduleItem.sameAs(serverScheduleItem)) {
                        itemNotChangedCount++;
                    }
                } else if (embeddedTypePluralized.equals("schedule_item_invitees")) {
                    embeddedType = singularNameForPluralType(embeddedTypePluralized);
                    JSONObject scheduleItemInviteeJSON = updatedRows.getJSONObject(i);
                    JSONObject jsonObject = scheduleItemInviteeJSON.getJSONObject(embeddedType);

                    Object userIdent = jsonObject.get("ident");
                    Object scheduleItemOid = jsonObject.get("schedule_item_oid");
                    if ((userIdent instanceof String) && (scheduleItemOid instanceof String)) {
                        List<ScheduleItemInvitee> localInvitees = ScheduleItemInvitee.findByCriteria(
                                ScheduleItemInvitee.class,
                                "schedule_item_oid = ? AND ident = ?",
                                new String[]{(String) scheduleItemOid, (String) userIdent});

                        for (ScheduleItemInvitee localInvitee : localInvitees) {
                            // Any local invitee for the same schedule item and user but with a
                            // different oid is deleted as a duplicate; one with the same oid is
                            // checked for changes instead.
                            if (localInvitee != null && !localInvitee.getOid().equals(jsonObject.get("oid"))) {
                                localInvitee.delete();
                            } else {
                                ScheduleItemInvitee serverInvitee = (ScheduleItemInvitee) AggregateDeserializer.fromJSON(ScheduleItemInvitee.class,
                                        scheduleItemInviteeJSON);

                                // Several local matches with the same oid can each add to the
                                // count, so the total may exceed the row count and the equality
                                // check then fails.
                                if (serverInvitee != null && !serverInvitee.hasChanged()) {
                                    itemNotChangedCount++;
                                }
                            }
                        }
                    }
                } else {
                    SyncObject obj = (SyncObject) AggregateDeserializer.fromJSON(inflatableClass, updatedRows.getJSONObject(i));
                    if (!obj.hasChanged()) {
                        itemNotChangedCount++;
                    }
                }
            } catch (JSONException e) {
                // A row that fails to parse is never counted as unchanged, so the type is
                // processed rather than skipped.
                CCLogger.error(TAG, "findOrRemoveDuplicates: failed to parse oid for index=" + i + " rows=" + updatedRows);
            }
        }

        // return true if the number of unchanged items equals the number of rows to indicate
        // that we should move onto processing the next aggregate type
        if (itemNotChangedCount == updatedRows.length()) {
            return true;
        }
        return false;
    }

    /**
     * Produces a deserialized representation of the objects in the result-set with the given model object
     * class.
     *
     * @param inflatableClass class type of the inflated objects
     * @param updatedRows  current representation from the web service
     * @return an inflated model objects for the given resultSet
     */
    Set<SyncObject> syncModelType(Class<? extends SyncObject> inflatableClass, JSONArray updatedRows) {
        // deserialize each row into a model object
        Set<SyncObject> userObjects = new HashSet<SyncObject>();
        for (int i = 0; i < updatedRows.length(); i++) {
            try {
                SyncObject userObject =
                        (SyncObject) AggregateDeserializer.fromJSON(inflatableClass, updatedRows.getJSONObject(i));
                userObjects.add(userObject);
            } catch (JSONException e) {
                CCLogger.error(TAG, "syncModelType", "failed to get JSONObject", e);
            }
        }
        return userObjects;
    }

    private HashSet<Class> changedTableClasses = null;
    HashSet<Class> getChangedTableClasses() {
        if (changedTableClasses == null) {
            changedTableClasses = new HashSet<Class>();
        }
        return changedTableClasses;
    }
    void resetChangedTableClasses() {
        getChangedTableClasses().clear();
    }

    private List<String> oidsForResultSet(String embeddedType, JSONArray updatedRows) {
        List<String> toReturn = new ArrayList<String>(updatedRows.length());
        for (int i = 0; i < updatedRows.length(); i++) {
            try {
                String oid = (String) updatedRows.getJSONObject(i).getJSONObject(embeddedType).get("oid");
                toReturn.add(oid);
            } catch (JSONException e) {
                CCLogger.error(TAG, "oidsForResultSet: failed to parse oid for index=" + i + " rows=" + updatedRows);
            }
        }

        return toReturn;
    }

    private boolean commitToDatabase(final Collection<SyncObject> objectsToSave, final Collection<SyncObject> objectsToDelete) {
        final Event event = Event.getSelectedEvent();

        boolean isDbChanged = StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT,
                new DBTransaction() {

                    @Override
                    public boolean runWithDb(SQLiteDatabaseHolder db) {
                        if (objectsToSave != null && !objectsToSave.isEmpty()) {
                            for (SyncObject syncObject : objectsToSave) {
                                try {
                                    syncObject.save();
                                } catch (Exception e) {
                                    CCLogger.error(TAG, "run", "failed in commitToDatabase.  syncObject=" + syncObject, e);
                                    // Returning false on the first failing save ends the
                                    // transaction early; deletions for this response are then not
                                    // applied.
                                    return false;
                                }
                                // Yielding between rows lets other database users proceed during a
                                // long sync.
                                db.yieldIfContendedSafely();
                            }
                        }


                        if (objectsToDelete != null && !objectsToDelete.isEmpty()) {
                            Set<String> tablesWithDeletedItems = new HashSet<String>();

                            for (SyncObject syncObject : objectsToDelete) {
                                DeletedItem deletedObject = (DeletedItem) syncObject;
                                tablesWithDeletedItems.add(deletedObject.getEntityTableName());
                                deletedObject.deleteLocalItem(false);
                                db.yieldIfContendedSafely();
                            }

                            // make sure we have a valid event
                            if (event != null && TextUtils.isEmpty(event.getOid()) == false) {
                                for (String tableName : tablesWithDeletedItems) {
                                    // inform all observers of the table level change
                                    EventContentProvider.notifyForTableDeletion(tableName, event.getOid(), ApplicationDelegate.getContext().getContentResolver());
                                }
                            }
                        }

                        return true;
                    }
                });
        // Change notices go out after the transaction, even if it reported failure, for every
        // table marked as changed.
        if (event != null) {
            notifyUriForTablesChanged(event);
        }
        return isDbChanged;
    }


    /**
     * Notifies the content provider of urls which should be notified due to update
     */
    private void notifyUriForTablesChanged(Event event) {
        if ((getChangedTableClasses() != null) && (!getChangedTableClasses().isEmpty())) {
            ContentResolver contentResolver = ApplicationDelegate.getContext().getContentResolver();
            Uri uriToNotify = null;
            for (Class changedClass : getChangedTableClasses()) {
                if (changedClass.equals(ScheduleItem.class)) {
                    uriToNotify = EventContentProvider.buildEntityUri(event, "schedule-items").build();
                } else if (changedClass.equals(ScheduleItemInvitee.class)) {
                    uriToNotify = EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build();
                }

                // uriToNotify carries over between iterations, so a class other than the two
                // schedule types renotifies the previous URI, or nothing if none was set yet.
                if (uriToNotify != null) {
                    contentResolver.notifyChange(uriToNotify, null);
                }
            }
            // Either schedule table changing also refreshes the my-schedule list.
            if (getChangedTableClasses().contains(ScheduleItem.class) ||
                    getChangedTableClasses().contains(ScheduleItemInvitee.class)) {
                uriToNotify = EventContentProvider.buildListUri(event, "my-schedule").build();
                contentResolver.notifyChange(uriToNotify, null);
            }
        }
    }

    /**
     * Updates the last down sync date from the latest server-updated row of the aggregate tables.
     */
    static void resetLastDownSyncDate() {
        DatabaseQueryHelper dbh = StorageManager.getInstance().getDatabaseQueryHelper();
        String[] tables = {"bookmarks","schedule_items","compass_items","ratings","deleted_items","schedule_item_invitees"};
        String[] tableQueries = new String[tables.length];
        for(int i=0;i<tables.length;i++)
        {
            // Only rows written by this sync (updated_by 'S', set in syncEmbeddedType) count, so
            // local edits cannot move the since cutoff forward and skip server changes.
            tableQueries[i]="SELECT max(updated_at) as updated_at FROM "+(tables[i])+" where updated_by = 'S'";
        }
        String unionQuery=TextUtils.join(" UNION ", tableQueries);
        // The outer max picks the latest updated_at across all six tables. A table with no 'S'
        // rows contributes NULL, which max ignores.
        String query = "select max(updated_at) as updated_at from (" + unionQuery + ")";
        List<ContentValues> results = dbh.resultsForQuery(query);
        Date lastSyncDate = null;
        if (!results.isEmpty()) {
            String lastSyncString = results.get(0).getAsString("updated_at");
            lastSyncDate = DateUtility.stringToDate(lastSyncString);
        }

		// No server-written rows yet, or an unparseable date, falls back to the epoch, so the next
		// request asks for everything.
		if (lastSyncDate == null) {
			lastSyncDate = new Date(0);
		}

        if (DEBUG) {
            CCLogger.verbose(TAG, "fetchSyncEventSetting: ", lastSyncDate.toString());
        }

        lastDownSync = lastSyncDate;
    }
}
