package com.pelnenix.exception;

/**
 * A database operation failed. Unchecked, so storage calls need not declare it.
 */
public class DatabaseException extends RuntimeException {

    /**
     * Keeps the underlying failure as the cause so its stack trace is not lost.
     */
    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
