package com.pelnenix.bearing.client.eventguide.messaging.api;

/**
 * A PubNub channel on which two attendees talk to each other. The attendees are known by their
 * messaging ids.
 */
public class MessagingChannel {

    private final String name;
    private final String firstOid;
    private final String secondOid;

    /**
     * @param name      the PubNub channel name
     * @param firstOid  the messaging id of one attendee of the conversation
     * @param secondOid the messaging id of the other attendee
     */
    public MessagingChannel(String name, String firstOid, String secondOid) {
        this.name = name;
        this.firstOid = firstOid;
        this.secondOid = secondOid;
    }

    /**
     * @return the PubNub channel name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the attendee the given one talks to on this channel, or null when the given
     * attendee is not in the conversation.
     */
    public String getOtherOid(String userOid) {
        // A null userOid, or one that is neither attendee, gives null.
        String otherOid = null;
        if (userOid != null) {
            // The first attendee is checked first. If both oids are equal, the same oid comes
            // back.
            if (userOid.equals(firstOid)) {
                otherOid = secondOid;
            } else if (userOid.equals(secondOid)) {
                otherOid = firstOid;
            }
        }
        return otherOid;
    }

    @Override
    public String toString() {
        // The plain channel name, so log lines built with + show it.
        return name;
    }
}
