package com.pelnenix.bearing.client.model;

/**
 * The event that is open (selected) in the guide, as it was when this object was made.
 */
public class OpenedEvent {

    /**
     * This is read once when the object is made, so a later change of the selected event is not
     * seen here.
     */
    private final Event event;

    public OpenedEvent() {
        // This may be null when no event is open; every getter checks for that.
        event = Event.getSelectedEvent();
    }

    /**
     * Returns the opened event's down-sync URL (holding a ":time" placeholder), or null when no
     * event is open.
     */
    public String getSyncUrl() {
        return event == null ? null : event.getSyncUrl();
    }

    /**
     * Returns the opened event's oid, or null when no event is open.
     */
    public String getOid() {
        return event == null ? null : event.getOid();
    }

    /**
     * Returns the opened event's short name, or null when no event is open.
     */
    public String getShortName() {
        return event == null ? null : event.getShortName();
    }

    /**
     * Returns true when an event is open and it offers My Schedule.
     */
    public boolean isMyScheduleEnabled() {
        return event != null && event.isMyScheduleEnabled();
    }
}
