package com.pelnenix.bearing.client.eventguide.messaging.filter;

/**
 * The newest messages of a channel, as many as the count.
 */
public class LastMessageHistoryFilter extends MessageHistoryFilter {

    /**
     * Stored as given. This class places no bound on it.
     */
    private final int count;

    public LastMessageHistoryFilter(String channelName, int count) {
        super(channelName);
        this.count = count;
    }

    /**
     * @return how many of the newest messages to fetch
     */
    public int getCount() {
        return count;
    }
}
