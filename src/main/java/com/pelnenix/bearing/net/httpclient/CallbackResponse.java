package com.pelnenix.bearing.net.httpclient;

/**
 * What an asynchronous request got back: the HTTP status, the response headers and the body.
 */
public class CallbackResponse {

    private final int statusCode;
    private final HttpHeaders headers;
    private final String body;

    /**
     * All three are kept as given; a null body makes toString return null.
     */
    public CallbackResponse(int statusCode, HttpHeaders headers, String body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    /**
     * @return the response body as text, so callers can parse it as JSON
     */
    @Override
    public String toString() {
        return body;
    }
}
