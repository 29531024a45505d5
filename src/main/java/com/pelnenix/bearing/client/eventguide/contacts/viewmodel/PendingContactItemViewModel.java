package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of My Contacts' pending contacts: a person of the selected event who shared their
 * contact with the user. The user accepts or ignores it at the Hub, or opens the person.
 */
public class PendingContactItemViewModel {

    private static final String TAG = PendingContactItemViewModel.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG;

    private final String contactOid;

    /**
     * @param contactOid the oid of the person (an attendee of the event) who shared the contact
     */
    public PendingContactItemViewModel(String contactOid) {
        this.contactOid = contactOid;
    }

    /**
     * Opens the detail of the person who shared the contact.
     */
    public void viewContactDetail(View view) {
        String url = Uri.parse("nx://detail").buildUpon()
                .appendQueryParameter("tableName", "attendees")
                .appendQueryParameter("oid", contactOid)
                .build().toString();
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(view.getContext(), url);
        view.getContext().startActivity(intent);
    }

    /**
     * Accepts the contact at the Hub; once the Hub took it, the event's contacts are notified so
     * the lists showing them read them again.
     */
    public void acceptContact() {
        answer(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_ACCEPT_URL, TrackedActionType.EVENT_CONTACT_ACCEPTED);
    }

    /**
     * Ignores the contact at the Hub; once the Hub took it, the event's contacts are notified so
     * the lists showing them read them again.
     */
    public void ignoreContact() {
        answer(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_IGNORE_URL, TrackedActionType.EVENT_CONTACT_IGNORED);
    }

    /**
     * Posts {"oid": contact oid} with the user's access token to the Hub's accept or ignore URL of
     * the selected event. Nothing is sent while the user is signed out or no event is selected.
     */
    private void answer(CompassUriBuilder.UrlType urlType, final TrackedActionType action) {
        // Read once and captured, so the callback notifies the event the request was sent for,
        // even if the selection changes meanwhile.
        final Event event = Event.getSelectedEvent();
        CompassUriBuilder builder = new CompassUriBuilder(urlType);
        // Any of these three returns with only a warning: no request, no analytics and no
        // notification.
        if (event == null || !builder.isInitialized() || !AuthenticationHelper.isAuthenticated()) {
            CCLogger.warn(TAG, "answer", "not signed in to a selected event; " + action + " of " + contactOid + " not sent");
            return;
        }
        JSONObject body = new JSONObject();
        // The key is a literal, so put does not throw here. The catch is what the checked
        // exception asks for, and it sends nothing.
        try {
            body.put("oid", contactOid);
        } catch (JSONException e) {
            CCLogger.error(TAG, "answer", e.getLocalizedMessage(), e);
            return;
        }
        // The access token goes into the URL, not into the body.
        CompassHttpClient.getInstance().post(builder.appendAccessToken().toString(), body, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // Any request the client reports as finished is tracked and notified, whatever its
                // status code.
                if (DEBUG) CCLogger.log(TAG, "answer", action + " of " + contactOid + ": " + statusCode);
                AnalyticsEngine.logContactShare(action, contactOid, User.getInstance().getOid());
                // The notification goes to the contacts list of the captured event, so only that
                // event's lists read again.
                EventContentProvider.notifyForUri(EventContentProvider.buildListUri(event, "contacts").build(), event,
                        ApplicationDelegate.getContext().getContentResolver());
            }

            @Override
            public void didFinishWithError(HubError error) {
                // On an error nothing is tracked or notified, so the row stays as it was.
                CCLogger.warn(TAG, "answer", action + " of " + contactOid + " failed: " + error);
            }
        });
    }
}
