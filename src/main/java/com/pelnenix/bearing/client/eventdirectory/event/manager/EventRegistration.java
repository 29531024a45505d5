package com.pelnenix.bearing.client.eventdirectory.event.manager;

import android.text.TextUtils;

import com.pelnenix.bearing.client.eventdirectory.event.download.EventRelatedPathHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;

/**
 * Registers where an event's database lives on the device, once its download has arrived and
 * before it is unpacked there.
 */
public class EventRegistration {

    private static final String TAG = EventRegistration.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

    private final String eventOid;

    public EventRegistration(String eventOid) {
        this.eventOid = eventOid;
    }

    /**
     * Readies the event's database location: no handle on an earlier copy of the database stays
     * open there, so the copy being unpacked is the one opened next. The unpack makes the folder
     * when it writes the file. An empty oid is ignored.
     */
    public void register() {
        if (TextUtils.isEmpty(eventOid)) {
            CCLogger.warn(TAG, "register", "no event oid given");
            return;
        }
        // Closing any open handle here means the next open reads the copy that is unpacked, not
        // the one it replaces.
        StorageManager.getInstance().closeEventDatabase(eventOid);
        // The path is built only for the log; nothing is created or checked on disk.
        if (DEBUG) {
            File databaseFile = new File(EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid),
                    EventRelatedPathHelper.getDatabaseDestinationFilename(eventOid));
            CCLogger.log(TAG, "register", String.format("event %s has its database at %s", eventOid, databaseFile));
        }
    }
}
