package com.pelnenix.bearing.client.debug.util;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.Date;

import org.json.JSONArray;

/**
 * The debug log of the event down-sync: when a sync started and ended and what each change page
 * held. It exists only while sync debugging is on; errors of the sync are logged either way.
 */
public class SyncLogger {

    private static final String TAG = SyncLogger.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    /**
     * Made on first request. getSyncLogger is synchronized, so only one instance is ever made.
     */
    private static SyncLogger syncLogger;

    private long startTime;

    private SyncLogger() {
    }

    /**
     * Returns the sync logger, or null when sync debugging is off (as in a release build).
     */
    public static synchronized SyncLogger getSyncLogger() {
        // Callers must check for null: when sync debugging is off, no logger is made.
        if (!DEBUG) {
            return null;
        }
        if (syncLogger == null) {
            syncLogger = new SyncLogger();
        }
        return syncLogger;
    }

    /**
     * Notes the start of a sync, in milliseconds since the epoch.
     */
    public void logStartTime(long startTime) {
        this.startTime = startTime;
        CCLogger.log(TAG, "logStartTime", "sync started at " + new Date(startTime));
    }

    /**
     * Notes the end of a sync, in milliseconds since the epoch, with how long it took.
     */
    public void logEndTime(long endTime) {
        // The duration is measured from the last logStartTime. For example, a start at 1000 and an
        // end at 4500 give 3500 ms. Without a start call, startTime is 0 or left over from the
        // previous sync.
        CCLogger.log(TAG, "logEndTime", String.format("sync ended at %s after %s ms", new Date(endTime), endTime - startTime));
    }

    /**
     * Notes what a request of the sync answered.
     */
    public void logResponse(String url, JSONArray response) {
        // response must not be null; its length is printed before the whole array.
        CCLogger.log(TAG, "logResponse", String.format("%s answered %s items: %s", url, response.length(), response));
    }

    /**
     * Logs an error of the sync.
     */
    public static void logError(String tag, String method, String message) {
        // Static, so errors are logged even when getSyncLogger returns null.
        CCLogger.error(tag, method, message);
    }

    /**
     * Logs an error of the sync with the exception behind it.
     */
    public static void logError(String tag, String method, String message, Exception exception) {
        CCLogger.error(tag, method, message, exception);
    }
}
