package com.pelnenix.bearing.net.httpclient;

/**
 * What a GenericCallbackRequest got back: the HTTP status, the response headers and the result
 * made from the body.
 *
 * @param <T> the kind of result
 */
public class GenericCallbackResponse<T> {

    /**
     * Public and mutable; GenericCallbackRequest fills them from one network response and the
     * subclass's conversion.
     */
    public int statusCode;
    public HttpHeaders headers;
    public T result;

    public GenericCallbackResponse(int statusCode, HttpHeaders headers, T result) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.result = result;
    }
}
