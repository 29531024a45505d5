package com.pelnenix.exception;

/**
 * A file download failed or was stopped before the whole file arrived. The part already written
 * may be fetched again later, so the download counts as paused rather than lost.
 */
public class DownloadException extends Exception {

    /**
     * For failures found here that have no underlying exception, such as a stop or a non-2xx
     * status.
     */
    public DownloadException(String message) {
        super(message);
    }

    /**
     * Wraps an I/O failure, keeping it as the cause.
     */
    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
