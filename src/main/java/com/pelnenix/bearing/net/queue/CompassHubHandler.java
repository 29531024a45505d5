package com.pelnenix.bearing.net.queue;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpSyncHelper;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpsyncCache;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.IUpSyncable;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's own records (bookmarks, ratings, schedule items, invitees) to the Hub. A
 * change that cannot reach the Hub now (not signed in, offline, token refused) is queued as a
 * QueuedShareItem for the next up-sync (UpSyncHelper).
 */
public class CompassHubHandler {

    private static final String TAG = CompassHubHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    /**
     * Posts a new item to the Hub (see {@link #doCreate(String, SyncObject, HttpClientResultCallback)}).
     */
    public void doCreate(String url, SyncObject item) {
        // Without a callback, a failure is only logged and, when worth retrying, queued.
        doCreate(url, item, null);
    }

    /**
     * Posts a new item to the Hub without waiting. On success the item takes the Hub's answer
     * (IUpSyncable.onSyncSuccess, e.g. the server oid) and the callback, if any, gets the response.
     * When the user is not signed in, or the Hub cannot be reached or refuses the token, the item
     * is queued for the next up-sync and the callback gets the error.
     */
    public void doCreate(final String url, final SyncObject item, final HttpClientResultCallback callback) {
        // Not signed in: the item is queued and no request is made. The callback gets only
        // didFinishWithError, at once on this thread, and never didStartRequest.
        if (!AuthenticationHelper.isAuthenticated()) {
            enqueue(url, QueuedShareItem.Method.POST, item);
            if (callback != null) {
                HubError error = new HubError();
                error.setStatusCode(HubError.HubErrorCode.UNAUTHORIZED_REQUEST);
                error.setHubErrorMessage("not signed in; queued for the next up-sync");
                callback.didFinishWithError(error);
            }
            return;
        }

        // bodyFor is null when the item is not IUpSyncable.
        CompassHttpClient.getInstance().post(url, bodyFor(item), new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
                if (callback != null) {
                    callback.didStartRequest();
                }
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // The item is marked synced before the caller's callback hears of the response. A
                // body that is not a JSON object marks it synced without applying any answer.
                onSent(item, parseAnswer(result == null ? null : result.toString()));
                if (callback != null) {
                    callback.didFinishRequest(statusCode, headers, result);
                }
            }

            @Override
            public void didFinishWithError(HubError error) {
                CCLogger.warn(TAG, "doCreate", String.format("POST %s failed. error = %s", url, error));
                // Only unreachable or token errors are queued; any other error is logged and the
                // change is dropped.
                if (shouldRetry(error)) {
                    enqueue(url, QueuedShareItem.Method.POST, item);
                }
                if (callback != null) {
                    callback.didFinishWithError(error);
                }
            }
        });
    }

    /**
     * Puts the item to the Hub and waits for the answer, so it must not run on the main thread.
     *
     * @return true when the Hub took the change; false when it did not (the change is queued for
     * the next up-sync when the user is not signed in or the Hub could not be reached)
     */
    public boolean doUpdate(String url, SyncObject item) {
        return send(url, QueuedShareItem.Method.PUT, item);
    }

    /**
     * Deletes the item on the Hub and waits for the answer, so it must not run on the main
     * thread. The access token goes in the query, as a DELETE has no body.
     *
     * @return true when the Hub deleted it; false when it did not (the delete is queued for the
     * next up-sync when the user is not signed in or the Hub could not be reached)
     */
    public boolean doDelete(String url, SyncObject item) {
        return send(url, QueuedShareItem.Method.DELETE, item);
    }

    /**
     * Synchronous: blocks until the Hub answers, so it must never run on the main thread.
     */
    private boolean send(String url, QueuedShareItem.Method method, SyncObject item) {
        if (!AuthenticationHelper.isAuthenticated()) {
            enqueue(url, method, item);
            return false;
        }

        CompassHttpResult result;
        if (method == QueuedShareItem.Method.DELETE) {
            // A DELETE carries the token in the query; a PUT carries it in the body that bodyFor
            // builds.
            String tokenUrl = new CompassUriBuilder(url).appendAccessToken().toString();
            result = CompassHttpClient.getInstance().synchronousDelete(tokenUrl, null);
        } else {
            result = CompassHttpClient.getInstance().synchronousPut(url, bodyFor(item));
        }

        if (result.getError() != null) {
            CCLogger.warn(TAG, "send", String.format("%s %s failed. error = %s", method, url, result.getError()));
            if (shouldRetry(result.getError())) {
                enqueue(url, method, item);
            }
            return false;
        }

        // A successful DELETE leaves the item's sync date and values untouched.
        if (method != QueuedShareItem.Method.DELETE) {
            // The answer is handed on only when it is a JSON object.
            Object answer = result.getResult() != null ? result.getResult().getObject() : null;
            onSent(item, answer instanceof JSONObject ? (JSONObject) answer : null);
        }
        return true;
    }

    /**
     * The request body: the item's syncable JSON plus the access token, as UpSyncHelper sends it.
     */
    private static JSONObject bodyFor(SyncObject item) {
        if (item instanceof IUpSyncable) {
            return UpSyncHelper.getParamsForSyncObject((IUpSyncable) item, true);
        }
        return null;
    }

    /**
     * Marks the item as synced and hands it the Hub's JSON answer (e.g. {"bookmark":{"oid":...}}).
     */
    private void onSent(SyncObject item, JSONObject answer) {
        // The sync date is saved first; the Hub's answer is applied after the update and only when
        // it is a JSON object.
        item.setLastSync(new Date());
        item.update();
        if (item instanceof IUpSyncable && answer != null) {
            ((IUpSyncable) item).onSyncSuccess(answer);
        }
    }

    /**
     * @return the response body as a JSONObject, or null when it is not one
     */
    private static JSONObject parseAnswer(String responseBody) {
        // A plain-text or array body gives null without logging; only a body that starts with "{"
        // and still fails to parse is logged.
        if (responseBody != null && responseBody.trim().startsWith("{")) {
            try {
                return new JSONObject(responseBody);
            } catch (JSONException e) {
                CCLogger.error(TAG, "parseAnswer", String.format("Hub answer is not JSON: %s", responseBody), e);
            }
        }
        return null;
    }

    /**
     * A change is worth retrying later when the Hub could not be reached or refused the token;
     * other refusals would fail again the same way.
     */
    private static boolean shouldRetry(HubError error) {
        // No error to judge: the change is not retried.
        if (error == null) {
            return false;
        }
        switch (error.getStatusCode()) {
            case DEVICE_OFFLINE:
            case CONNECT_EXCEPTION:
            // A refused token is retried, as a later sign-in may give a valid one.
            case UNAUTHORIZED_REQUEST:
                return true;
            default:
                return false;
        }
    }

    private void enqueue(String url, QueuedShareItem.Method method, SyncObject item) {
        if (DEBUG) CCLogger.log(TAG, "enqueue", method + " " + url);
        // Every call adds a new entry, even for an item already queued.
        UpsyncCache.getInstance().enqueue(new QueuedShareItem(url, method, item));
    }
}
