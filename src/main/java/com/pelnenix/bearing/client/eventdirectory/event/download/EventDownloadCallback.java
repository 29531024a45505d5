package com.pelnenix.bearing.client.eventdirectory.event.download;

/**
 * Hears how an event download ended. Unlike the download broadcasts, it is called whether or not
 * the app is in the foreground, on the thread that ran the download.
 */
public interface EventDownloadCallback {

    /**
     * The event is downloaded, unpacked and ready to open.
     *
     * @param taskType      the kind of task (1: an event download)
     * @param status        0 for success
     * @param eventOid      the event downloaded
     * @param exception     null on success
     * @param userInitiated true when the user asked for the download
     */
    void onDownloadCompleted(int taskType, int status, String eventOid, Exception exception, boolean userInitiated);

    /**
     * The download failed; a paused download can be run again to resume.
     *
     * @param taskType      the kind of task (1: an event download)
     * @param status        the failure code reported by the task
     * @param eventOid      the event whose download failed
     * @param exception     what went wrong, may be null
     * @param userInitiated true when the user asked for the download
     */
    void onDownloadFailed(int taskType, int status, String eventOid, Exception exception, boolean userInitiated);
}
