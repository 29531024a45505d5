/*
 * Serves as the app's entry point for HTTP calls, kept as a lazily built singleton that owns one
 * synchronous and one asynchronous Volley client. The async methods pass straight to
 * CompassAsyncVolleyClient and catch only exceptions thrown while a request is built or queued;
 * parseError turns these into a HubError, which goes to the same callback. The synchronous methods
 * return a CompassHttpResult from CompassSyncVolleyClient, or null when that client is absent.
 * uploadJpeg bypasses Volley entirely and sends a multipart form with its own OkHttp client.
 */
package com.pelnenix.bearing.net.httpclient;

import android.content.Context;

import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CompassHttpClient {

    private static CompassHttpClient instance;
    private final static String TAG = CompassHttpClient.class.getSimpleName();
    private final static boolean DEBUG = DebugConstants.DEBUG_NETWORK;

    /**
     * Used by getInstance; both clients read their default headers at this point.
     */
    protected CompassHttpClient() {
        syncHttpClient = new CompassSyncVolleyClient();
        compassAsyncVolleyClient = new CompassAsyncVolleyClient();
    }

    /**
     * Builds an independent client whose two header maps also carry the given headers. Only the
     * first value of each key is copied, and a key already among the defaults is overwritten.
     */
    public CompassHttpClient(HttpHeaders headers) {
        compassAsyncVolleyClient = new CompassAsyncVolleyClient();
        syncHttpClient = new CompassSyncVolleyClient();
        if (headers != null) {
            for (String key : headers.keySet()) {
                compassAsyncVolleyClient.addHeader(key, headers.getFirst(key));
                syncHttpClient.headers.put(key, headers.getFirst(key));
            }
        }
    }

    /**
     * Double-checked creation: the unlocked test skips the lock once an instance exists, and the
     * second test inside the lock stops two threads that both saw null from each building an
     * instance.
     */
    public static CompassHttpClient getInstance() {
        if (instance == null) {
            synchronized (CompassHttpClient.class) {
                if (instance == null) {
                    instance = new CompassHttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * Drops the singleton so the next getInstance builds fresh clients, which re-read user agent,
     * device id and locale; callers still holding the old instance keep using it.
     */
    public static void reinitialize() {
        instance = null;
    }

    public static void cancelAllRequestsInContext(Context context) {
    }

    /**
     * Client used when we explicitly need a synchronous request.
     */
    private final CompassSyncVolleyClient syncHttpClient;

    private final CompassAsyncVolleyClient compassAsyncVolleyClient;

    /**
     * A null return means there is no synchronous client, so callers must check for null before
     * reading the result; the other synchronous methods follow the same rule.
     */
    public CompassHttpResult synchronousGet(String url) {
        if (DEBUG) CCLogger.log(TAG, "synchronousGet" , url);
        if (syncHttpClient == null) {
            CCLogger.warn(TAG, "synchronousGet" , "synchronous client not initialized");
            return null;
        }
        return syncHttpClient.getWithResult(url);
    }

    public CompassHttpResult synchronousPut(String url, JSONObject data) {
        if (syncHttpClient == null) {
            CCLogger.warn(TAG, "synchronousPut" , "synchronous client not initialized");
            return null;
        }
        return syncHttpClient.putWithResult(url, data);
    }

    public CompassHttpResult synchronousPost(String url, JSONObject data) {
        if (syncHttpClient == null) {
            CCLogger.warn(TAG, "synchronousPost" , "synchronous client not initialized");
            return null;
        }
        return syncHttpClient.postWithResult(url, data);
    }

    public CompassHttpResult synchronousDelete(String url, JSONObject data) {
        if (syncHttpClient == null) {
            CCLogger.warn(TAG, "synchronousGet" , "synchronous client not initialized");
            return null;
        }
        return syncHttpClient.deleteWithResult(url, data);
    }

    // =========== Async Methods ======================

    public void get(final String url, final HttpClientResultCallback callback) {
        // The catch covers only exceptions thrown before the request is queued; failures during
        // the network call are not caught here.
        try {
            compassAsyncVolleyClient.get(url, callback);
        } catch(Exception e) {
            CCLogger.error(TAG, "get", String.format("Error making HTTP GET request. url = %s, callback = %s. Error message = %s", url, callback, e.getLocalizedMessage()), e);
            callback.didFinishWithError(parseError(e));
        }
    }

    public void post(final String url, final HttpClientResultCallback callback) {
        try {
            // Sends a POST with no body, but still with the JSON Accept and Content-Type headers
            // of the shared map.
            compassAsyncVolleyClient.post(url, callback);
        } catch(Exception e) {
            CCLogger.error(TAG, "post", String.format("Error url = %s, callback = %s. Error message = %s", url, callback, e.getLocalizedMessage()), e);
            callback.didFinishWithError(parseError(e));
        }
    }

    public void post(
            final String url,
            final JSONObject postData,
            final HttpClientResultCallback callback) {
        try {
            compassAsyncVolleyClient.post(url, postData, callback);
        } catch(Exception e) {
            CCLogger.error(TAG, "post", String.format("Error url = %s, postData = %s, callback = %s. Error message = %s", url, postData, callback, e.getLocalizedMessage()), e);
            callback.didFinishWithError(parseError(e));
        }
    }

    public void put(
            final String url,
            final JSONObject putData,
            final HttpClientResultCallback callback
    ) {
        try {
            compassAsyncVolleyClient.put(url, putData, callback);
        } catch(Exception e) {
            CCLogger.error(TAG, "put", String.format("Error url = %s, putData = %s, callback = %s. Error message = %s", url, putData, callback, e.getLocalizedMessage()), e);
            callback.didFinishWithError(parseError(e));
        }
    }

    public void delete(
            final String url,
            final HttpClientResultCallback callback
    ) {
        // Logs the URL when network debugging is on, before the request is handed over.
        if (DEBUG) CCLogger.log(TAG, "delete: url="+url);
        try {
            compassAsyncVolleyClient.delete(url, callback);
        } catch(Exception e) {
            CCLogger.error(TAG, "delete", String.format("Error url = %s, callback = %s. Error message = %s", url, callback, e.getLocalizedMessage()), e);
            callback.didFinishWithError(parseError(e));
        }
    }
    /**
     * Maps any IOException, including unknown-host, socket and timeout failures, to
     * CONNECT_EXCEPTION and anything else to GENERIC_EXCEPTION; a null throwable yields null.
     * Example: an UnknownHostException gives CONNECT_EXCEPTION, while an IllegalStateException
     * gives GENERIC_EXCEPTION.
     */
    private static HubError parseError(final Throwable error) {
        HubError compassError = null;
        if(error != null) {
            compassError = new HubError();
            if(error instanceof UnknownHostException) {
                compassError.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
            }
            else if(error instanceof SocketException) {
                compassError.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
            }
            else if(error instanceof SocketTimeoutException) {
                compassError.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
            }
            else if(error instanceof IOException) {
                compassError.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
            }
            else {
                compassError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
            }
        }

        return compassError;
    }

    /**
     * Posts the image as multipart form data with its own OkHttp client, outside the Volley queue,
     * so the Volley retry policy and shared header maps don't apply. The result or error is
     * reported on an OkHttp worker thread, not on the main thread.
     */
    public void uploadJpeg(
            final String url,
            final byte[] image,
            final JSONObject metaData,
            final HttpClientResultCallback callback
    ) {

        MediaType MEDIA_TYPE_OCTET_STREAM = MediaType.parse("application/octet-stream");
        // When metaData has a "params" object, its fields become form parts and the image goes
        // under "file"; without it, the image alone goes under "data". Example:
        // {"params":{"key":"u/7.jpg","acl":"private"}} gives the parts key, acl and file, with the
        // file part named u/7.jpg.
        JSONObject fields = (metaData != null) ? metaData.optJSONObject("params") : null;
        String blobName = "file";
        if(fields == null) {
            blobName = "data";
        }

        MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
        if(fields != null) {
            Iterator<String> keys = fields.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                // A field whose value can't be read as a string, or that the builder rejects, is
                // left out and the upload goes on without it.
                try {
                    builder.addFormDataPart(key, fields.getString(key));
                } catch(JSONException json_ex) {
                    //swallow
                } catch (IllegalArgumentException illegal_ex) {
                    //swallow
                }
            }
        }

        // The file part is added after all fields, so it is the last part of the form. Its
        // filename is the "key" value from params, or the empty string when that is missing.
        if (fields != null) {
            builder.addFormDataPart(blobName, fields.optString("key"),RequestBody.create(MEDIA_TYPE_OCTET_STREAM, image));
        } else {
            builder.addFormDataPart(blobName, "profile.png", RequestBody.create(MEDIA_TYPE_OCTET_STREAM, image));
        }
        RequestBody requestBody = builder.build();

        // Only these three headers are sent; Udid, Accept-Language and any header added to the
        // Volley clients are not.
        Request.Builder requestBuilder = new Request.Builder().url(url)
                .post(requestBody)
                .addHeader("Accept-Encoding", "gzip")
                .addHeader("User-Agent", WebServiceClientHelper.getInstance().userAgent())
                .addHeader("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);

        Request request;
        // The builder is a Request.Builder, so the instrumented build runs and lets the New Relic
        // agent track the call; newCall below is chosen the same way.
        if(!(requestBuilder instanceof Request.Builder)) {
            request = requestBuilder.build();
        } else {
            request = OkHttp2Instrumentation.build(requestBuilder);
        }

        // A fresh client is built for each upload, with 15 s connect and read timeouts; a timeout
        // surfaces in onFailure as IMAGE_UPLOAD_TIMEOUT.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        client.setReadTimeout(15, TimeUnit.SECONDS);
        Call call;
        if(!(client instanceof OkHttpClient)) {
            call = client.newCall(request);
        } else {
            call = OkHttp2Instrumentation.newCall(client, request);
        }

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Only a SocketTimeoutException gets the timeout code; other transport failures
                // become GENERIC_EXCEPTION, and the exception's message is passed on in either
                // case.
                HubError uploadError = new HubError();
                if(e instanceof SocketTimeoutException) {
                    uploadError.setStatusCode(HubError.HubErrorCode.IMAGE_UPLOAD_TIMEOUT);
                } else {
                    uploadError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                }

                uploadError.setHubErrorMessage(e.getLocalizedMessage());
                callback.didFinishWithError(uploadError);
            }

            @Override
            public void onResponse(Response response) throws IOException {

                // Every HTTP status, 4xx and 5xx included, goes to didFinishRequest as a finished
                // request, so callers must check the code themselves.
                try {
                    // string() reads the whole body into memory and closes it, so it can be called
                    // only once per response.
                    String bodyReturned = response.body().string();
                    Headers responseHeaders = response.headers();
                    Map<String, List<String>> headerMultiMap = responseHeaders.toMultimap();

                    HttpHeaders headers = new HttpHeaders();
                    // Only the first value of each header name is kept, and a name with no values
                    // maps to the empty string. Example: of two Set-Cookie lines, only the first
                    // survives.
                    for (String key : headerMultiMap.keySet()) {
                        String val = "";
                        List<String> list = headerMultiMap.get(key);
                        if (list != null && list.size() > 0) {
                            val = list.get(0);
                        }
                        headers.set(key, val);
                    }

                    CallbackResponse callbackResponse = new CallbackResponse(response.code(), headers, bodyReturned);
                    callback.didFinishRequest(response.code(), headers, callbackResponse);
                } catch (UnsupportedEncodingException e) {
                    HubError error = new HubError();
                    error.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                    error.setHubErrorMessage(e.getLocalizedMessage());
                    callback.didFinishWithError(error);
                }
            }

        });
    }

    public void getFileAsync(String url, Map<String, String> headersList, final HttpClientResultCallback<byte[]> callback) {
        // Hands the call straight to the async client; see getFile there for which headers are
        // sent.
        compassAsyncVolleyClient.getFile(url, headersList, callback);
    }
}
