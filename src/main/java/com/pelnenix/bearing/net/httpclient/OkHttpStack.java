package com.pelnenix.bearing.net.httpclient;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Volley's HTTP layer on OkHttp: sends each Volley request with OkHttp and hands the status,
 * headers and body back to Volley.
 */
public class OkHttpStack extends BaseHttpStack {

    private static final String TAG = OkHttpStack.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NETWORK;

    /**
     * One client for the stack; every per-request clone shares its connection pool.
     */
    private final OkHttpClient client = new OkHttpClient();

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // A copy of the shared client, so the request's own timeout applies while the connection
        // pool is shared.
        OkHttpClient requestClient = client.clone();
        // The same timeout applies to connect, read and write separately. With 2500 ms, a slow
        // request can run for up to 7500 ms in all.
        int timeoutMs = request.getTimeoutMs();
        requestClient.setConnectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        requestClient.setReadTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        requestClient.setWriteTimeout(timeoutMs, TimeUnit.MILLISECONDS);

        com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder();
        builder.url(request.getUrl());

        Map<String, String> headers = new HashMap<String, String>();
        // The request's own headers win over Volley's additional (cache) headers, as in HurlStack.
        headers.putAll(additionalHeaders);
        headers.putAll(request.getHeaders());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // A null value (no device id, no access token) cannot be sent, so the header is left
            // out. Accept-Encoding is left to OkHttp: it asks for gzip itself and unzips the body,
            // whereas a body asked for by the caller would reach Volley still zipped.
            if (header.getKey() == null || header.getValue() == null
                    || "Accept-Encoding".equalsIgnoreCase(header.getKey())) {
                continue;
            }
            builder.header(header.getKey(), header.getValue());
        }

        // Set after the headers; getBody may throw AuthFailureError, and then nothing is sent.
        setMethodAndBody(builder, request);

        if (DEBUG) CCLogger.log(TAG, "executeRequest", request.getMethod() + " " + request.getUrl());

        // Blocks the calling thread. An IOException here goes straight back to Volley.
        Response response = requestClient.newCall(builder.build()).execute();

        List<Header> responseHeaders = new ArrayList<Header>();
        Headers okHeaders = response.headers();
        // A repeated header keeps each value as its own Header, in the order OkHttp holds them.
        for (int i = 0; i < okHeaders.size(); i++) {
            responseHeaders.add(new Header(okHeaders.name(i), okHeaders.value(i)));
        }

        ResponseBody body = response.body();
        if (body == null) {
            return new HttpResponse(response.code(), responseHeaders);
        }
        // contentLength is -1 when the server gives no length.
        return new HttpResponse(response.code(), responseHeaders, (int) body.contentLength(), body.byteStream());
    }

    private static void setMethodAndBody(com.squareup.okhttp.Request.Builder builder, Request<?> request)
            throws AuthFailureError {
        switch (request.getMethod()) {
            // Volley's old constant: a request with a body is sent as a POST, one without as a
            // GET.
            case Request.Method.DEPRECATED_GET_OR_POST:
                byte[] postBody = request.getBody();
                if (postBody != null) {
                    builder.post(RequestBody.create(MediaType.parse(request.getBodyContentType()), postBody));
                } else {
                    builder.get();
                }
                break;
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.DELETE:
                byte[] deleteBody = request.getBody();
                if (deleteBody != null) {
                    // createBody calls getBody again.
                    builder.delete(createBody(request));
                } else {
                    builder.delete();
                }
                break;
            case Request.Method.POST:
                builder.post(createBody(request));
                break;
            case Request.Method.PUT:
                builder.put(createBody(request));
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.OPTIONS:
                // OPTIONS and TRACE never send a body.
                builder.method("OPTIONS", null);
                break;
            case Request.Method.TRACE:
                builder.method("TRACE", null);
                break;
            case Request.Method.PATCH:
                builder.patch(createBody(request));
                break;
            default:
                // An unknown method constant fails the request before anything goes out.
                throw new IllegalStateException("Unknown method type " + request.getMethod());
        }
    }

    /**
     * POST, PUT and PATCH need a body in OkHttp, so a request without one sends an empty body.
     */
    private static RequestBody createBody(Request<?> request) throws AuthFailureError {
        byte[] body = request.getBody();
        if (body == null) {
            body = new byte[0];
        }
        // The media type is Volley's body content type, by default
        // "application/x-www-form-urlencoded; charset=UTF-8".
        return RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
    }
}
