package com.pelnenix.bearing.client.util;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Says whether the user may change My Schedule for a session. Each check returns 0 when allowed,
 * otherwise the string resource of the message that tells the user why not.
 */
public class EntityPolicyHelper {

    private static final String TAG = EntityPolicyHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    /**
     * A session may be added while it is in the event and has a place left: a full session
     * (session capacity on, marked full, not yet in the schedule) is refused.
     *
     * @return 0 when allowed, else the message's string resource
     */
    public int isAddingSessionAllowed(String sessionOid) {
        // Resource ids are never 0, so 0 cannot be mistaken for a message.
        int messageId = 0;
        // A null oid is not looked up and counts as unavailable.
        Session session = sessionOid == null ? null : SyncObject.findFirstByOid(Session.class, sessionOid);
        if (session == null) {
            messageId = R.string.schedule_policy_session_unavailable;
        } else if (session.getCapacityStatus() == 1) {
            messageId = R.string.schedule_policy_session_full;
        }
        if (DEBUG) {
            CCLogger.log(TAG, "isAddingSessionAllowed", sessionOid + " -> " + messageId);
        }
        return messageId;
    }

    /**
     * An entity may be taken off the schedule while the selected event lets attendees manage
     * their sessions; when it does not, the organizer sets the schedule and removing is refused.
     *
     * @return 0 when allowed, else the message's string resource
     */
    public int isRemovingFromScheduleAllowed(String entityOid) {
        Event event = Event.getSelectedEvent();
        // With no selected event, the schedule counts as locked.
        int messageId = event != null && event.isSessionSchedulingEnabled()
                ? 0
                : R.string.schedule_policy_schedule_locked;
        if (DEBUG) {
            CCLogger.log(TAG, "isRemovingFromScheduleAllowed", entityOid + " -> " + messageId);
        }
        return messageId;
    }
}
