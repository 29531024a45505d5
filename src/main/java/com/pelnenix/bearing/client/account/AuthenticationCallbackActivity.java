package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the login page's answer, the authenticate callback URL (nx://authenticate, see
 * AuthenticationHelper.redirectToLoginPage) whose query parameters are the access token's fields
 * (access_token, token_type and, for an event's login, limited_to). It stores the token, fetches
 * the user's profile and associates the selected event with the user, then closes. A callback
 * without an access_token (the login was left) changes nothing.
 */
public class AuthenticationCallbackActivity extends Activity {

    private static final String TAG = AuthenticationCallbackActivity.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri callback = getIntent().getData();
        // A missing or empty access_token means the login was left, and the stored token is not
        // touched.
        if (callback != null && !TextUtils.isEmpty(callback.getQueryParameter("access_token"))) {
            signIn(callback);
        } else {
            CCLogger.warn(TAG, "onCreate", "no access token in " + callback);
        }
        // Runs whatever the outcome, so the callback activity never stays open.
        finish();
    }

    /**
     * Builds the token JSON from the callback's query, stores it, fetches the profile and
     * associates the selected event. If the token cannot be read, nothing is stored.
     */
    private void signIn(Uri callback) {
        JSONObject token = new JSONObject();
        try {
            // Every query parameter becomes a string field. For example,
            // ?access_token=a&token_type=b gives {"access_token":"a","token_type":"b"}. For a name
            // repeated in the URL, only its first value is kept.
            for (String name : callback.getQueryParameterNames()) {
                token.put(name, callback.getQueryParameter(name));
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "signIn", "could not read the token: " + e.getLocalizedMessage(), e);
            return;
        }
        User user = User.getInstance();
        // The token is stored first; the profile fetch and the association come after it.
        user.setAccessToken(token.toString());
        user.update();

        // Null when no event is selected; it is passed on as it is.
        final String eventOid = Event.getSelectedEventOid();
        // The outcome is only logged, a failure included; nothing retries the association.
        user.associateEvent(eventOid, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                if (DEBUG) CCLogger.log(TAG, "associateEvent", eventOid + " associated, status " + statusCode);
            }

            @Override
            public void didFinishWithError(HubError error) {
                CCLogger.warn(TAG, "associateEvent", eventOid + " not associated: " + error);
            }
        });
    }
}
