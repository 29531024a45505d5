package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the selected event's attendee directory into the attendees table, for a signed-in
 * user. The directory's sync URL answers {"urls": [page url, ...], "sync_interval": seconds};
 * each page answers {"attendees": [{"attendee": {...}}, ...]}. A pass fetches every page; the
 * pages still to fetch are kept in the event setting "attendeeRemainingUrls", so a pass that was
 * stopped or failed goes on where it ended at the next sync. A new pass starts only when the time
 * in "attendeeNextSync" (the end of the sync interval) has come; a pass that ran whole removes
 * the attendees it no longer found.
 */
public class AttendeeSync {

    private static final String TAG = AttendeeSync.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    private static final String NEXT_SYNC_SETTING = "attendeeNextSync";
    private static final String REMAINING_URLS_SETTING = "attendeeRemainingUrls";
    private static final String DB_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Shared by every instance, so stopping from any instance stops the running sync.
     */
    private static final AtomicBoolean stopRequested = new AtomicBoolean();

    /**
     * Runs the sync on the calling thread (not the main thread: it waits for the Hub).
     *
     * @throws InterruptedException when {@link #stopAttendeeSync()} stopped it; the pages not
     *                              fetched yet stay in "attendeeRemainingUrls"
     */
    public void sync() throws InterruptedException {
        // Cleared at each start, so a stop asked before this call does not stop this sync.
        stopRequested.set(false);
        Event event = Event.getSelectedEvent();
        if (event == null || !AuthenticationHelper.isAuthenticated()) {
            if (DEBUG) CCLogger.log(TAG, "sync", "no selected event or not signed in");
            return;
        }

        JSONArray remaining = remainingUrls();
        // No remaining pages means the last pass ended. Otherwise the pass resumes without
        // checking attendeeNextSync and without fetching the directory again.
        boolean wholePass = remaining.length() == 0;
        // Taken before any page is stored, so every row stored in this pass has last_sync at or
        // after it. It is compared with last_sync as text in SQL, so it uses DB_DATE_PATTERN.
        String passStart = DateUtility.DateFormatHolder.formatFor(DB_DATE_PATTERN).format(new Date());
        if (wholePass) {
            Date nextSync = DateUtility.stringToDate(EventSetting.settingValueForName(NEXT_SYNC_SETTING));
            // A missing or unparsable next-sync time means a pass is due now.
            if (nextSync != null && new Date().before(nextSync)) {
                if (DEBUG) CCLogger.log(TAG, "sync", "next sync due at " + nextSync);
                return;
            }
            JSONObject directory = fetch(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ATTENDEE_DIRECTORY_URL).toString());
            if (directory == null) {
                return;
            }
            remaining = directory.optJSONArray("urls") != null ? directory.optJSONArray("urls") : new JSONArray();
            // sync_interval is in seconds: 3600 gives a next sync one hour on. A missing value
            // gives 0, so a pass is due again at once.
            Date next = new Date(System.currentTimeMillis() + directory.optLong("sync_interval", 0) * 1000L);
            // Saved before any page is fetched. While pages remain, later syncs resume them
            // whatever this time is.
            EventSetting.saveSettingValueForName(DateUtility.formatDatetimeForRESTURL(next), NEXT_SYNC_SETTING);
            saveRemainingUrls(remaining);
        }

        int saved = 0;
        while (remaining.length() > 0) {
            // Checked only between pages, so a page being fetched is still stored and removed from
            // the list.
            if (stopRequested.get()) {
                throw new InterruptedException();
            }
            JSONObject page = fetch(remaining.optString(0));
            // A failed page ends the sync with that page still first in the list, so the next sync
            // tries it again. Nothing is removed or notified.
            if (page == null) {
                return;
            }
            JSONArray attendees = page.optJSONArray("attendees");
            if (attendees != null && !saveAttendees(attendees)) {
                return;
            }
            // A page without "attendees" counts as fetched with none.
            saved += attendees != null ? attendees.length() : 0;
            // The page leaves the stored list only after its attendees are stored, so no page is
            // lost. If the process ends in between, the page is fetched again and its attendees
            // are saved again by oid.
            remaining.remove(0);
            saveRemainingUrls(remaining);
        }

        // Only a whole pass may delete. A resumed pass's passStart is later than the rows its
        // earlier part stored, so deleting would remove attendees still listed.
        if (wholePass) {
            // Rows never synced (last_sync NULL) are removed as well.
            int removed = SyncObject.deleteByCriteria(Attendee.class, null, "last_sync IS NULL OR last_sync < ?", new String[]{passStart});
            if (DEBUG) CCLogger.log(TAG, "sync", String.format("%s attendees no longer listed removed", removed));
        }
        EventContentProvider.notifyForUri(EventContentProvider.buildListUri(event, "attendees").build(), event,
                ApplicationDelegate.getContext().getContentResolver());
        if (DEBUG) CCLogger.log(TAG, "sync", String.format("%s attendees of %s stored", saved, event.getOid()));
    }

    /**
     * Stops a running sync before its next page.
     */
    public void stopAttendeeSync() {
        stopRequested.set(true);
    }

    /**
     * @return the JSON object the URL answers (the access token added), or null when the request
     * failed
     */
    private static JSONObject fetch(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String tokenUrl = new CompassUriBuilder(url).appendAccessToken().toString();
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(tokenUrl);
        // Only a JSON object counts as an answer; an array or any other value is a failure.
        Object answer = result.getResult() != null ? result.getResult().getObject() : null;
        if (result.getError() != null || !(answer instanceof JSONObject)) {
            CCLogger.warn(TAG, "fetch", String.format("%s failed. error = %s", url, result.getError()));
            return null;
        }
        return (JSONObject) answer;
    }

    /**
     * Stores the attendees of a page, each by its oid, in one transaction.
     */
    private static boolean saveAttendees(final JSONArray attendees) {
        return StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction() {
            @Override
            public boolean runWithDb(SQLiteDatabaseHolder db) {
                Date now = new Date();
                for (int i = 0; i < attendees.length(); i++) {
                    // An entry without an "attendee" object or an oid is skipped; it does not fail
                    // the page.
                    JSONObject json = attendees.optJSONObject(i) != null ? attendees.optJSONObject(i).optJSONObject("attendee") : null;
                    if (json == null || TextUtils.isEmpty(json.optString("oid"))) {
                        CCLogger.warn(TAG, "saveAttendees", "skipping an attendee without oid: " + attendees.opt(i));
                        continue;
                    }
                    Attendee attendee = new Attendee();
                    for (String column : attendee.propertyNames()) {
                        // pk is never taken from the answer; only columns the answer has are set.
                        if (json.has(column) && !"pk".equals(column)) {
                            attendee.put(column, valueFor(attendee.propertyType(column), json.opt(column)));
                        }
                    }
                    attendee.setUpdatedBy("S");
                    // One time for the whole page, so every row of the page carries the same
                    // last_sync.
                    attendee.setLastSync(now);
                    attendee.save();
                }
                // The page counts as stored even when some entries were skipped.
                return true;
            }
        });
    }

    private static Object valueFor(Class<?> type, Object json) {
        // JSON null and a missing value both give null. Booleans are parsed from text, so only
        // "true" in any case gives true; dates that do not parse give null.
        if (json == null || JSONObject.NULL.equals(json)) {
            return null;
        } else if (Boolean.class.equals(type)) {
            return Boolean.valueOf(json.toString());
        } else if (Date.class.equals(type)) {
            return DateUtility.stringToDate(json.toString());
        }
        return json.toString();
    }

    private static JSONArray remainingUrls() {
        Object urls = SettingsHelper.settingJSONForName(REMAINING_URLS_SETTING, DBContext.DBContextType.EVENT);
        // A missing or non-array setting means no pages remain.
        return urls instanceof JSONArray ? (JSONArray) urls : new JSONArray();
    }

    private static void saveRemainingUrls(JSONArray urls) {
        // An empty list removes the setting rather than storing [], and remainingUrls reads both
        // as none.
        if (urls.length() == 0) {
            EventSetting.deleteSettingForName(REMAINING_URLS_SETTING);
        } else {
            EventSetting.saveSettingValueForName(urls, REMAINING_URLS_SETTING);
        }
    }
}
