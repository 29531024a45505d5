package com.pelnenix.bearing.client.eventdirectory.event.cache;

import android.text.TextUtils;

import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The events whose download is under way or paused, with their state. Each entry is the event's
 * JSON holding "oid", "flag" ("downloading", "pausedDownload" or "updating") and, for a paused
 * download, "progress". The entries are kept in the app setting "cachedDownloadInfo" as a JSON
 * array, so a paused download is still known after a restart (and is removed at logout). The
 * setting is read on every change, so changes made to it elsewhere (logout) are not undone.
 */
public class EventCache {

    private static final String TAG = EventCache.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

    private static final String SETTING_NAME = "cachedDownloadInfo";
    private static final String OID = "oid";
    private static final String FLAG = "flag";

    private static EventCache instance;

    private EventCache() {
    }

    /**
     * The methods below are synchronized on this one instance, so the setting's read, change and
     * write from different threads in this class never interleave.
     */
    public static synchronized EventCache getInstance() {
        if (instance == null) {
            instance = new EventCache();
        }
        return instance;
    }

    /**
     * Adds the event, or replaces its earlier entry, with the given state. An event without an
     * oid is ignored.
     *
     * @param eventJSON the event's JSON; a copy is kept
     * @param state     "downloading", "pausedDownload" or "updating"
     */
    public synchronized void addEventToCache(JSONObject eventJSON, String state) {
        String oid = eventJSON == null ? null : eventJSON.optString(OID, null);
        if (TextUtils.isEmpty(oid)) {
            CCLogger.warn(TAG, "addEventToCache", "event without oid");
            return;
        }
        try {
            // The flag is put on a copy, so the caller's JSON never gains a "flag".
            JSONObject entry = new JSONObject(eventJSON.toString());
            entry.put(FLAG, state);
            // Any earlier entry of the event is dropped first, so an event has at most one entry
            // and the newest is last. For example, [A downloading, B updating] plus A
            // pausedDownload gives [B updating, A pausedDownload].
            JSONArray kept = without(getEntries(), oid);
            kept.put(entry);
            save(kept);
        } catch (JSONException e) {
            CCLogger.error(TAG, "addEventToCache", String.format("cannot cache event %s", oid), e);
        }
    }

    /**
     * Removes the event's entry, if there is one.
     */
    public synchronized void removeEventFromCache(String eventOid) {
        if (TextUtils.isEmpty(eventOid)) {
            return;
        }
        JSONArray current = getEntries();
        JSONArray kept = without(current, eventOid);
        // Nothing is written when the event had no entry.
        if (kept.length() != current.length()) {
            save(kept);
        }
    }

    /**
     * @return the entries of every event but the given one
     */
    private static JSONArray without(JSONArray current, String eventOid) {
        JSONArray kept = new JSONArray();
        for (int i = 0; i < current.length(); i++) {
            JSONObject entry = current.optJSONObject(i);
            // Entries that are not JSON objects are dropped here, so they are lost at the next
            // save. An entry without an oid is kept, since the empty string never equals the
            // non-empty oid of either caller.
            if (entry != null && !eventOid.equals(entry.optString(OID))) {
                kept.put(entry);
            }
        }
        return kept;
    }

    /**
     * Reads the entries from the app setting. The setting may hold a single object instead of an
     * array; unreadable text counts as no entries.
     */
    private JSONArray getEntries() {
        JSONArray entries = new JSONArray();
        AppSetting setting = AppSetting.settingForName(SETTING_NAME);
        String value = setting == null ? null : setting.getAttributeValue();
        if (!TextUtils.isEmpty(value)) {
            try {
                // A single stored object is read as a one-entry list.
                if (value.trim().startsWith("{")) {
                    entries.put(new JSONObject(value));
                } else {
                    entries = new JSONArray(value);
                }
            } catch (JSONException e) {
                CCLogger.warn(TAG, "getEntries", "unreadable " + SETTING_NAME + ": " + e.getMessage());
            }
        }
        return entries;
    }

    private void save(JSONArray newEntries) {
        // An empty list deletes the setting rather than storing "[]"; reading gives no entries in
        // both cases.
        if (newEntries.length() == 0) {
            AppSetting.deleteSettingForName(SETTING_NAME);
        } else {
            AppSetting.saveSettingValueForName(newEntries.toString(), SETTING_NAME);
        }
        if (DEBUG) {
            CCLogger.log(TAG, "save", String.format("%s events cached", newEntries.length()));
        }
    }
}
