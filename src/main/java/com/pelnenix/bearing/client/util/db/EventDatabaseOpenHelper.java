package com.pelnenix.bearing.client.util.db;

import android.content.Context;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRelatedPathHelper;

import java.io.File;

/**
 * Opens the database of one event: the file the event download (or the bundled-event unpack)
 * put in that event's database folder.
 */
public class EventDatabaseOpenHelper extends DatabaseHelper {

    /**
     * Names the database and locates its file: the name given to the superclass, getDBName and
     * getDatabaseFile all derive from this oid.
     */
    private final String eventOid;

    public EventDatabaseOpenHelper(Context context, String eventOid) {
        super(context, StorageManager.getEventDBName(eventOid));
        this.eventOid = eventOid;
    }

    @Override
    public DBContext.DBContextType getDBContextType() {
        return DBContext.DBContextType.EVENT;
    }

    /**
     * @return "<oid>.sqlite3", null without an event oid
     */
    @Override
    public String getDBName() {
        return eventOid == null ? null : StorageManager.getEventDBName(eventOid);
    }

    /**
     * Event databases come from the Hub without a password.
     */
    @Override
    protected String getDatabasePassword() {
        return "";
    }

    /**
     * Never called: an event database always has its (empty) password.
     */
    @Override
    protected void setDatabasePassword(String password) {
    }

    @Override
    protected File getDatabaseFile() {
        // This folder and file name are the same ones BundledEventUnpacker writes, so an unpacked
        // bundled event opens here just as a downloaded one does.
        return new File(EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid),
                EventRelatedPathHelper.getDatabaseDestinationFilename(eventOid));
    }
}
