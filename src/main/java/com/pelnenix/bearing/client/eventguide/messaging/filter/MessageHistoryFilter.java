package com.pelnenix.bearing.client.eventguide.messaging.filter;

/**
 * Says which part of a channel's message history to fetch.
 */
public abstract class MessageHistoryFilter {

    private final String channelName;

    /**
     * Only subclasses make filters. The subclass says which part of the history is fetched, and
     * the channel is common to all.
     */
    protected MessageHistoryFilter(String channelName) {
        this.channelName = channelName;
    }

    /**
     * @return the PubNub channel the history is of
     */
    public String getChannelName() {
        return channelName;
    }

    /**
     * The whole history of the channel.
     */
    public static class FullMessageHistoryFilter extends MessageHistoryFilter {

        public FullMessageHistoryFilter(String channelName) {
            super(channelName);
        }
    }
}
