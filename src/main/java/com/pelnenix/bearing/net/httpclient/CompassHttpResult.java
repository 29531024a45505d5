package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.net.response.Result;

/**
 * What a synchronous request got back: the body parsed as JSON (if it was JSON), the error (null
 * when the Hub answered with a 2xx status) and the response headers.
 */
public class CompassHttpResult {

    private final Result result;
    private final HubError error;
    private final HttpHeaders headers;

    /**
     * Result and error can both be set: for an error status the synchronous client still keeps a
     * JSON body it parsed. That client never passes null headers.
     */
    public CompassHttpResult(Result result, HubError error, HttpHeaders headers) {
        this.result = result;
        this.error = error;
        this.headers = headers;
    }

    /**
     * @return the body parsed as a JSONObject or JSONArray, or null when the body was empty or not JSON
     */
    public Result getResult() {
        return result;
    }

    /**
     * @return why the request failed, or null when it succeeded
     */
    public HubError getError() {
        return error;
    }

    /**
     * @return the response headers; empty when no response came
     */
    public HttpHeaders getHeaders() {
        return headers;
    }
}
