package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * Hears how an asynchronous request goes: it started, it finished with a response, or it failed.
 *
 * @param <T> the kind of result the request hands back
 */
public interface HttpClientResultCallback<T> {

    /**
     * Called once, before the request is sent.
     */
    void didStartRequest();

    /**
     * Called with the HTTP status, the response headers and the result.
     */
    void didFinishRequest(int statusCode, HttpHeaders headers, T result);

    /**
     * Called instead of didFinishRequest when the request failed.
     */
    void didFinishWithError(HubError error);
}
