package com.pelnenix.bearing.client.notifications;

import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONArray;

/**
 * Keeps which events this device takes notifications for. The app has no push service: an
 * event's notifications are fetched from the Hub while the device is subscribed to it. The
 * subscriptions are the oids in the app setting "notificationSubscribedEventOids" (a JSON array).
 */
public class NotificationSyncHelper {

    private static final String TAG = NotificationSyncHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    private static final String SETTING_NAME = "notificationSubscribedEventOids";
    /**
     * One lock covers each read-change-save. Without it, two calls could read the same list, and
     * the later save would drop the other call's oid.
     */
    private static final Object LOCK = new Object();

    private NotificationSyncHelper() {
    }

    /**
     * Subscribes the device to the event's notifications, e.g. once the event is downloaded.
     * Subscribing again changes nothing; an empty oid is ignored.
     */
    public static void registerForEventNotifications(String eventOid) {
        if (TextUtils.isEmpty(eventOid)) {
            return;
        }
        synchronized (LOCK) {
            JSONArray oids = readSubscriptions();
            if (indexOf(oids, eventOid) < 0) {
                oids.put(eventOid);
                saveSubscriptions(oids);
            }
        }
        if (DEBUG) {
            CCLogger.log(TAG, "registerForEventNotifications", "subscribed to event " + eventOid);
        }
    }

    /**
     * Ends the device's subscription to the event's notifications at once, e.g. when the user
     * logs out of it; nothing is left queued to send later. An empty oid is ignored.
     */
    public static void unsubscribeFromNotificationsWithoutQueueing(String eventOid) {
        if (TextUtils.isEmpty(eventOid)) {
            return;
        }
        synchronized (LOCK) {
            JSONArray oids = readSubscriptions();
            int index = indexOf(oids, eventOid);
            if (index >= 0) {
                oids.remove(index);
                saveSubscriptions(oids);
            }
        }
        if (DEBUG) {
            CCLogger.log(TAG, "unsubscribeFromNotificationsWithoutQueueing", "unsubscribed from event " + eventOid);
        }
    }

    /**
     * @return true when the device takes the event's notifications
     */
    static boolean isSubscribed(String eventOid) {
        // eventOid must not be null, because indexOf calls equals on it. Unlike the public
        // methods, there is no empty check here.
        return indexOf(readSubscriptions(), eventOid) >= 0;
    }

    private static int indexOf(JSONArray oids, String eventOid) {
        for (int i = 0; i < oids.length(); i++) {
            // optString turns a non-string entry into text, so a number 12 in the array matches
            // "12".
            if (eventOid.equals(oids.optString(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unreadable text counts as no subscriptions.
     */
    private static JSONArray readSubscriptions() {
        Object oids = SettingsHelper.settingJSONForName(SETTING_NAME, DBContext.DBContextType.APP);
        // A missing setting, or one that is not an array, gives a new empty array that callers can
        // add to.
        return oids instanceof JSONArray ? (JSONArray) oids : new JSONArray();
    }

    private static void saveSubscriptions(JSONArray oids) {
        // An empty list deletes the setting instead of saving "[]". readSubscriptions reads both
        // as no subscriptions.
        if (oids.length() == 0) {
            AppSetting.deleteSettingForName(SETTING_NAME);
        } else {
            AppSetting.saveSettingValueForName(oids.toString(), SETTING_NAME);
        }
    }
}
