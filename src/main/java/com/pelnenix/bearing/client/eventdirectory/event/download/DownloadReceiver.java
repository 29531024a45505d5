package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.content.BroadcastReceiver;

/**
 * A receiver of download broadcasts. Downloads announce themselves through LocalBroadcastManager
 * with the actions named here, one set per kind of download ("event"). The intents carry the int
 * extra "progress" (when known), the download's event oid as "EventDownloadService.Extra.EventOid",
 * the event JSON text as "downloadJSONObject" and, for an error, the Serializable "exception".
 * Subclasses say what a broadcast does in onReceive.
 */
public abstract class DownloadReceiver extends BroadcastReceiver {

    private static final String ACTION_PREFIX = "com.pelnenix.download.";

    /**
     * @return the action sent when a download of the given kind starts
     */
    public static String getStartAction(String type) {
        return getAction(type, "START");
    }

    /**
     * @return the action sent when the overall percentage of a download changes
     */
    public static String getUpdateAction(String type) {
        return getAction(type, "UPDATE");
    }

    /**
     * @return the action sent when a download has completed and its content is ready
     */
    public static String getCompleteAction(String type) {
        return getAction(type, "COMPLETE");
    }

    /**
     * @return the action sent when a download failed
     */
    public static String getErrorAction(String type) {
        return getAction(type, "ERROR");
    }

    private static String getAction(String type, String stage) {
        // For example, type "event" and stage "UPDATE" give "com.pelnenix.download.event.UPDATE".
        // Senders and receivers match only when both build their actions through these methods.
        return ACTION_PREFIX + type + "." + stage;
    }
}
