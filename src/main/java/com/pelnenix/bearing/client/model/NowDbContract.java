package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Changes of the user's own event data that take more than one table.
 */
public class NowDbContract {

    /**
     * The user's schedule items.
     */
    public static class ScheduleItem {

        private static final String TAG = ScheduleItem.class.getSimpleName();
        private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

        /**
         * Deletes a custom schedule item the user made, with its invitees, here and on the Hub
         * (queued when offline), and tells the My Schedule list. Makes network calls, so it must
         * not run on the main thread.
         *
         * @param oid the schedule item's oid
         */
        public static void removeCustomScheduleItem(String oid) {
            // The result is only logged. The invitees are deleted and the list is told in every
            // case.
            int result = MyScheduleHandler.removeFromSchedule("schedule_items", oid);
            if (DEBUG) {
                CCLogger.log(TAG, "removeCustomScheduleItem", "oid = " + oid + ", result = " + result);
            }
            // Invitees are matched by the item's oid, so this must use the same oid that was
            // removed.
            SyncObject.deleteByCriteria(ScheduleItemInvitee.class, null, "schedule_item_oid = ?", new String[]{oid});

            // The URI is built for the event selected at the time of the call, so observers of
            // that event's my-schedule list reload.
            ApplicationDelegate.getContext().getContentResolver().notifyChange(
                    EventContentProvider.buildListUri(Event.getSelectedEvent(), "my-schedule").build(), null);
        }
    }
}
