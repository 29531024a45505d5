package com.pelnenix.bearing.client.eventdirectory.event.download;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility.MigrationStatus;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;

/**
 * The part of an event task that readies the event's database once its file is in place, and
 * clears the archives the task left in the temp folder.
 */
public abstract class EventMigrationTask {

    private static final String TAG = EventMigrationTask.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

    /**
     * The event this task works on.
     */
    protected String eventOid;

    public EventMigrationTask(String eventOid) {
        this.eventOid = eventOid;
    }

    /**
     * Makes in the event's database what the app needs beyond the Hub's tables (see
     * EventDatabaseMigrationUtility). On success the observers of the app's events are told,
     * since the event's row was written just before and the event can now be opened.
     *
     * @return SUCCESS when the event's database is ready to use
     */
    protected MigrationStatus migrateEvent(String eventOid) {
        // The status is passed back unchanged, so the caller decides what a failed migration means
        // for the download.
        MigrationStatus status = EventDatabaseMigrationUtility.migrateEventDatabase(eventOid);
        if (DEBUG) {
            CCLogger.log(TAG, "migrateEvent", String.format("event %s: %s", eventOid, status));
        }
        // Observers are told only on SUCCESS, so a database that failed to migrate is never
        // announced as ready.
        if (status == MigrationStatus.SUCCESS) {
            ApplicationDelegate.getContext().getContentResolver().notifyChange(AppContentProvider.getEventsUri(), null);
        }
        return status;
    }

    /**
     * Deletes this event's downloaded archives, finished or not, from the temp folder.
     */
    protected void cleanupTempDirectory() {
        deleteTempArchives(eventOid);
    }

    /**
     * Deletes the event's downloaded archives, finished or not, from the temp folder.
     */
    static void deleteTempArchives(String eventOid) {
        // The finished ".zip" and the partial ".zip.download" of each of the four kinds are all
        // tried, eight paths in all, so a download stopped at any point leaves nothing behind.
        for (String archive : new String[] {
                EventRelatedPathHelper.getAssetArchiveTempPath(eventOid),
                EventRelatedPathHelper.getAssetArchiveTempPathWhileDownloading(eventOid),
                EventRelatedPathHelper.getAllEventThemesArchiveTempPath(eventOid),
                EventRelatedPathHelper.getAllEventThemesArchiveTempPathWhileDownloading(eventOid),
                EventRelatedPathHelper.getAllIconPacksArchiveTempPath(eventOid),
                EventRelatedPathHelper.getAllIconPacksArchiveTempPathWhileDownloading(eventOid),
                EventRelatedPathHelper.getDatabaseArchiveTempPath(eventOid),
                EventRelatedPathHelper.getDatabaseArchiveTempPathWhileDownloading(eventOid)}) {
            // Every path is null for an empty oid, so nothing is deleted then.
            if (archive == null) {
                continue;
            }
            File file = new File(archive);
            // A missing file is skipped. A failed delete is only logged, and the loop goes on with
            // the other archives.
            if (file.exists() && !file.delete()) {
                CCLogger.warn(TAG, "deleteTempArchives", "failed to delete " + file);
            }
        }
    }
}
