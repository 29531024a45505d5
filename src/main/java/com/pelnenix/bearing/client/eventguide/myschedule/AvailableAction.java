package com.pelnenix.bearing.client.eventguide.myschedule;

/**
 * The next schedule or check-in action a user can take on a session or schedule item.
 */
public enum AvailableAction {
    /**
     * Reordering these constants changes their ordinal() values.
     */
    NO_AVAILABLE_ACTION,
    ADD_TO_SCHEDULE,
    REMOVE_FROM_SCHEDULE,
    CHECKIN,
    CHECKED_IN
}
