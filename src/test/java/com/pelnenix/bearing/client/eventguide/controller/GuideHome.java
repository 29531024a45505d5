package com.pelnenix.bearing.client.eventguide.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.eventdirectory.DirectoryKit;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity;
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.view.DashboardLayout;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.view.StyledLaunchButton;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Downloads evCurrent1 and opens its guide home as the app does (directory, download, opening); signs in to it. */
public final class GuideHome {

    public static final String EVENT = "evCurrent1";

    /** The intent with which the downloading screen opens the event. */
    private static Intent opening;

    /** Downloads the event as the directory does, then selects it so a test can edit its rows. */
    public static void download() throws Exception {
        Event.setSelectedEvent((Event) null); // statics outlive a test in Robolectric's sandbox
        DirectoryKit.launch();
        Activity downloading = Robolectric.buildActivity(EventDownloadingActivity.class, EventDownloadingActivity.buildEventDownloadingIntent(
                DirectoryKit.context(), EVENT, EVENT, DirectoryKit.DIRECTORY + "events/" + EVENT, null, null,
                TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_SEARCH)).setup().get();
        // The download runs off the main thread; the screen finishing marks it done.
        DirectoryKit.waitFor(downloading::isFinishing);
        // open() needs this intent, so download() must run first in each test.
        opening = nextStarted();
        // Selected after the download so that sql, insert and features act on this event's rows.
        Event.setSelectedEvent(EVENT);
    }

    /** Opens the event through EventOpeningActivity and returns the home it starts. */
    public static EventGuideController open() throws Exception {
        Activity activity = Robolectric.buildActivity(EventOpeningActivity.class, opening).setup().get();
        // The opening screen finishes once it has started the home.
        DirectoryKit.waitFor(activity::isFinishing);
        Intent home = nextStarted();
        assertEquals(EventGuideController.class.getName(), home.getComponent().getClassName());
        EventGuideController controller = Robolectric.buildActivity(EventGuideController.class, home).setup().get();
        // Runs fragment transactions and work posted by the home before the test inspects its
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Signs the account in to the event as its login does: fetches a password-grant token from the
     * accounts stand-in and gives it to the user. A refused sign-in fails the test.
     *
     * @return the token as the stand-in answers it
     */
    public static JSONObject signIn(String email, String password) throws Exception {
        CompassHttpResult result = DirectoryKit.inBackground(() -> CompassHttpClient.getInstance().synchronousPost(
                "https://accounts.pelnenix.com/oauth/access_token", new JSONObject().put("grant_type", "password")
                        .put("username", email).put("password", password).put("event_oid", EVENT)));
        // A refused sign-in fails here instead of later, in an assertion that would hide the
        // cause.
        assertNull(result.getError());
        JSONObject token = (JSONObject) result.getResult().getObject();
        // The user is given the whole token JSON as a string, not just its access token.
        User.getInstance().setAccessToken(token.toString());
        return token;
    }

    /** Loads the signed-in user's account, as the sign-in does once it has the token. */
    public static void loadProfile() throws Exception {
        DirectoryKit.inBackground(() -> {
            User.getInstance().updateSynchronously();
            return null;
        });
    }

    private static Intent nextStarted() {
        // The application's queue is shared; each call consumes one intent, so calls must come in
        // the order the activities were started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static void sql(String statement) {
        StorageManager.getInstance().getDatabaseQueryHelper().execSQL(DBContextType.EVENT, statement);
    }

    public static void insert(String table, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        // Arguments alternate column and value; an odd count throws ArrayIndexOutOfBoundsException
        // on the last column.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        StorageManager.getInstance().getDatabaseQueryHelper().insertOrThrow(DBContextType.EVENT, table, null, values);
    }

    public static void addItem(String oid, String displayName, String url, int sequence) {
        // Every added item uses the schedule icon and needs no sign-in; the sequence is stored as
        // text.
        insert("launch_items", "oid", oid, "display_name", displayName, "url", url,
                "sequence_number", String.valueOf(sequence), "icon_name", "schedule", "auth_required", "0");
    }

    public static StyledLaunchButton button(Activity home, String displayName) {
        DashboardLayout dashboard = (DashboardLayout) home.findViewById(R.id.dashboard);
        // Only the dashboard's direct children are searched, and the first match by display name
        // wins.
        for (int i = 0; i < dashboard.getChildCount(); i++) {
            StyledLaunchButton button = (StyledLaunchButton) dashboard.getChildAt(i);
            if (displayName.equals(button.getLaunchItem().getDisplayName())) {
                return button;
            }
        }
        // Failing with the name makes a missing or hidden item show up clearly in the test report.
        throw new AssertionError("no button " + displayName);
    }
}
