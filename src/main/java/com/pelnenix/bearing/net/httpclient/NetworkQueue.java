/*
 * Holds the app's one Volley RequestQueue, backed by a small disk cache and a BasicNetwork over
 * OkHttpStack, plus an ImageLoader with an in-memory bitmap cache, all reached through the
 * synchronized getInstance. It also supplies the request types the clients queue. Each fills its
 * headers from insertStandardHeaders when built, hands that live map to Volley through getHeaders,
 * and runs modifyCharsetWithUtf8Fallback on the response before decoding it. CallbackRequest adds
 * JSON defaults and the signed-in user's access token, and turns a response into a
 * CallbackResponse of status, headers and decoded body.
 */
package com.pelnenix.bearing.net.httpclient;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.DebugConstants;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class NetworkQueue {
    private static final String TAG = NetworkQueue.class.getSimpleName();
    private static NetworkQueue mInstance;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    protected NetworkQueue() {
        // The queue is built first because the ImageLoader below needs it.
        requestQueue = getRequestQueue();

        imageLoader = new ImageLoader(requestQueue,
                new ImageLoader.ImageCache() {
                    // LruCache counts entries here, not bytes, since sizeOf is not overridden; at
                    // most 20 bitmaps stay cached whatever their size, and the least recently used
                    // one is dropped first.
                    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });
    }

    /**
     * synchronized so that two threads which both find no instance can't each build a queue with
     * its own dispatcher threads.
     */
    public static synchronized NetworkQueue getInstance() {
        if (mInstance == null) {
            mInstance = new NetworkQueue();
        }
        return mInstance;
    }

    /**
     * Built lazily, so ApplicationDelegate must have a context before the first call; later calls
     * return the same started queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            File httpCacheDir = new File(ApplicationDelegate.getContext().getCacheDir().getAbsolutePath() + "/http");
            // 1024 * 1024 gives 1,048,576 bytes of disk cache in an "http" folder under the app's
            // cache directory; Volley evicts older entries beyond that.
            Cache cache = new DiskBasedCache(httpCacheDir, 1024 * 1024);
            final Network network = new BasicNetwork(new OkHttpStack());
            requestQueue = new RequestQueue(cache, network);
            // start() launches the cache and network dispatcher threads; queued requests don't run
            // until they exist.
            requestQueue.start();
        }
        return requestQueue;
    }

    /**
     * Fills the given map in place and returns it, or returns a new HashMap when the map is null
     * or empty. An empty map passed in is replaced, not filled, so callers must use the return
     * value. Udid is left out when the device id is null. Example: {"Accept":"x"} comes back as
     * the same map holding Accept, User-Agent, PelneNix-Release and, when known, Udid.
     */
    public static Map<String, String> insertStandardHeaders(Map<String, String> standardHeaders) {
        if (standardHeaders == null || standardHeaders.equals(Collections.EMPTY_MAP)) {
            standardHeaders = new HashMap<String, String>();
        }
        standardHeaders.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        standardHeaders.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
        String deviceUdid = WebServiceClientHelper.getInstance().getDeviceUdid();
        if (deviceUdid != null) {
            standardHeaders.put("Udid", deviceUdid);
        }
        return standardHeaders;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Goes through getRequestQueue so the queue exists and is started before the request is
        // added.
        getRequestQueue().add(req);
    }

    /**
     * Take a NetworkResponse object, and append the UTF8 charset to the header
     * and let the next steps fail back if we have a non parsable charset in
     * the response. We need / want to intercept since volleys charset parsing
     * code falls back to ISO-8859-1, and we won't be able to update the response
     * headers once Volley falls back. That accounts for sety like ç and ã.
     *
     * This methods takes a Response, tries to set the Charset to UTF8, then returns.
     *
     * @param response The response we want to modify .
     * @return The modified response.
     */
    public static NetworkResponse modifyCharsetWithUtf8Fallback(NetworkResponse response) {
        String contentType = response.headers.get("Content-Type");
        // Example: "Application/JSON; Charset=ISO-8859-1" becomes "application/json;
        // charset=utf-8", and "text/plain" becomes "text/plain; charset=utf-8". A missing or empty
        // header is left alone, any other named charset is kept but lowercased, and the response's
        // header map is changed in place.
        if (!TextUtils.isEmpty(contentType)) {
            contentType = contentType.toLowerCase();
            if (contentType.contains("charset")) {
                contentType = contentType.replace("ISO-8859-1".toLowerCase(), "UTF-8".toLowerCase());
            } else {
                contentType = contentType + "; " + "charset" + "=" + "UTF-8".toLowerCase();
            }
            response.headers.put("Content-Type", contentType);
        }
        return response;
    }

    public static class CCStringRequest extends StringRequest {
        private Map<String, String> headers;

        public CCStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
            // This request type carries only the standard headers.
            headers = insertStandardHeaders(null);
        }

        public CCStringRequest(String url, Response.Listener<String> stringListener, Response.ErrorListener errorListener) {
            super(url, stringListener, errorListener);
            headers = insertStandardHeaders(null);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return headers;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // The charset is adjusted first because StringRequest picks its decoding charset from
            // these headers.
            response = modifyCharsetWithUtf8Fallback(response);
            return super.parseNetworkResponse(response);
        }
    }

    public static class CCJsonObjectRequest extends JsonObjectRequest {
        private String contentType;
        private Map<String, String> headers;

        public CCJsonObjectRequest(int method, String requestUrl, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, requestUrl, jsonRequest, listener, errorListener);
            headers = insertStandardHeaders(null);
        }

        public CCJsonObjectRequest(String requestUrl, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(requestUrl, jsonRequest, listener, errorListener);
            headers = insertStandardHeaders(null);
        }

        /**
         * Sets both the Content-Type header and the body content type Volley reports, so the two
         * agree.
         */
        public void setContentType(String contentType) {
            this.contentType = contentType;
            headers.put("Content-Type", contentType);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return headers;
        }

        @Override
        public String getBodyContentType() {
            // Without a contentType set, JsonRequest's own JSON content type is used.
            return TextUtils.isEmpty(contentType)? super.getBodyContentType() : contentType;
        }

        public void addHeader(String key, String value) {
            headers.put(key, value);
        }

        public void addAllHeaders(Map<String, String> headers) {
            // Values given here replace same-named standard headers.
            this.headers.putAll(headers);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            response = modifyCharsetWithUtf8Fallback(response);
            return super.parseNetworkResponse(response);
        }
    }

    /**
     * JSON request whose parsed result is a CallbackResponse, which the listener receives on
     * success.
     */
    public static class CallbackRequest extends JsonRequest {
        private Map<String, String> headers;
        private String contentType;

        public CallbackRequest(int method, String url, String requestBody, Response.Listener listener, Response.ErrorListener errorListener) {
            super(method, url, requestBody, listener, errorListener);
            headers = insertStandardHeaders(null);
            // addDefaultHeaders runs after insertStandardHeaders and rewrites User-Agent, Udid and
            // PelneNix-Release from the same sources, then adds the JSON, cache, token and
            // language headers.
            addDefaultHeaders();
        }

        private void addDefaultHeaders() {
            if(headers == null) {
                headers = new HashMap<>();
            }

            headers.put("User-Agent", WebServiceClientHelper.getInstance()
                    .userAgent());
            headers.put("Udid", WebServiceClientHelper.getInstance()
                    .getDeviceUdid());
            headers.put("Accept", "application/json");
            headers.put("Content-Type", "application/json");
            headers.put("Cache-Control", "no-cache");
            headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
            // Reads the token when the request is built, so a token changed later is not used by a
            // request already created. Signed out there is none, and a null value cannot be sent as
            // a header.
            String accessToken = User.getInstance().getAccessToken();
            if (accessToken != null) {
                headers.put("Access-Token", accessToken);
            }

            // Example: a default locale of pt_BR is sent as "Accept-Language: pt-BR".
            Locale current = Locale.getDefault();
            if (current != null) {
                String localeString = current.toString();
                if (localeString != null) {
                    localeString = localeString.replaceAll("_", "-");
                    headers.put("Accept-Language", localeString);
                }
            }
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // Returns the live map, so headers added through addHeader or addAllHeaders before the
            // request is dispatched are sent.
            return headers;
        }

        @Override
        public String getBodyContentType() {
            return TextUtils.isEmpty(contentType)? super.getBodyContentType() : contentType;
        }

        public void addHeader(String key, String value) {
            headers.put(key, value);
        }

        public void addAllHeaders(Map<String, String> headers) {
            // putAll lets the caller's values override these defaults; for example, a client's
            // Accept-Language replaces the one read here.
            this.headers.putAll(headers);
        }

        @Override
        protected Response<CallbackResponse> parseNetworkResponse(NetworkResponse response) {
            response = modifyCharsetWithUtf8Fallback(response);

            Response<CallbackResponse> returnResponse;
            try {
                // Decodes with the charset named in Content-Type, which the call above has just
                // set to UTF-8 unless another charset was named; an unknown charset name throws
                // and ends up as a ParseError.
                String jsonString = new String(
                        response.data,
                        HttpHeaderParser.parseCharset(response.headers));

                HttpHeaders headers = new HttpHeaders();
                // All response headers are copied, so callers see them alongside the body.
                headers.setAll(response.headers);

                CallbackResponse callbackResponse = new CallbackResponse(response.statusCode, headers, jsonString);

                if (DebugConstants.DEBUG_NETWORK) {
                    Log.i(TAG, "response: " + response.statusCode + "; headers: " + headers.toString() + "; response: " + jsonString);
                }

                // parseCacheHeaders builds the cache entry from the response's own caching
                // headers, so whether the response is stored depends on what the server sent.
                returnResponse = Response.success(callbackResponse, HttpHeaderParser.parseCacheHeaders(response));

            } catch (UnsupportedEncodingException e) {
                // The error listener then receives a ParseError wrapping the encoding exception,
                // and the success listener is not called.
                returnResponse = Response.error(new ParseError(e));
            }

            return returnResponse;
        }

    }
}
