package com.pelnenix.bearing.client.eventdirectory.event.download;

import org.json.JSONObject;

/**
 * What an EventDownloadTask is to download: the event, where its JSON is fetched from and who
 * asked for it.
 */
public class EventDownloadRequest {

    private final String eventOid;
    private final String directoryInfoUrl;
    private final JSONObject eventJSON;
    private final boolean userInitiated;

    /**
     * @param eventOid         the event to download
     * @param directoryInfoUrl the URL of the event's JSON (it may carry the event's secret as
     *                         "event_secret"), or null to fetch the JSON by oid from the Hub
     * @param eventJSON        the event's JSON when already known, or null
     * @param userInitiated    true when the user asked for the download
     */
    public EventDownloadRequest(String eventOid, String directoryInfoUrl, JSONObject eventJSON, boolean userInitiated) {
        // Nothing is checked or copied: any oid, null included, is accepted, and the JSON object
        // is the caller's own, so later changes to it are seen through getEventJSON.
        this.eventOid = eventOid;
        this.directoryInfoUrl = directoryInfoUrl;
        this.eventJSON = eventJSON;
        this.userInitiated = userInitiated;
    }

    public String getEventOid() {
        return eventOid;
    }

    public String getDirectoryInfoUrl() {
        return directoryInfoUrl;
    }

    /**
     * @return the event's JSON given with the request, may be null
     */
    public JSONObject getEventJSON() {
        return eventJSON;
    }

    public boolean isUserInitiated() {
        return userInitiated;
    }
}
