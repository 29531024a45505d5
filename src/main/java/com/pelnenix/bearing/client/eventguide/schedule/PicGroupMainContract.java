package com.pelnenix.bearing.client.eventguide.schedule;

/**
 * The columns of a schedule filter group (a row of
 * {@link com.pelnenix.bearing.client.util.db.EventContentProvider#GROUP_MAIN_TABLE_NAME}).
 */
public final class PicGroupMainContract {

    /**
     * A group's summary: column 0 its _id, column 1 its name.
     */
    public static final String[] SUMMARY_PROJECTION = {"rowid AS _id", "name"};

    /**
     * Holds only the projection. No instances are made.
     */
    private PicGroupMainContract() {
    }
}
