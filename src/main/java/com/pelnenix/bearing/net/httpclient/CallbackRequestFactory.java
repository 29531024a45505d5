package com.pelnenix.bearing.net.httpclient;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Builds the Volley requests of CompassAsyncVolleyClient and ties them to a result callback.
 */
public class CallbackRequestFactory {

    private static final String TAG = CallbackRequestFactory.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NETWORK;

    /**
     * Builds a request with the body's JSON text (none for a null body) and tells the callback it
     * started. A response reaches didFinishRequest with a CallbackResponse; a failure reaches
     * didFinishWithError.
     */
    public static NetworkQueue.CallbackRequest createRequest(int method, final String url,
                                                             final HttpClientResultCallback callback,
                                                             Object body) {
        Response.Listener<CallbackResponse> listener = new Response.Listener<CallbackResponse>() {
            @Override
            public void onResponse(CallbackResponse response) {
                if (DEBUG) CCLogger.log(TAG, "onResponse", url + " status=" + response.getStatusCode());
                // The headers are passed separately as well as inside the response.
                callback.didFinishRequest(response.getStatusCode(), response.getHeaders(), response);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every failure, error statuses included, reaches the callback only as a HubError.
                HubError hubError = HubError.fromException(error);
                if (DEBUG) CCLogger.log(TAG, "onErrorResponse", url + " error=" + hubError);
                callback.didFinishWithError(hubError);
            }
        };

        // A JSONObject body becomes its JSON text through toString.
        NetworkQueue.CallbackRequest request = new NetworkQueue.CallbackRequest(method, url,
                body == null ? null : body.toString(), listener, errorListener);
        // Called before this method returns, so it precedes any finish callback of this request.
        callback.didStartRequest();
        return request;
    }
}
