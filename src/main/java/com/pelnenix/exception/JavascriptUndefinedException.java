package com.pelnenix.exception;

/**
 * A list template's JavaScript did not define what was asked of it (a function or a result is
 * undefined), or failed while it ran.
 */
public class JavascriptUndefinedException extends Exception {

    /**
     * For a missing function or result, where there is no underlying error.
     */
    public JavascriptUndefinedException(String message) {
        super(message);
    }

    /**
     * Keeps the error the script raised as the cause.
     */
    public JavascriptUndefinedException(String message, Throwable cause) {
        super(message, cause);
    }
}
