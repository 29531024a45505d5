package com.pelnenix.bearing.client.eventguide.messaging.filter;

/**
 * The messages of a channel that came after the last one the device has: those after the stored
 * end time token.
 */
public class PendingMessagesHistoryFilter extends MessageHistoryFilter {

    /**
     * -1 is no real token. It marks that the device has nothing of the channel yet.
     */
    private final long endTimeToken;

    /**
     * @param endTimeToken the time token of the last message the device has, -1 when it has none
     */
    public PendingMessagesHistoryFilter(String channelName, long endTimeToken) {
        super(channelName);
        this.endTimeToken = endTimeToken;
    }

    /**
     * @return the time token after which messages are pending, -1 when none is stored
     */
    public long getEndTimeToken() {
        return endTimeToken;
    }
}
