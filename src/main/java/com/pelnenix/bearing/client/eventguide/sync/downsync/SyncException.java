package com.pelnenix.bearing.client.eventguide.sync.downsync;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * A sync step that failed: the Hub refused or could not be reached, or what it answered could not
 * be read or stored.
 */
public class SyncException extends Exception {

    /**
     * A failed request to the Hub.
     */
    public SyncException(HubError error) {
        // A null error still gives a message and no cause; otherwise the cause is the exception
        // the Hub error carries, if it has one.
        super(error == null ? "request to the Hub failed" : error.toString(), error == null ? null : error.getException());
    }

    /**
     * A failure with the exception behind it.
     */
    public SyncException(Exception cause) {
        super(cause);
    }

    /**
     * A failure described by the message.
     */
    public SyncException(String message) {
        super(message);
    }
}
