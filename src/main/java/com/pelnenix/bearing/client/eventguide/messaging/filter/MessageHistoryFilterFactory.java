/*
 * Converts between integer filter-type codes and the MessageHistoryFilter for a channel, in both
 * directions. filterFromType maps 1 to a pending filter, 2 to a last-message filter and any other
 * code to a full-history filter. typeForFilter maps back to 0, 1 or 2, and to -1 for anything
 * else. The pending filter is seeded from history stored on the device for the channel's other
 * participant, using the stored end token. Any step that fails falls back to a pending filter with
 * token -1.
 */
package com.pelnenix.bearing.client.eventguide.messaging.filter;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public abstract class MessageHistoryFilterFactory {

    private final static String TAG = MessageHistoryFilterFactory.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;

    protected static MessageHistoryFilter buildPendingHistoryFilter(MessagingChannel channel) {
        MessageHistoryFilter filter = null;
        // Holds the caught exception so that the finally block can decide whether it is worth
        // logging.
        Exception ioException = null;

        // Resolves the participant other than the current user; a null result skips the device
        // lookup, logs an error and ends at the default filter.
        String otherAttendeeOid = channel.getOtherOid(User.getInstance().getOid());

        // if a time token is stored on device, fetch messages from it
        if (otherAttendeeOid != null) {
            // Stored history is looked up by channel name and then read for the other attendee;
            // read returns false when nothing is loaded, leaving filter null.
            MessageHistory messageHistory = new MessageHistory(channel.getName());
            try {

                // if able to read message history from device
                if (messageHistory.read(otherAttendeeOid)) {
                    MessageHistory.TimeToken startToken = messageHistory.getStartToken();
                    MessageHistory.TimeToken endToken = messageHistory.getEndToken();

                    if (DEBUG) {
                        CCLogger.log(TAG, "buildPendingHistoryFilter",
                                "Setting message filter for channel = " + channel + " to "
                                + ", startTime = " + startToken
                                + ", endTime = " + endToken);
                    }
                    // if have a least an end token, fetch messages since that end token
                    if (endToken != null) {
                        filter = new PendingMessagesHistoryFilter(channel.getName(),
                                                                  endToken.getValue());
                    }

                }
            } catch(InvalidKeyException |
                    IllegalArgumentException |
                    NoSuchAlgorithmException |
                    NoSuchPaddingException |
                    IOException e) {
                // read can fail while setting up the cipher as well as on I/O, and every such
                // failure leaves filter null, so the default below applies.
                ioException = e;
            } finally {
                // log the error, unless it is a FileNotFoundException
                if (ioException != null && !(ioException instanceof FileNotFoundException)) {
                    CCLogger.error(TAG, "buildPendingHistoryFilter",
                            "Failed to generate message history filter", ioException);
                }
            }
        } else {
            CCLogger.error(TAG, "buildPendingHistoryFilter",
                    "Failed to generate message history filter - other attendee oid is not " +
                    "defined for channel = " + channel);
        }

        // this is the default message history filter
        if (filter == null) {
            // Every failure path, and a history with no end token, ends here with a pending filter
            // built with token -1.
            filter = new PendingMessagesHistoryFilter(channel.getName(), -1);
        }

        return filter;
    }

    protected static MessageHistoryFilter buildLastMessageHistoryFilter(MessagingChannel channel) {
        return new LastMessageHistoryFilter(channel.getName(), 1);
    }

    protected static MessageHistoryFilter buildFullMessageHistoryFilter(MessagingChannel channel) {
        return new MessageHistoryFilter.FullMessageHistoryFilter(channel.getName());
    }

    /**
     * Returns null after logging when channel is null. Codes 0, 7 or -1 all reach the default
     * branch and yield a full-history filter.
     */
    public static MessageHistoryFilter filterFromType(MessagingChannel channel, int filterType) {

        if (DEBUG) {
            CCLogger.log(TAG, "filterFromType", "Getting message history filter for channel = " +
                    channel + ", filterType = " + filterType);
        }

        MessageHistoryFilter filter = null;

        if (channel == null) {
            CCLogger.error(TAG, "filterFromType", "Cannot get filter for undefined channel.");
        } else {
            switch(filterType) {
                // pending messages
                case 1:
                    filter = buildPendingHistoryFilter(channel);
                    break;

                // last message
                case 2:
                    filter = buildLastMessageHistoryFilter(channel);
                    break;

                // full message history
                default:
                    filter = buildFullMessageHistoryFilter(channel);
            }
        }

        return filter;
    }

    /**
     * Inverse of filterFromType, and the round trip holds for all three kinds: full gives 0, which
     * filterFromType sends to its default branch, giving full again. Pending gives 1 and
     * last-message gives 2. Null or any other filter gives -1.
     */
    public static int typeForFilter(MessageHistoryFilter filter) {
        int type = -1;

        if (filter instanceof MessageHistoryFilter.FullMessageHistoryFilter) {
            type = 0;
        } else if (filter instanceof PendingMessagesHistoryFilter) {
            type = 1;
        } else if (filter instanceof LastMessageHistoryFilter ) {
            type = 2;
        }

        return type;
    }
}
