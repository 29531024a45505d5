package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.content.ContentValues;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;

/**
 * Removes what downloading one event put on the device: its database (closed first), its asset
 * folder and any archives of a download left unfinished. The event's row in the app database
 * stays, marked not downloaded; callers that want the row gone delete it themselves.
 */
public class EventRemovalTask {

    private static final String TAG = EventRemovalTask.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

    private final String eventOid;

    public EventRemovalTask(String eventOid) {
        this.eventOid = eventOid;
    }

    /**
     * Removes the event's downloaded files and marks it not downloaded, then tells the
     * observers of the events list. An empty oid is ignored.
     */
    public void removeEvent() {
        if (TextUtils.isEmpty(eventOid)) {
            CCLogger.warn(TAG, "removeEvent", "no event oid given");
            return;
        }
        // Closed before its files are deleted, so no open handle is left on a database file that
        // is about to disappear.
        StorageManager.getInstance().closeEventDatabase(eventOid);

        FileManager fileManager = FileManager.getInstance();
        fileManager.deleteDirectory(new File(EventRelatedPathHelper.getEventFolder(eventOid)));
        String databaseFolder = EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid);
        // The database folder may come back null; then only the event folder and the archives are
        // removed, and the row is still marked.
        if (databaseFolder != null) {
            fileManager.deleteDirectory(new File(databaseFolder));
        }
        EventMigrationTask.deleteTempArchives(eventOid);

        ContentValues values = new ContentValues();
        values.put("is_downloaded", 0);
        // rows is 0 when the app database has no row for this oid; that is only logged and the
        // removal goes on.
        int rows = StorageManager.getInstance().getDatabaseQueryHelper()
                .update(DBContextType.APP, "events", values, "oid = ?", new String[] {eventOid});
        if (DEBUG) {
            CCLogger.log(TAG, "removeEvent", String.format("removed event %s, %s rows marked not downloaded", eventOid, rows));
        }

        // Observers are told even when no row changed, so the lists read the events again either
        // way.
        ApplicationDelegate.getContext().getContentResolver().notifyChange(AppContentProvider.getEventsUri(), null);
    }
}
