package com.pelnenix.bearing.client.global.service;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.apache.http.impl.EnglishReasonPhraseCatalog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A failed call to the Hub: what kind of failure it was, a message for the logs and the exception
 * behind it, if any.
 */
public class HubError {

    /**
     * The kinds of failure the callers tell apart.
     */
    public enum HubErrorCode {
        /** The Hub could not be reached in time or the connection broke. */
        CONNECT_EXCEPTION,
        /** Any failure without a kind of its own. */
        GENERIC_EXCEPTION,
        /** An image upload timed out. */
        IMAGE_UPLOAD_TIMEOUT,
        /** No connection could be made at all. */
        DEVICE_OFFLINE,
        /** The Hub answered 401: the access token is missing or no longer valid. */
        UNAUTHORIZED_REQUEST,
        /** The Hub answered 404. */
        ITEM_NOT_FOUND
    }

    /**
     * GENERIC_EXCEPTION until fromException finds a closer kind; a no-argument HubError keeps it.
     */
    private HubErrorCode statusCode = HubErrorCode.GENERIC_EXCEPTION;
    private String hubErrorMessage;
    private String message;
    private Exception exception;

    public HubError() {
    }

    /**
     * Builds the error for a failed request: no connection gives DEVICE_OFFLINE, a timeout or a
     * broken connection CONNECT_EXCEPTION, an HTTP 401 UNAUTHORIZED_REQUEST, an HTTP 404
     * ITEM_NOT_FOUND, anything else GENERIC_EXCEPTION. For an HTTP error the message is the
     * status's reason phrase (e.g. "Forbidden") and the Hub error message the response body.
     */
    public static HubError fromException(Exception exception) {
        HubError error = new HubError();
        error.exception = exception;
        // A null exception gives GENERIC_EXCEPTION with both messages null.
        if (exception == null) {
            return error;
        }
        error.message = exception.getMessage();
        // Falls back to the class name, e.g. "TimeoutError", so the Hub error message is not null
        // when the exception has no message.
        error.hubErrorMessage = exception.getMessage() != null
                ? exception.getMessage() : exception.getClass().getSimpleName();

        // Only a VolleyError carries a response. An HTTP answer is checked first, so it decides
        // the kind before the exception's class is looked at.
        NetworkResponse response = (exception instanceof VolleyError)
                ? ((VolleyError) exception).networkResponse : null;
        if (response != null) {
            int status = response.statusCode;
            // A status without a listed phrase gives a null reason, and the message becomes null.
            String reason = EnglishReasonPhraseCatalog.INSTANCE.getReason(status, Locale.US);
            error.message = reason;
            if (response.data != null && response.data.length > 0) {
                // The body is kept as UTF-8 text, e.g. the Hub's JSON error.
                error.hubErrorMessage = new String(response.data, StandardCharsets.UTF_8);
            } else {
                // e.g. "HTTP 403 Forbidden", or "HTTP 499" when there is no phrase.
                error.hubErrorMessage = "HTTP " + status + (reason != null ? " " + reason : "");
            }
            // Only 401 and 404 get kinds of their own; e.g. 500 gives GENERIC_EXCEPTION.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                error.statusCode = HubErrorCode.UNAUTHORIZED_REQUEST;
            } else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                error.statusCode = HubErrorCode.ITEM_NOT_FOUND;
            } else {
                error.statusCode = HubErrorCode.GENERIC_EXCEPTION;
            }
        } else if (exception instanceof NoConnectionError) {
            error.statusCode = HubErrorCode.DEVICE_OFFLINE;
        } else if (exception instanceof TimeoutError || exception instanceof IOException) {
            error.statusCode = HubErrorCode.CONNECT_EXCEPTION;
        } else {
            error.statusCode = HubErrorCode.GENERIC_EXCEPTION;
        }
        return error;
    }

    public HubErrorCode getStatusCode() {
        return statusCode;
    }

    /**
     * fromException never yields IMAGE_UPLOAD_TIMEOUT; that kind can be set here.
     */
    public void setStatusCode(HubErrorCode code) {
        this.statusCode = code;
    }

    public String getHubErrorMessage() {
        return hubErrorMessage;
    }

    public void setHubErrorMessage(String message) {
        this.hubErrorMessage = message;
    }

    /**
     * @return the short message of the failure: the HTTP reason phrase when the Hub answered with
     * an error status, else the exception's message (may be null)
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the exception behind this error, or null when there was none
     */
    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        // e.g. "HubError{ITEM_NOT_FOUND, HTTP 404 Not Found}".
        return "HubError{" + statusCode + ", " + hubErrorMessage + "}";
    }
}
