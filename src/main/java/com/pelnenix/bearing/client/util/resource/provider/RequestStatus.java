package com.pelnenix.bearing.client.util.resource.provider;

/**
 * Sent by the download queue when a request ended without a result, e.g. with status "fail"
 * when the download failed.
 */
public class RequestStatus {

    /**
     * The request the status is about.
     */
    public LoadableRequest request;

    /**
     * What became of the request, e.g. "fail".
     */
    public String status;
}
