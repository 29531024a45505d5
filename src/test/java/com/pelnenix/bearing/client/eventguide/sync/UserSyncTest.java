/*
 * Tests the user's own data against HubStandIn. Changes made "from another device" are sent
 * straight to the user's event endpoints with the test's access token, and a "user" sync must then
 * bring them into the event database. Changes made offline wait in UpsyncCache and must stay there
 * until a sync can send them. Every test starts with a downloaded event, an empty queue, no user
 * data on the Hub and a signed-in user. The After method clears these again because they live on
 * in statics. Tests also cover how UpSyncHelper runs behave when interrupted or run at the same
 * time, and the attendee, theme and notification syncs.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import static com.pelnenix.bearing.client.eventguide.sync.SynchronizationServiceTest.EVENT;
import static com.pelnenix.bearing.client.eventguide.sync.SynchronizationServiceTest.column;
import static com.pelnenix.bearing.client.eventguide.sync.SynchronizationServiceTest.sync;
import static com.pelnenix.bearing.client.eventguide.sync.SynchronizationServiceTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelnenix.bearing.client.eventdirectory.DirectoryKit;
import com.pelnenix.bearing.client.eventguide.controller.GuideHome;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpSyncHelper;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpsyncCache;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.hub.HubStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/** The user's own data (up-sync, user aggregate) and the side syncs, as SynchronizationService runs them. */
@RunWith(RobolectricTestRunner.class)
public class UserSyncTest {

    /**
     * hub() adds a path such as "bookmarks" or "ratings/<oid>" to this base.
     */
    private static final String HUB = "https://hub.pelnenix.com/client/v3/user/events/" + EVENT + "/";

    /**
     * The access token from the sign-in in downloadAndSignIn. hub() sends it in each request body,
     * or in the query string for a DELETE.
     */
    private String token;

    @Before
    public void downloadAndSignIn() throws Exception {
        HubStandIn.start();
        HubStandIn.clearUserData();
        GuideHome.download();
        // The queue is emptied before signing in so that changes left by earlier tests are not
        // sent on this user's behalf.
        emptyQueue();
        token = signIn();
    }

    /** Signs out and leaves no queued change and no user data on the Hub for later tests. */
    @After
    public void signOut() {
        emptyQueue();
        HubStandIn.clearUserData();
        User.getInstance().clearEventProfile(EVENT);
        User.getInstance().clearCachedProfile(EVENT);
    }

    /** The queue outlives a test in the sandbox's statics (and other tests queue changes signed out). */
    private static void emptyQueue() {
        // poll removes the head each time, so the loop ends when the queue is empty.
        while (UpsyncCache.getInstance().poll() != null) {
            continue;
        }
    }

    @Test
    public void theUserSyncBringsTheUsersItemsNewerOnesReplacingOlderAndDeletedOnesRemoved() throws Exception {
        // Each answer carries the oid the Hub gave the item, and the assertions find the stored
        // rows by that oid.
        JSONObject bookmark = hub("POST", "bookmarks", "bookmark", new JSONObject().put("entity_type", "Activity").put("entity_oid", "ac1"));
        JSONObject rating = hub("POST", "ratings", "rating", new JSONObject().put("activity_oid", "ac2").put("value", 4));
        JSONObject item = hub("POST", "schedule_items", "schedule_item", new JSONObject().put("activity_oid", "ac3").put("status", "added"));
        hub("POST", "schedule_items/" + item.getString("oid") + "/schedule_item_invitees", "schedule_item_invitee",
                new JSONObject().put("ident", "ident-ben").put("state", "pending"));

        sync("user");

        // The Hub's entity type "Activity" must be stored as the table name "activities".
        assertEquals(bookmark.getString("oid"), value("SELECT oid FROM bookmarks WHERE entity_table_name = 'activities' AND entity_record_oid = 'ac1'"));
        assertEquals("4", value("SELECT rating FROM ratings WHERE oid = ?", rating.getString("oid")));
        assertEquals("ac3", value("SELECT entity_record_oid FROM schedule_items WHERE oid = ?", item.getString("oid")));
        assertEquals("ident-ben", value("SELECT ident FROM schedule_item_invitees WHERE schedule_item_oid = ?", item.getString("oid")));

        // Second round: a newer value must replace the stored one, and a deletion must remove the
        // stored row.
        hub("PUT", "ratings/" + rating.getString("oid"), "rating", new JSONObject().put("value", 2));
        hub("DELETE", "bookmarks/" + bookmark.getString("oid"), "bookmark", null);
        sync("user");

        assertEquals("2", value("SELECT rating FROM ratings WHERE oid = ?", rating.getString("oid")));
        assertNull(value("SELECT oid FROM bookmarks WHERE entity_record_oid = 'ac1'"));
    }

    @Test
    public void aStoredItemNewerThanTheHubsIsNotReplaced() throws Exception {
        JSONObject rating = hub("POST", "ratings", "rating", new JSONObject().put("activity_oid", "ac2").put("value", 4));
        sync("user");
        // The stored row's updated_at is set far later than any change on the Hub, so the next
        // sync must keep the local value 5.
        GuideHome.sql("UPDATE ratings SET rating = 5, updated_by = 'C', updated_at = '2999-01-01 00:00:00.000'");

        hub("PUT", "ratings/" + rating.getString("oid"), "rating", new JSONObject().put("value", 1));
        sync("user");

        assertEquals("5", value("SELECT rating FROM ratings WHERE oid = ?", rating.getString("oid")));
    }

    @Test
    public void aChangeMadeOfflineStaysQueuedWhileOfflineOrRefusedThenIsSentAndTakesTheHubsOid() throws Exception {
        // Ana bookmarked the session on another device already: the Hub answers with that bookmark's oid.
        String hubOid = hub("POST", "bookmarks", "bookmark", new JSONObject().put("entity_type", "Activity").put("entity_oid", "ac4")).getString("oid");
        // While the Hub is offline, the toggle only queues its change, and a sync must leave that
        // change queued.
        HubStandIn.goOffline();
        try {
            Bookmark.toggleBookmark("activities", "ac4");
            DirectoryKit.waitFor(() -> UpsyncCache.getInstance().peek() != null);
            sync("user");
        } finally {
            HubStandIn.goOnline();
        }
        assertNotNull("kept while offline", UpsyncCache.getInstance().peek());

        // Logging out on the accounts server revokes the token, so the next sync is refused.
        CompassHttpClient.getInstance().synchronousPost("https://accounts.pelnenix.com/oauth/logout?access_token=" + token, null);
        sync("user");
        assertNotNull("kept when the token is refused", UpsyncCache.getInstance().peek());

        signIn();
        // Counting the requests already received means only this sync's requests are searched for
        // the bookmark post.
        int before = HubStandIn.received().size();
        sync("user");

        assertNull(UpsyncCache.getInstance().peek());
        assertTrue("sent", HubStandIn.received().subList(before, HubStandIn.received().size()).stream()
                .anyMatch(request -> "POST".equals(request.get("method")) && request.get("uri").endsWith("/bookmarks")));
        // A single-element list means the stored bookmark took the Hub's existing oid, and no
        // second row was made.
        assertEquals(Arrays.asList(hubOid), column("SELECT oid FROM bookmarks WHERE entity_record_oid = 'ac4'"));
    }

    /** A bookmark made and removed offline: the Hub's copy, made when the create goes through, is deleted too. */
    @Test
    public void aBookmarkRemovedBeforeTheHubGaveItsOidIsRemovedThereToo() throws Exception {
        HubStandIn.goOffline();
        try {
            Bookmark.toggleBookmark("activities", "ac4");
            // The second toggle queues a removal before the create has reached the Hub, so the
            // bookmark has no Hub oid yet.
            Bookmark.toggleBookmark("activities", "ac4");
            DirectoryKit.waitFor(() -> UpsyncCache.getInstance().peek() != null);
        } finally {
            HubStandIn.goOnline();
        }

        sync("user");

        assertNull(UpsyncCache.getInstance().peek());
        assertEquals(Arrays.asList(), column("SELECT oid FROM bookmarks WHERE entity_record_oid = 'ac4'"));
    }

    /** A photo of a session, as the user aggregate brings it, names the session's table as a note does. */
    @Test
    public void aPhotosEntityTypeBecomesItsTable() throws Exception {
        // Deserializes the object directly, with no sync, because only the mapping from entity
        // type to table is tested.
        CompassItem photo = (CompassItem) AggregateDeserializer.fromJSON(CompassItem.class, new JSONObject().put("photo",
                new JSONObject().put("entity_type", "Activity").put("entity_oid", "ac1").put("url", "https://example.com/p.jpg")));
        assertEquals("activities", photo.getEntityTableName());
    }

    /**
     * The timeout fails the test if the run never ends instead of giving up on the invitee.
     */
    @Test(timeout = 120000)
    public void anInviteeOfAScheduleItemTheHubDoesNotKnowStaysQueuedAndTheRunEnds() throws Exception {
        // The schedule item is stored but gone from the Hub (deleted from another device, say).
        GuideHome.insert("schedule_items", "oid", "si-gone", "entity_table_name", "activities", "entity_record_oid", "ac6", "status", "added");
        // The invitee points to a schedule item that exists locally but not on the Hub.
        ScheduleItemInvitee invitee = new ScheduleItemInvitee();
        invitee.setScheduleItemOid("si-gone");
        invitee.setIdent("ident-ben");
        HubStandIn.goOffline();
        try {
            new MyScheduleHandler().addInvitee(invitee);
            DirectoryKit.waitFor(() -> UpsyncCache.getInstance().peek() != null);
        } finally {
            HubStandIn.goOnline();
        }

        sync("user");

        // The invitee's change must still be at the head of the queue after the run ends.
        assertEquals("still queued for a later run", "schedule_item_invitees", UpsyncCache.getInstance().peek().getTableName());
    }

    @Test
    public void anUpSyncRunEndedByAnInterruptLetsTheNextRunOfTheSameHelperSendTheQueue() throws Exception {
        // With the flag set, the helper's run ends with InterruptedException, which inBackground
        // reports as the cause of an ExecutionException.
        AtomicBoolean interrupt = new AtomicBoolean(true);
        UpSyncHelper helper = new UpSyncHelper(interrupt, UpsyncCache.getInstance());
        queueBookmarkOffline("ac4");
        assertTrue(assertThrows(ExecutionException.class, () -> upSync(helper)).getCause() instanceof InterruptedException);

        queueBookmarkOffline("ac5");
        // With the flag cleared, the same helper must send both queued bookmarks, so the queue
        // ends empty.
        interrupt.set(false);
        upSync(helper);

        assertNull(UpsyncCache.getInstance().peek());
    }

    @Test(timeout = 120000)
    public void whileOneUpSyncRunDrainsTheQueueLaterCallsOfTheSameHelperLeaveItToThatRun() throws Exception {
        UpSyncHelper helper = new UpSyncHelper(new AtomicBoolean(), UpsyncCache.getInstance());
        queueBookmarkOffline("ac4");
        Thread first = new Thread(() -> {
            try {
                helper.sync();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // The first run's peek needs this monitor, so holding it stops that run partway through
        // its drain.
        synchronized (UpsyncCache.getInstance()) {
            // Holding the queue keeps the first run waiting inside its drain.
            first.start();
            // Waits until the first thread is blocked in peek, which means its drain has begun.
            DirectoryKit.waitFor(() -> first.getState() == Thread.State.BLOCKED && "peek".equals(first.getStackTrace()[0].getMethodName()));
            // These calls must return without draining the queue while the first run is still
            // draining it.
            helper.sync();
            helper.sync();
            assertNotNull("left to the first run", UpsyncCache.getInstance().peek());
        }
        // After the monitor is released, the first run goes on and empties the queue.
        first.join();
        assertNull(UpsyncCache.getInstance().peek());
    }

    @Test
    public void theSideSyncsBringTheAttendeesTheThemeAndTheNotifications() throws Exception {
        File theme = new File(FileManager.getEventAssetAbsolutePath(EVENT), "theme.json");
        // Parsing and printing the JSON again makes the comparison ignore formatting.
        String downloadedTheme = new JSONObject(new String(Files.readAllBytes(theme.toPath()))).toString();
        // The theme file is overwritten so that the theme sync has to write back what the download
        // brought.
        Files.write(theme.toPath(), "{\"feed\": {}}".getBytes());

        sync("attendees");
        sync("theme");
        sync("notifications");

        assertEquals(Arrays.asList("ident-ana", "ident-ben", "ident-chen"), column("SELECT ident FROM attendees ORDER BY ident"));
        assertEquals(downloadedTheme, new JSONObject(new String(Files.readAllBytes(theme.toPath()))).toString());
        assertEquals(Arrays.asList("no1", "no2"), column("SELECT oid FROM notifications ORDER BY oid"));
    }

    /** Bookmarks the session while the Hub cannot be reached, which queues the change. */
    private static void queueBookmarkOffline(String activityOid) throws Exception {
        HubStandIn.goOffline();
        try {
            Bookmark.toggleBookmark("activities", activityOid);
            // Queueing happens asynchronously, so the method waits until the change is in the
            // queue.
            DirectoryKit.waitFor(() -> UpsyncCache.getInstance().peek() != null);
        } finally {
            HubStandIn.goOnline();
        }
    }

    private static void upSync(UpSyncHelper helper) throws Exception {
        // Runs the helper off the test thread. Failures come back as an ExecutionException whose
        // cause is the helper's exception.
        DirectoryKit.inBackground(() -> {
            helper.sync();
            return null;
        });
    }

    /** Signs in as Ana for the event, as the sign-in leaves the user, and returns the access token. */
    private static String signIn() throws Exception {
        JSONObject token = GuideHome.signIn("ana@example.com", "ana-pass");
        // The profile is loaded after signing in so that the user is left as the sign-in leaves
        // it.
        GuideHome.loadProfile();
        return token.getString("access_token");
    }

    /** Sends a change of the user's items to the Hub as another device of the user would; returns the item it answers. */
    private JSONObject hub(String method, String path, String type, JSONObject fields) throws Exception {
        JSONObject body = new JSONObject().put("access_token", token);
        if (fields != null) {
            body.put(type, fields);
        }
        CompassHttpClient client = CompassHttpClient.getInstance();
        // POST and PUT send the body. DELETE sends no body, so the token goes in the query string
        // instead.
        CompassHttpResult result = "POST".equals(method) ? client.synchronousPost(HUB + path, body)
                : "PUT".equals(method) ? client.synchronousPut(HUB + path, body)
                : client.synchronousDelete(HUB + path + "?access_token=" + token, null);
        // A failed request fails the test, with the error text as the message.
        assertNull(String.valueOf(result.getError()), result.getError());
        // The Hub wraps the item under the same key as the request, for example "rating".
        return ((JSONObject) result.getResult().getObject()).getJSONObject(type);
    }
}
