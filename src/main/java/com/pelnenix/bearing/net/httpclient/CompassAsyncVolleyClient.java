/*
 * Sends JSON requests through the shared Volley queue in NetworkQueue, and downloads raw bytes.
 * The constructor fills one header map once. get, post, put and delete all pass that map to
 * doRequest, which builds a request through CallbackRequestFactory, lays these headers over the
 * request's own, sets a retry policy and queues it. getFile takes a separate path: it builds its
 * own request with only the standard headers plus the caller's, and reports bytes or a HubError
 * straight to the callback.
 */
package com.pelnenix.bearing.net.httpclient;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.util.DebugConstants;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asynchronous HTTP Client that wraps around Volley.
 * This client can perform
 *
 * GET
 * POST
 * PUT
 * DELETE and
 * D/L BYTES.
 */
public class CompassAsyncVolleyClient {
    private final static String TAG = CompassAsyncVolleyClient.class.getSimpleName();

    /**
     * Shared by every request this client sends except getFile's downloads.
     */
    Map<String, String> headers = null;

    /**
     * Header values are read once here, so a later change of user agent, device id or locale
     * reaches only clients built afterwards. Example: a default locale of en_US is sent as
     * "Accept-Language: en-US".
     */
    public CompassAsyncVolleyClient() {
        headers = new HashMap<String, String>();
        headers.put("User-Agent", WebServiceClientHelper.getInstance()
                .userAgent());
        headers.put("Udid", WebServiceClientHelper.getInstance()
                .getDeviceUdid());
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("Cache-Control", "no-cache");
        headers.put("PelneNix-Release",
                HttpHeaders.PELNENIX_RELEASE_VALUE);

        Locale current = Locale.getDefault();
        if (current != null) {
            String localeString = current.toString();
            if (localeString != null) {
                localeString = localeString.replaceAll("_", "-");
                headers.put("Accept-Language", localeString);
            }
        }
        headers.put("Accept-Encoding", "gzip");
    }

    /**
     * Changes the shared map, so the header goes on every later request from this client and
     * replaces any earlier value with the same name, the constructor's defaults included.
     */
    public void addHeader(String header, String value) {
        headers.put(header, value);
    }

    public void get(final String url, final HttpClientResultCallback callback) {
        // Attach all the necessary headers...
        this.doRequest(Request.Method.GET, url, callback, null, headers);
    }

    public void post(final String url, final HttpClientResultCallback callback) {
        this.doRequest(Request.Method.POST, url, callback, null, headers);
    }

    public void post(
            final String url,
            final JSONObject postData,
            final HttpClientResultCallback callback) {
        this.doRequest(Request.Method.POST, url, callback, postData, headers);
    }

    public void put(
            final String url,
            final JSONObject putData,
            final HttpClientResultCallback callback
    ) {
        this.doRequest(Request.Method.PUT, url, callback, putData, headers);
    }

    public void delete(
            final String url,
            final HttpClientResultCallback callback
    ) {
        this.doRequest(Request.Method.DELETE, url, callback, null, headers);
    }

    private void doRequest(int method, final String url, final HttpClientResultCallback delegate, final JSONObject jsonObject,
                           Map<String, String> headers) {

        NetworkQueue.CallbackRequest request = CallbackRequestFactory.createRequest(method, url, delegate,
                jsonObject);

        // Headers must be on the request before it is queued, because Volley reads getHeaders on
        // its own thread once the request is dispatched; putAll lets this client's values replace
        // same-named ones the request set for itself.
        request.addAllHeaders(headers);

        // The first timeout is 8000 ms, with up to 5 retries and so six attempts in all. Volley
        // grows the timeout after each attempt by the backoff multiplier, so with its default the
        // waits run 8 s, 16 s, 32 s and so on. Retries apply to POST and PUT too, resending the
        // same body.
        request.setRetryPolicy(new DefaultRetryPolicy(8000, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        if (DebugConstants.DEBUG_NETWORK) {
            // Debug logging only; a failure to decode the body is ignored, so the request is still
            // queued below.
            try {
                // getBody is null for a request with no JSON body, which logs no body.
                byte[] body = request.getBody();
                Log.i(TAG, "request: " + request.toString() + (body == null ? "" : new String(body, "UTF-8")));
            } catch (UnsupportedEncodingException ex) {
                // swallow
            }
        }

        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    /**
     * newHeaders are added to the standard headers of this download request only.
     */
    public void getFile(final String url, Map<String, String> newHeaders, final HttpClientResultCallback<byte[]> callback) {
        // Starts from the standard headers only (user agent, release and Udid when known), not
        // this client's shared map, so Accept, Content-Type and Accept-Language are not sent;
        // newHeaders are put afterwards and win on a clash.
        final Map<String, String> requestHeaders = NetworkQueue.insertStandardHeaders(null);
        if (newHeaders != null) {
            requestHeaders.putAll(newHeaders);
        }
        Response.Listener<GenericCallbackResponse<byte[]>> listener = new Response.Listener<GenericCallbackResponse<byte[]>>() {
            @Override
            public void onResponse(GenericCallbackResponse<byte[]> response) {

                // A null response is reported as status 0 with no headers or data, rather than as
                // an error.
                if (response != null) {
                    callback.didFinishRequest(response.statusCode, response.headers, response.result);
                } else {
                    callback.didFinishRequest(0, null, null);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callback.didFinishWithError(HubError.fromException(volleyError));
            }
        };

        // Overriding getHeaders makes Volley send requestHeaders, and convertResponseData hands
        // back the body bytes unchanged, so the callback gets the file exactly as received.
        GenericCallbackRequest<byte[]> request = new GenericCallbackRequest<byte[]>(Request.Method.GET, url, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return requestHeaders;
            }

            @Override
            protected byte[] convertResponseData(byte[] data) {
                return data;
            }
        };
        // Downloads may be stored in the queue's 1 MiB disk cache and served from it when the
        // response's cache headers allow.
        request.setShouldCache(true);

        // didStartRequest fires before the request is queued, so it always comes before
        // didFinishRequest or didFinishWithError.
        callback.didStartRequest();

        NetworkQueue.getInstance().addToRequestQueue(request);
    }
}
