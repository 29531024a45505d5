package com.pelnenix.bearing.net.httpclient;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * A Volley request whose answer is a GenericCallbackResponse: the status, the headers and a result
 * that the subclass makes from the raw body. It carries the app's standard headers.
 *
 * @param <T> the kind of result the subclass makes
 */
public abstract class GenericCallbackRequest<T> extends Request<GenericCallbackResponse<T>> {

    private final Response.Listener<GenericCallbackResponse<T>> listener;

    public GenericCallbackRequest(int method, String url,
                                  Response.Listener<GenericCallbackResponse<T>> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * Makes the result from the raw response body.
     */
    protected abstract T convertResponseData(byte[] data);

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Every request of this kind sends the same standard headers and nothing of its own; a
        // subclass that needs more must override this method.
        return NetworkQueue.insertStandardHeaders(null);
    }

    @Override
    protected Response<GenericCallbackResponse<T>> parseNetworkResponse(NetworkResponse response) {
        HttpHeaders headers = new HttpHeaders();
        // The response headers go into an HttpHeaders so lookups ignore case; a null header map
        // leaves it empty.
        headers.setAll(response.headers);
        GenericCallbackResponse<T> callbackResponse =
                new GenericCallbackResponse<T>(response.statusCode, headers, convertResponseData(response.data));
        // The cache entry comes from the response's own cache headers.
        return Response.success(callbackResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(GenericCallbackResponse<T> response) {
        // Without a listener the response is dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
