package com.pelnenix.bearing.net.httpclient;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.net.response.Result;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronous HTTP client: each call blocks the calling thread until the Hub answers, so it must
 * not run on the main thread. The request goes straight through OkHttp (no Volley queue, whose
 * answers would be delivered on the main thread). Every call returns a result, never null: a
 * failed request, an error status or a bad URL gives a result holding the error.
 */
public class CompassSyncVolleyClient {

    private static final String TAG = CompassSyncVolleyClient.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NETWORK;

    /**
     * The charset makes OkHttp encode the JSON text as UTF-8.
     */
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final int TIMEOUT_SECONDS = 30;

    /**
     * One client for all instances, so connections are pooled and the timeouts below apply
     * everywhere.
     */
    private static final OkHttpClient client = new OkHttpClient();

    static {
        // Each limit applies per phase, so one call can block for more than 30 seconds in total.
        client.setConnectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        client.setReadTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        client.setWriteTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Headers sent with every request of this client; starts with the app's standard headers.
     */
    Map<String, String> headers;

    public CompassSyncVolleyClient() {
        headers = NetworkQueue.insertStandardHeaders(new HashMap<String, String>());
        // Put after the standard headers, so it replaces any Accept they set.
        headers.put("Accept", "application/json");
    }

    public CompassHttpResult getWithResult(String url) {
        return execute("GET", url, null);
    }

    public CompassHttpResult putWithResult(String url, JSONObject data) {
        return execute("PUT", url, data);
    }

    public CompassHttpResult postWithResult(String url, JSONObject data) {
        return execute("POST", url, data);
    }

    /**
     * The data, when given, is sent as the DELETE request's JSON body.
     */
    public CompassHttpResult deleteWithResult(String url, JSONObject data) {
        return execute("DELETE", url, data);
    }

    private CompassHttpResult execute(String method, String url, JSONObject data) {
        if (DEBUG) CCLogger.log(TAG, "execute", method + " " + url);
        // Stays empty unless a response arrives, so every failure result carries empty headers.
        HttpHeaders responseHeaders = new HttpHeaders();

        Request request;
        try {
            Request.Builder builder = new Request.Builder().url(url);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // A header without a value (e.g. no device id yet) cannot be sent.
                if (header.getKey() != null && header.getValue() != null) {
                    builder.header(header.getKey(), header.getValue());
                }
            }
            // OkHttp requires a body for POST and PUT, so null data is sent as an empty JSON body
            // rather than none; GET ignores it.
            RequestBody body = RequestBody.create(JSON_TYPE, data == null ? "" : data.toString());
            if ("GET".equals(method)) {
                builder.get();
            } else if ("DELETE".equals(method)) {
                // Without data the DELETE has no body at all.
                if (data == null) {
                    builder.delete();
                } else {
                    builder.delete(body);
                }
            } else {
                // PUT and POST; any other method string is passed through as is.
                builder.method(method, body);
            }
            request = builder.build();
        } catch (Exception e) {
            // A null or malformed URL.
            CCLogger.error(TAG, "execute", String.format("Cannot build %s request. url = %s. Error message = %s", method, url, e.getLocalizedMessage()), e);
            return new CompassHttpResult(null, HubError.fromException(e), responseHeaders);
        }

        int status;
        String body;
        // Case-insensitive, so Volley's error handling finds headers whatever case the server
        // used.
        Map<String, String> volleyHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        try {
            Response response = client.newCall(request).execute();
            status = response.code();
            Headers okHeaders = response.headers();
            for (String name : okHeaders.names()) {
                // For a name sent several times only the last value is kept.
                responseHeaders.set(name, okHeaders.get(name));
                volleyHeaders.put(name, okHeaders.get(name));
            }
            // string() reads the whole body and closes the response.
            body = response.body().string();
        } catch (SocketTimeoutException e) {
            // A SocketTimeoutException is an IOException, so this catch must stay first or
            // timeouts would be reported as no connection.
            CCLogger.warn(TAG, "execute", String.format("%s %s timed out", method, url));
            return new CompassHttpResult(null, HubError.fromException(new TimeoutError()), responseHeaders);
        } catch (IOException e) {
            CCLogger.warn(TAG, "execute", String.format("%s %s failed. Error message = %s", method, url, e.getLocalizedMessage()));
            // Any other I/O failure, such as a refused connection or a lost socket, is reported as
            // no connection.
            return new CompassHttpResult(null, HubError.fromException(new NoConnectionError(e)), responseHeaders);
        } catch (Exception e) {
            CCLogger.error(TAG, "execute", String.format("%s %s failed. Error message = %s", method, url, e.getLocalizedMessage()), e);
            return new CompassHttpResult(null, HubError.fromException(e), responseHeaders);
        }

        if (DEBUG) CCLogger.log(TAG, "execute", String.format("%s %s -> %d %s", method, url, status, body));

        HubError error = null;
        // Anything outside 200 to 299, e.g. a 304, counts as a failure.
        if (status < 200 || status > 299) {
            error = HubError.fromException(errorForStatus(status, body, volleyHeaders));
        }

        // Parsed for error statuses too, so an error body's JSON reaches the caller along with the
        // error.
        Result result = null;
        try {
            Object json = parseJson(body);
            if (json != null) {
                result = new Result(json);
            }
        } catch (JSONException e) {
            // A body that looks like JSON but is not: a failure for a success status; for an error
            // status the status error stands.
            if (error == null) {
                error = HubError.fromException(new ParseError(e));
            }
        }
        return new CompassHttpResult(result, error, responseHeaders);
    }

    /**
     * @return a JSONObject or JSONArray for a JSON body, null for an empty or non-JSON body
     */
    private static Object parseJson(String body) throws JSONException {
        String trimmed = body == null ? "" : body.trim();
        // Only the first character decides: an HTML or plain-text body gives null, not a parse
        // error.
        if (trimmed.startsWith("{")) {
            return new JSONObject(trimmed);
        } else if (trimmed.startsWith("[")) {
            return new JSONArray(trimmed);
        }
        return null;
    }

    /**
     * The Volley error Volley itself would raise for this status, so the error maps the same way
     * as for the asynchronous client.
     */
    private static VolleyError errorForStatus(int status, String body, Map<String, String> headers) {
        NetworkResponse response = new NetworkResponse(status,
                body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8), headers, false);
        // 401 and 403 give AuthFailureError, any other 4xx ClientError, everything else
        // ServerError; e.g. 404 gives ClientError, while 503 and 304 give ServerError.
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
            return new AuthFailureError(response);
        } else if (status >= 400 && status <= 499) {
            return new ClientError(response);
        }
        return new ServerError(response);
    }
}
