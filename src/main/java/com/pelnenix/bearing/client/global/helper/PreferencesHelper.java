/*
 * Reads and writes the app-wide settings in the default shared preferences, each under its own
 * fixed key with a typed getter and setter. The preferences are looked up anew on each call, and
 * every write goes through apply, so the new value is seen at once in memory while the disk write
 * is queued. Unset keys fall back to 0 for the database version and sync dates, false for the
 * startup and screenshot flags, true for first load and null for the password.
 */
package com.pelnenix.bearing.client.global.helper;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.UUID;

/**
 * The app-wide settings kept in the default shared preferences.
 */
public class PreferencesHelper {

    private static final String APP_DB_VERSION = "app_db_version";
    private static final String APP_STARTUP_TASK_FINISHED = "app_startup_task_finished";
    private static final String APP_DB_ENCRYPTED_PASSWORD = "app_db_encrypted_password";
    private static final String LAST_DIRECTORY_SYNC_DATE_PUBLIC = "last_directory_sync_date_public";
    private static final String LAST_DIRECTORY_SYNC_DATE_PREVIEW = "last_directory_sync_date_preview";
    /**
     * Combined with an event oid into one key per event, e.g. oid "abc" gives "last_user_abc".
     */
    private static final String LAST_USER_PREFIX = "last_user_";
    private static final String SCREENSHOT_MODE = "screenshot_mode";
    private static final String DEVICE_ID = "device_id";
    private static final String FIRST_LOAD = "first_load";

    private static SharedPreferences getPreferences() {
        // Looked up on every call rather than cached in a field.
        return PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext());
    }

    /**
     * @return the version of the app database in place, 0 when none was made
     */
    public static int getAppDbVersion() {
        // A result of 0 means no version has ever been stored.
        return getPreferences().getInt(APP_DB_VERSION, 0);
    }

    public static void setAppDbVersion(int version) {
        getPreferences().edit().putInt(APP_DB_VERSION, version).apply();
    }

    public static boolean getIsAppStartupTaskFinished() {
        return getPreferences().getBoolean(APP_STARTUP_TASK_FINISHED, false);
    }

    public static void setIsAppStartupTaskFinished(boolean finished) {
        getPreferences().edit().putBoolean(APP_STARTUP_TASK_FINISHED, finished).apply();
    }

    public static String getAppDbEncryptedPassword() {
        // Null until a password has been stored.
        return getPreferences().getString(APP_DB_ENCRYPTED_PASSWORD, null);
    }

    public static void setAppDbEncryptedPassword(String encryptedPassword) {
        getPreferences().edit().putString(APP_DB_ENCRYPTED_PASSWORD, encryptedPassword).apply();
    }

    public static long getLastDirectorySyncDatePublic() {
        // A result of 0 means no sync date has been stored yet.
        return getPreferences().getLong(LAST_DIRECTORY_SYNC_DATE_PUBLIC, 0);
    }

    public static void setLastDirectorySyncDatePublic(long date) {
        getPreferences().edit().putLong(LAST_DIRECTORY_SYNC_DATE_PUBLIC, date).apply();
    }

    public static long getLastDirectorySyncDatePreview() {
        return getPreferences().getLong(LAST_DIRECTORY_SYNC_DATE_PREVIEW, 0);
    }

    public static void setLastDirectorySyncDatePreview(long date) {
        getPreferences().edit().putLong(LAST_DIRECTORY_SYNC_DATE_PREVIEW, date).apply();
    }

    /**
     * Keeps the last user signed in to an event.
     */
    public static void setLastUser(String user, String eventOid) {
        // A null eventOid still makes a key, "last_user_null", through string concatenation.
        getPreferences().edit().putString(LAST_USER_PREFIX + eventOid, user).apply();
    }

    public static boolean getIsScreenshotMode() {
        return getPreferences().getBoolean(SCREENSHOT_MODE, false);
    }

    /**
     * @return this install's device id, made on first use
     */
    public static String getDeviceId() {
        String deviceId = getPreferences().getString(DEVICE_ID, null);
        // The first call finds nothing, makes a random UUID and stores it, so later calls return
        // that same id.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            getPreferences().edit().putString(DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    public static boolean getIsFirstLoad() {
        // Defaults to true, so a fresh install counts as a first load until setIsFirstLoad(false)
        // is called.
        return getPreferences().getBoolean(FIRST_LOAD, true);
    }

    public static void setIsFirstLoad(boolean firstLoad) {
        getPreferences().edit().putBoolean(FIRST_LOAD, firstLoad).apply();
    }
}
