/*
 * Checks the pending-contact rows of the event guide: accepting and ignoring each send one request
 * to HubStandIn and notify the event's contacts list URI, and tapping a row starts the attendee
 * detail screen. The event is downloaded and opened through GuideHome and a user is signed in,
 * then a ContentObserver counts change notifications so the test can wait for each answer in turn.
 * Rows are inflated off-screen by the local row() helper and bound to a
 * PendingContactItemViewModel for the given contact oid.
 */
package com.pelnenix.bearing.client.eventguide.contacts.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.databinding.DataBindingUtil;
import android.view.LayoutInflater;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.SignIn;
import com.pelnenix.bearing.client.eventdirectory.DirectoryKit;
import com.pelnenix.bearing.client.eventguide.controller.GuideHome;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.databinding.ListItemMyContactPendingContactBinding;
import com.pelnenix.hub.HubStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PendingContactTest {

    @Test
    public void acceptAndIgnoreReachTheHubAndTheContactsListsReadAgain() throws Exception {
        GuideHome.download();
        Activity home = GuideHome.open();
        User.getInstance().reload();
        SignIn.as("ana@example.com", "ana-pass");
        AtomicInteger notified = new AtomicInteger();
        // The URI is built from the event that opening selected, with descendants included so any
        // change under the contacts list counts; with a null Handler onChange runs on the
        // notifying thread, hence the AtomicInteger.
        RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(
                EventContentProvider.buildListUri(Event.getSelectedEvent(), "contacts").build(), true, new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        notified.incrementAndGet();
                    }
                });
        // The number of requests received so far marks where the two answers will start in the
        // Hub's log.
        int before = HubStandIn.received().size();

        row(home, "at-us2").ccMyContactPendingContactAcceptButton.performClick();
        // Waiting for each notification before the next click keeps the two requests in a known
        // order.
        DirectoryKit.waitFor(() -> notified.get() == 1);
        row(home, "at-us3").ccMyContactPendingContactIgnoreButton.performClick();
        DirectoryKit.waitFor(() -> notified.get() == 2);

        // Each received entry maps "uri" and "body" of one request; the slice holds just the
        // accept and the ignore.
        List<Map<String, String>> sent = HubStandIn.received().subList(before, before + 2);
        String token = AuthenticationHelper.getLocalAccessToken();
        // The access token travels as a query parameter and the contact's oid in the JSON body.
        assertEquals("/client/v3/user/events/evCurrent1/contacts/accept?access_token=" + token, sent.get(0).get("uri"));
        assertEquals("at-us2", new JSONObject(sent.get(0).get("body")).getString("oid"));
        assertEquals("/client/v3/user/events/evCurrent1/contacts/ignore?access_token=" + token, sent.get(1).get("uri"));
        assertEquals("at-us3", new JSONObject(sent.get(1).get("body")).getString("oid"));
        // The answers sit under the event's contact-sharing path.
        assertEquals(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_ACCEPT_URL).toString(),
                new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_URL).appendPath("accept").toString());

        // Tapping the row opens the person.
        row(home, "at-us2").getRoot().performClick();
        // The detail start carries the attendees table name and the contact's oid as extras.
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals("attendees", detail.getStringExtra("tableName"));
        assertEquals("at-us2", detail.getStringExtra("oid"));
    }

    private static ListItemMyContactPendingContactBinding row(Activity screen, String contactOid) {
        // Inflated with no parent and not attached, so the row exists only in memory.
        ListItemMyContactPendingContactBinding row = DataBindingUtil.inflate(LayoutInflater.from(screen),
                R.layout.list_item_my_contact_pending_contact, null, false);
        row.setItemViewModel(new PendingContactItemViewModel(contactOid));
        // Applies the view model now rather than at the next frame, so the row's text and click
        // handlers are in place before the test clicks.
        row.executePendingBindings();
        return row;
    }
}
