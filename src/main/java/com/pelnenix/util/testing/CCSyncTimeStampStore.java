package com.pelnenix.util.testing;

import android.content.Context;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Keeps when the syncs last finished, in the app's preferences, so that test tools can tell when
 * a sync has run.
 */
public class CCSyncTimeStampStore {

    /**
     * Test tools read the values under these names, so the names must not change.
     */
    private static final String PREFERENCES_NAME = "cc_sync_time_stamps";
    private static final String USER_AGGREGATE_SYNC = "userAggregateSyncTimeStamp";

    private static CCSyncTimeStampStore instance;

    private CCSyncTimeStampStore() {
    }

    /**
     * synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized CCSyncTimeStampStore getInstance() {
        if (instance == null) {
            instance = new CCSyncTimeStampStore();
        }
        return instance;
    }

    /**
     * Records now as the time the user aggregate sync last finished.
     */
    public void saveUserAggregateSyncTimeStamp() {
        // The time is stored in milliseconds since the epoch. apply() updates the in-memory
        // preferences at once and writes to disk later.
        ApplicationDelegate.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putLong(USER_AGGREGATE_SYNC, System.currentTimeMillis()).apply();
    }
}
