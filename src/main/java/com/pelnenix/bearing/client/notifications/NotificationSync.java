/*
 * Pulls the selected event's new notifications from the Hub and writes them into the event
 * database. sync first checks the subscription through NotificationSyncHelper and that the table
 * exists, then fetches synchronously with the stored since-date, turns each row into ContentValues
 * and writes them all in one transaction. The since-date moves forward only after a successful
 * write, so a failed write means the same notifications are fetched again next time. Content
 * observers and the callback are told only when at least one notification arrived.
 */
package com.pelnenix.bearing.client.notifications;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the selected event's notifications that the Hub sent since the last fetch (the event
 * setting "notificationLastSyncDate") into the event's notifications table, if the device takes
 * the event's notifications (see {@link NotificationSyncHelper}). The Hub answers
 * {"notifications": [{"notification": {"oid", "message", "url", "sent_at"}}]}. A notification
 * fetched again keeps its read state.
 */
public class NotificationSync {

    private static final String TAG = NotificationSync.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    private static final String TABLE = "notifications";
    private static final String LAST_SYNC_SETTING = "notificationLastSyncDate";
    /**
     * The fields copied from each notification into the table columns of the same name; a field
     * that is missing or JSON null is stored as SQL NULL.
     */
    private static final String[] COLUMNS = {"oid", "message", "url", "sent_at"};

    private final ISyncTask.ISyncTaskCallback callback;
    /**
     * Shared with the caller and read only once, after the answer is parsed and before anything is
     * written.
     */
    private final AtomicBoolean interrupt;

    /**
     * @param callback  gets the list of changed tables ("notifications") when any notification
     *                  arrived; may be null
     * @param interrupt when set, the sync stops before it writes anything
     */
    public NotificationSync(ISyncTask.ISyncTaskCallback callback, AtomicBoolean interrupt) {
        this.callback = callback;
        this.interrupt = interrupt;
    }

    /**
     * Runs the fetch on the calling thread (not the main thread: it waits for the Hub).
     *
     * @throws InterruptedException when interrupted before the notifications were stored
     */
    public void sync() throws InterruptedException {
        final Event event = Event.getSelectedEvent();
        // An event the device is not subscribed to is skipped without any request to the Hub.
        if (event == null || !NotificationSyncHelper.isSubscribed(event.getOid())) {
            if (DEBUG) CCLogger.log(TAG, "sync", "no selected event that takes notifications");
            return;
        }
        DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
        // Without the table there is nowhere to store the rows, so the Hub is not asked at all.
        if (!queryHelper.isTableExists(TABLE, DBContext.DBContextType.EVENT)) {
            CCLogger.warn(TAG, "sync", String.format("event %s has no %s table", event.getOid(), TABLE));
            return;
        }

        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PUSH_NOTIFICATIONS)
                .appendQueryParameter("event_oid", event.getOid());
        // With no saved date, the first fetch sends no since parameter.
        String since = EventSetting.settingValueForName(LAST_SYNC_SETTING);
        if (!TextUtils.isEmpty(since)) {
            builder.appendQueryParameter("since", since);
        }
        String url = builder.appendAccessToken().toString();
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url);
        if (result.getError() != null) {
            CCLogger.warn(TAG, "sync", String.format("fetch failed. url = %s, error = %s", url, result.getError()));
            return;
        }
        Object answer = result.getResult() != null ? result.getResult().getObject() : null;
        // An answer that is not an object holding a "notifications" array is handled like a failed
        // fetch: nothing is stored and the since-date stays.
        JSONArray rows = answer instanceof JSONObject ? ((JSONObject) answer).optJSONArray(TABLE) : null;
        if (rows == null) {
            CCLogger.warn(TAG, "sync", String.format("no notifications in the answer of %s", url));
            return;
        }

        final List<ContentValues> notifications = new ArrayList<ContentValues>();
        for (int i = 0; i < rows.length(); i++) {
            // An entry that is not an object, or has no "notification" object, gives null here and
            // is skipped along with rows lacking an oid.
            JSONObject row = rows.optJSONObject(i) != null ? rows.optJSONObject(i).optJSONObject("notification") : null;
            if (row == null || TextUtils.isEmpty(row.optString("oid"))) {
                CCLogger.warn(TAG, "sync", "skipping a notification without oid: " + rows.opt(i));
                continue;
            }
            ContentValues values = new ContentValues();
            for (String column : COLUMNS) {
                values.put(column, row.isNull(column) ? null : row.optString(column));
            }
            notifications.add(values);
        }
        // Because this check comes after the network wait and parsing but before the transaction,
        // an interrupted sync writes nothing and keeps the old since-date.
        if (interrupt.get()) {
            throw new InterruptedException();
        }

        final String now = DateUtility.DateFormatHolder.formatFor("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        // An empty list counts as stored without opening a transaction, so the since-date still
        // moves forward.
        boolean stored = notifications.isEmpty() || queryHelper.executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction() {
            @Override
            public boolean runWithDb(SQLiteDatabaseHolder db) {
                DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
                for (ContentValues values : notifications) {
                    // All rows of one sync share the same timestamp.
                    values.put("updated_at", now);
                    // This is an upsert by oid. The update leaves out columns not in values, such
                    // as the read state and created_at. A row is inserted, with created_at, only
                    // when the update matched no row. For example, a notification fetched twice is
                    // inserted the first time and only updated the second.
                    if (helper.update(DBContext.DBContextType.EVENT, TABLE, values, "oid = ?", new String[]{values.getAsString("oid")}) == 0) {
                        values.put("created_at", now);
                        helper.insertWithOnConflict(DBContext.DBContextType.EVENT, TABLE, null, values, SQLiteDatabase.CONFLICT_NONE);
                    }
                }
                return true;
            }
        });
        if (!stored) {
            CCLogger.error(TAG, "sync", String.format("could not store %s notifications of %s", notifications.size(), event.getOid()));
            return;
        }

        // The Hub's clock decides the next since-date, so the device clock does not matter.
        Date served = DateUtility.stringToDate(result.getHeaders().getFirst("Date"));
        // If the Date header is missing or cannot be parsed, the since-date stays. The same
        // notifications then return on the next fetch and are updated rather than duplicated.
        if (served != null) {
            EventSetting.saveSettingValueForName(DateUtility.formatDatetimeForRESTURL(served), LAST_SYNC_SETTING);
        }
        if (!notifications.isEmpty()) {
            // Notifies observers of the event's notifications list uri so that open lists reload.
            EventContentProvider.notifyForUri(EventContentProvider.buildListUri(event, TABLE).build(), event,
                    ApplicationDelegate.getContext().getContentResolver());
            if (callback != null) {
                callback.sendMessage(Collections.singletonList(TABLE));
            }
        }
        if (DEBUG) CCLogger.log(TAG, "sync", String.format("%s notifications of %s stored", notifications.size(), event.getOid()));
    }
}
