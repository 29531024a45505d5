/*
 * Checks what AuthenticationHelper.logOut clears. Signed in to an event, it drops that event's
 * profile, user rows, user settings and reminder alarms, while another event's profile, the app's
 * user settings and the selected event stay. Signed in to the app with no event, it drops the app
 * token and user info, resets loginToSyncBookmarks, deselects, deletes an unpublished preview
 * event and clears user rows in every downloaded event. The helpers put one row in each user table
 * of the current event database and count rows there with SQL.
 */
package com.pelnenix.bearing.client.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.eventdirectory.DirectoryKit;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity;
import com.pelnenix.bearing.client.eventguide.controller.GuideHome;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.analytics.TrackedParameterContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    /**
     * The user-owned event tables: addUserRows puts one row in each, and assertUserRowsCleared
     * expects none after sign-out.
     */
    private static final String[] USER_TABLES = {"bookmarks", "contacts", "reminders", "user_groups"};

    @Test
    public void signingOutOfTheEventClearsItsProfileUserDataSettingsAndAlarms() throws Exception {
        GuideHome.download();
        User.getInstance().reload();
        SignIn.as("ana@example.com", "ana-pass");
        // A profile of another event, which stays, and so do the app's user settings.
        User.getInstance().setAccessToken(new JSONObject().put("access_token", "t2").put("limited_to", "evUpcoming1").toString());
        AppSetting.saveSettingValueForName("true", "loginToSyncBookmarks");
        addUserRows();
        // A user setting, which must go, while the schemaVersion setting must stay.
        GuideHome.insert("event_settings", "oid", "es9", "attribute_name", "seen", "attribute_value", "1", "is_user_setting", "1");
        Context context = DirectoryKit.context();
        // Picking option 1 of the reminder dialog for session ac6 schedules one alarm, so its
        // cancelling can be seen.
        new ReminderManager(context).dialogSelectedOptionAtIndexWithRemindable(1,
                SyncObject.findFirstByOid(Session.class, "ac6"), TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // Listening starts after sign-in, so BROADCASTS holds only what the sign-out sends.
        SignIn.listen();

        AuthenticationHelper.logOut(null);
        // Idling runs the work logOut posted before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AuthenticationHelper.isAuthenticated());
        assertNull(UserProfile.getEventProfile("evCurrent1"));
        assertNotNull(UserProfile.getEventProfile("evUpcoming1"));
        assertEquals("true", AppSetting.settingForName("loginToSyncBookmarks").getAttributeValue());
        assertEquals("evCurrent1", Event.getSelectedEventOid());
        assertUserRowsCleared();
        assertEquals(0, rows("event_settings WHERE is_user_setting = '1'"));
        assertEquals(1, rows("event_settings WHERE attribute_name = 'schemaVersion'"));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // After sign-out the last broadcast is userChanged and the first is userUpdated, the
        // reverse of sign-in.
        Intent changed = SignIn.BROADCASTS.get(SignIn.BROADCASTS.size() - 1);
        assertEquals("com.pelnenix.userChanged", changed.getAction());
        assertTrue(changed.getBooleanExtra("is_reg_user", false));
        assertEquals("evCurrent1", changed.getStringExtra("event_oid"));
        assertEquals("com.pelnenix.userUpdated", SignIn.BROADCASTS.get(0).getAction());
    }

    @Test
    public void signingOutOfTheAppClearsEveryDownloadedEventAndRemovesThePreviewEvents() throws Exception {
        GuideHome.download();
        addUserRows();
        // Downloads evUpcoming1 through the downloading activity and waits until it finishes, so a
        // second event database exists.
        Activity downloading = Robolectric.buildActivity(EventDownloadingActivity.class, EventDownloadingActivity.buildEventDownloadingIntent(
                DirectoryKit.context(), "evUpcoming1", "evUpcoming1", DirectoryKit.DIRECTORY + "events/evUpcoming1", null, null,
                TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_SEARCH)).setup().get();
        DirectoryKit.waitFor(downloading::isFinishing);
        // The first addUserRows filled evCurrent1's database; this one fills evUpcoming1's.
        select("evUpcoming1");
        addUserRows();
        // An unpublished event, which app sign-out is expected to delete.
        Event preview = Event.fromJSON(new JSONObject().put("oid", "evPreview1").put("name", "Launch Preview Day")
                .put("published", false).put("is_hidden", false).put("start_date", DirectoryKit.day(60)).put("end_date", DirectoryKit.day(60)));
        preview.save();
        // Unselected, the sign-in below is an app login, stored as tokenInfo.
        Event.setSelectedEvent((Event) null);
        User.getInstance().reload();
        SignIn.as("ana@example.com", "ana-pass");
        assertNotNull(AppSetting.settingForName("tokenInfo"));
        AppSetting.saveSettingValueForName("true", "loginToSyncBookmarks");

        AuthenticationHelper.logOut(null);

        assertNull(AppSetting.settingForName("tokenInfo"));
        assertNull(AppSetting.settingForName("userInfo"));
        assertFalse(AuthenticationHelper.isAuthenticated());
        // Unlike an event sign-out, the app sign-out turns loginToSyncBookmarks back to false.
        assertEquals("false", AppSetting.settingForName("loginToSyncBookmarks").getAttributeValue());
        assertNull("not taken back to a guide", Event.getSelectedEvent());
        assertNull(Event.findFirstByOid(Event.class, "evPreview1"));
        // Each downloaded event is selected in turn so its own database is counted.
        for (String event : new String[]{"evCurrent1", "evUpcoming1"}) {
            select(event);
            assertUserRowsCleared();
        }
    }

    private static void addUserRows() {
        for (String table : USER_TABLES) {
            GuideHome.insert(table, "oid", table + "-1");
        }
    }

    private static void assertUserRowsCleared() {
        for (String table : USER_TABLES) {
            assertEquals(Event.getSelectedEventOid() + " " + table, 0, rows(table));
        }
    }

    /**
     * Counts oid rows of the event database StorageManager has now; the argument may carry a WHERE
     * clause.
     */
    private static int rows(String tableAndWhere) {
        return StorageManager.getInstance().getDatabaseQueryHelper()
                .resultsForQuery("SELECT oid FROM " + tableAndWhere, DBContextType.EVENT).size();
    }

    /**
     * setEventDatabaseOid also points StorageManager at the event's database, so rows reads that
     * event.
     */
    private static void select(String event) {
        Event.setSelectedEvent(event);
        assertEquals(event, Event.getSelectedEventOid());
        StorageManager.setEventDatabaseOid(event);
    }
}
