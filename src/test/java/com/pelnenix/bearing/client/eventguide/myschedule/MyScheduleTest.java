/*
 * Robolectric tests of My Schedule: sessions added and removed, custom items and their reminders,
 * invitations, ratings and bookmarks, and how each change reaches HubStandIn or, when offline, the
 * up-sync queue. Each test begins with openEvent, which downloads the guide, opens its home and
 * sets the mark that sent reads from; many tests then call signIn. start builds screens from
 * captured intents and waits through settle. click idles the main looper and then settles, so
 * assertions run after the background work a tap starts. sent and queued both consume: each call
 * returns only what arrived since the previous call, so tests also call them to clear earlier
 * traffic.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.eventdirectory.DirectoryKit;
import com.pelnenix.bearing.client.eventguide.controller.GuideHome;
import com.pelnenix.bearing.client.eventguide.invitations.model.Invitation;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationService;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpsyncCache;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Rating;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.hub.HubStandIn;
import com.pelnenix.run.StartApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * My Schedule against the Hub stand-in: its jobs as the guide runs them, then the rules they rest on;
 * shared steps at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class MyScheduleTest {

    /**
     * The zone used to compute the "tomorrow" the tests pick, so the picked day does not depend on
     * the machine's default zone.
     */
    private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");

    /** The schedule row's toggle, the optional-login prompt once, as a guest and signed in. */
    @Test
    public void theToggleAddsAndRemovesASessionAndTheSignedInUserSyncsIt() throws Exception {
        Activity home = openEvent(false);
        GuideHome.button(home, "Schedule").performClick();
        Activity schedule = startNext().get();
        // lists returns the RecyclerViews in view order: index 0 is the sessions page and index 1
        // the My Schedule page.
        RecyclerView sessions = lists(schedule).get(0), mine = lists(schedule).get(1);
        View toggle = row(sessions, R.id.list_name, "Platform Roadmap").findViewById(R.id.list_add_schedule);

        // A guest's first toggle shows the optional sign-in prompt, and the negative button goes
        // on as a guest.
        click(toggle);
        AlertDialog prompt = dialog();
        assertEquals("Sign in to keep your schedule on all your devices. You can also go on without signing in.", text(prompt, R.id.alert_dialog_message));
        click(prompt.getButton(AlertDialog.BUTTON_NEGATIVE));
        // Row 1 is Platform Roadmap, and the trailing + means its toggle is selected, so the
        // session is on My Schedule.
        assertEquals("Platform Roadmap +", rows(sessions).get(1));
        assertEquals(List.of("Platform Roadmap +"), rows(mine));
        // As a guest nothing is sent; the add waits in the up-sync queue, and queued empties that
        // queue.
        assertEquals("a guest's add waits for the up-sync", List.of("POST schedule_items"), queued());
        // The second toggle removes the session again without creating a new prompt.
        click(toggle);
        assertSame("asked once", prompt, dialog());
        assertEquals(List.of(), rows(mine));

        // signIn also drains sent, so only requests from here on are checked.
        signIn();
        click(toggle);
        assertEquals(List.of("Platform Roadmap +"), rows(mine));
        assertEquals(List.of("POST schedule_items"), sent());
        // lastBody reads the latest request HubStandIn received; the toggled row, Platform
        // Roadmap, is session ac3.
        assertEquals("ac3", lastBody().getJSONObject("schedule_item").getString("activity_oid"));
        String oid = lastBody().getJSONObject("schedule_item").getString("oid");
        click(toggle);
        // The DELETE path ends with the oid the POST sent, so the removal targets the same server
        // record.
        assertEquals(List.of("DELETE schedule_items/" + oid), sent());
        assertEquals("Platform Roadmap", rows(sessions).get(1));
        assertEquals(List.of(), rows(mine));
    }

    /** My Schedule by day with its pills (declined invitations left out); the export for a signed-in user. */
    @Test
    public void myScheduleListsItsDaysWithPillsAndExportsForASignedInUser() throws Exception {
        Activity home = openEvent(false);
        // The handler runs off the main thread through inBackground; the + only gives the lambda a
        // single value to return.
        DirectoryKit.inBackground(() -> MyScheduleHandler.addToSchedule("activities", "ac1") + MyScheduleHandler.addToSchedule("activities", "ac3"));
        // si1 and si3 invite the signed-in user (ident-ana), and si2 is organized by that user, so
        // it shows the Host pill.
        appointment("si1", "Coffee with Ben", "15:00", "ident-ben", "ident-ana", "pending");
        appointment("si2", "Team Sync", "16:00", "ident-ana", "ident-ben", "pending");
        appointment("si3", "Declined Demo", "17:00", "ident-ben", "ident-ana", "declined");
        // This guest-only build exists just to check that the export item is hidden.
        Toolbar toolbar = open(home, "nx://mySchedule").get().findViewById(R.id.toolbar);
        assertFalse("not for a guest", toolbar.getMenu().findItem(R.id.action_export).isVisible());

        signIn();
        Activity schedule = open(home, "nx://mySchedule").get();
        RecyclerView mine = lists(schedule).get(0);
        Spinner days = ((View) mine.getParent()).findViewById(R.id.cc_event_guide_schedule_spinner);
        assertEquals("the event's days", 3, days.getCount());
        // si3 is left out because it was declined; si1 shows its pending pill, and si2 shows Host.
        assertEquals(List.of("Platform Roadmap +", "Coffee with Ben [Invitation pending]", "Team Sync [Host]"), rows(mine));
        // Position 0 is the day that holds ac1, Opening Keynote; the first view showed the day of
        // the appointments and ac3.
        days.setSelection(0);
        settle();
        assertEquals(List.of("Opening Keynote +"), rows(mine));
        toolbar = schedule.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_export).isVisible());
        // Export asks for confirmation; after the positive button, the started chooser carries the
        // send intent as EXTRA_INTENT.
        toolbar.getMenu().performIdentifierAction(R.id.action_export, 0);
        settle();
        confirm();
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/calendar", send.getType());
        String ics = send.getStringExtra(Intent.EXTRA_TEXT);
        // Each item is a SUMMARY line ended by CRLF, as iCalendar lines are, and items from both
        // days appear, so the export covers every day rather than only the shown one.
        for (String name : new String[]{"Opening Keynote", "Platform Roadmap", "Coffee with Ben", "Team Sync"}) {
            assertTrue(name, ics.contains("SUMMARY:" + name + "\r\n"));
        }
        assertFalse(ics.contains("Declined Demo"));
    }

    /** A custom item from the add button (title required) with a reminder, edited, then deleted. */
    @Test
    public void aCustomItemIsCreatedWithAReminderEditedAndDeleted() throws Exception {
        Activity home = openEvent(false);
        signIn();
        ActivityController<Activity> list = open(home, "nx://mySchedule");
        click(list.get().findViewById(R.id.schedule_add_button));
        // The list is paused and stopped as if the form covered it, so it can later be restarted
        // to take the form's result.
        list.pause().stop();
        Intent create = nextStarted();
        Activity form = start(create).get();
        View submit = form.findViewById(R.id.dialog_my_schedule_custom_event_button_submit);
        click(submit); // no title yet
        assertEquals("Please enter a title.", ShadowToast.getTextOfLatestToast());

        ((TextView) form.findViewById(R.id.dialog_my_schedule_event_name)).setText("Planning");
        LocalDate tomorrow = LocalDate.now(BERLIN).plusDays(1);
        click(form.findViewById(R.id.my_schedule_event_start_date_layout));
        DatePickerDialog picker = dialog();
        // The date picker counts months from zero, hence getMonthValue() - 1.
        picker.updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        click(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));
        Spinner reminder = form.findViewById(R.id.my_schedule_event_reminder_time);
        assertEquals("every reminder is still ahead", 5, reminder.getCount());
        // Position 2 is the 15-minute reminder, as the fire time below confirms.
        reminder.setSelection(2);
        settle();
        click(submit);
        assertEquals(List.of("POST schedule_items"), sent());
        ScheduleItem item = SyncObject.findFirstByCriteria(ScheduleItem.class, "name = ?", "Planning");
        // The reminder fires 15 × 60000 ms before the start, so a 9:00 start fires at 8:45.
        long fire = item.getStartDatetime().getTime() - 15 * 60000;
        assertEquals(fire, Reminder.reminderForRemindable(item).getFireDate().getTime());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) form.getSystemService(Context.ALARM_SERVICE));
        // The same instant must also reach AlarmManager, not only the stored Reminder.
        assertEquals(fire, alarms.getNextScheduledAlarm().triggerAtTime);

        // The result is delivered between restart and resume, the order Android follows when
        // returning from a started activity. The list then reloads and moves to the new item's
        // day.
        list.restart();
        shadowOf(list.get()).receiveResult(create, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        list.resume();
        settle();
        RecyclerView mine = lists(list.get()).get(0);
        assertEquals(List.of("Planning"), rows(mine));
        Spinner days = ((View) mine.getParent()).findViewById(R.id.cc_event_guide_schedule_spinner);
        assertEquals("on the new item's day", days.getCount() - 1, days.getSelectedItemPosition());

        // Editing opens the same form with the item's oid, and the form must show the stored name
        // and reminder position.
        Intent edit = EditScheduleItemIntentBuilder.newInstance().event(Event.getSelectedEvent()).scheduleItem(item.getOid()).build(home);
        form = start(edit).get();
        assertEquals("Planning", text(form, R.id.dialog_my_schedule_event_name));
        assertEquals("the stored reminder", 2, ((Spinner) form.findViewById(R.id.my_schedule_event_reminder_time)).getSelectedItemPosition());
        ((TextView) form.findViewById(R.id.dialog_my_schedule_event_name)).setText("Planning Review");
        click(form.findViewById(R.id.dialog_my_schedule_custom_event_button_submit));
        // A change to an existing item is a PUT on its oid, not a second POST.
        assertEquals(List.of("PUT schedule_items/" + item.getOid()), sent());

        form = start(edit).get();
        // Delete asks for confirmation before it sends.
        click(form.findViewById(R.id.dialog_my_schedule_custom_event_button_delete));
        confirm();
        assertEquals(List.of("DELETE schedule_items/" + item.getOid()), sent());
        assertNull(SyncObject.findFirstByOid(ScheduleItem.class, item.getOid()));
        assertNull("the reminder's alarm is cancelled", alarms.getNextScheduledAlarm());
    }

    /** A form whose fragment goes (as on a turn of the screen) while its save runs: the item is saved all the same. */
    @Test
    public void aFormLeftWhileItSavesKeepsTheItem() throws Exception {
        Activity home = openEvent(false);
        signIn();
        Activity form = start(EditScheduleItemIntentBuilder.newInstance().event(Event.getSelectedEvent()).build(home)).get();
        ((TextView) form.findViewById(R.id.dialog_my_schedule_event_name)).setText("Planning");
        // performClick is used without click, so the main looper is not idled: work the save posts
        // there has not run when the fragment is removed.
        form.findViewById(R.id.dialog_my_schedule_custom_event_button_submit).performClick();
        FragmentManager fragments = ((FragmentActivity) form).getSupportFragmentManager();
        // commitNow removes the container fragment at once, the way a configuration change tears
        // it down.
        fragments.beginTransaction().remove(fragments.findFragmentById(R.id.container)).commitNow();
        settle();
        assertNotNull(SyncObject.findFirstByCriteria(ScheduleItem.class, "name = ?", "Planning"));
    }

    /** A guest's new item: the Hub's answer (not signed in) comes on the save's thread, and the form still closes. */
    @Test
    public void aGuestSavesANewItemAndTheFormCloses() throws Exception {
        Activity home = openEvent(false);
        Activity form = start(EditScheduleItemIntentBuilder.newInstance().event(Event.getSelectedEvent()).build(home)).get();
        ((TextView) form.findViewById(R.id.dialog_my_schedule_event_name)).setText("Planning");
        click(form.findViewById(R.id.dialog_my_schedule_custom_event_button_submit));
        // The form is finishing even though the not-signed-in answer arrived on the save's thread.
        assertTrue(form.isFinishing());
        assertNotNull(SyncObject.findFirstByCriteria(ScheduleItem.class, "name = ?", "Planning"));
    }

    /** Invitees picked in the attendee picker go to the Hub with the new appointment. */
    @Test
    public void inviteesPickedFromTheEventsAttendeesReachTheHub() throws Exception {
        Activity home = openEvent(true);
        signIn();
        // Attendees are synced explicitly, and the started services are run, so the picker has
        // rows to list.
        SynchronizationService.syncAttendees(home, "attendee picker");
        StartApp.runStartedServices();
        click(open(home, "nx://mySchedule").get().findViewById(R.id.schedule_add_button));
        Activity form = startNext().get();
        assertEquals("No invitees", text(form, R.id.my_schedule_event_invitees));
        click(form.findViewById(R.id.my_schedule_event_add_invitees));
        Intent pick = nextStarted();
        Activity picker = start(pick).get();
        RecyclerView attendees = picker.findViewById(R.id.attendee_picker_list);
        assertEquals("the listed attendees but the user", 2, attendees.getAdapter().getItemCount());
        click(row(attendees, R.id.attendees_list_item_name, "Ben Okafor"));
        click(picker.findViewById(R.id.attendee_picker_done_button));
        // The picker's result intent is handed to the form directly; settle then lets the form
        // show the chosen name.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        settle();
        assertEquals("Ben Okafor", text(form, R.id.my_schedule_event_invitees));

        ((TextView) form.findViewById(R.id.dialog_my_schedule_event_name)).setText("Roadmap chat");
        click(form.findViewById(R.id.dialog_my_schedule_custom_event_button_submit));
        ScheduleItem item = SyncObject.findFirstByCriteria(ScheduleItem.class, "name = ?", "Roadmap chat");
        // Invitees go in a second POST under the new item's oid, after the item itself is created.
        assertEquals(List.of("POST schedule_items", "POST schedule_items/" + item.getOid() + "/schedule_item_invitees"), sent());
        assertEquals("ident-ben", lastBody().getJSONObject("schedule_item_invitee").getString("ident"));
    }

    /** The user's invitations with the badge; accepting and declining change the row and reach the Hub. */
    @Test
    public void invitationsAreAcceptedOrDeclinedAndCountedInTheBadge() throws Exception {
        Activity home = openEvent(true);
        signIn();
        // The inviter's attendee row supplies the name shown after "Requested by".
        GuideHome.insert("attendees", "oid", "at-us2", "ident", "ident-ben", "first_name", "Ben", "last_name", "Okafor");
        appointment("si1", "Coffee with Ben", "15:00", "ident-ben", "ident-ana", "pending");
        appointment("si2", "Lunch with Ben", "16:00", "ident-ben", "ident-ana", "pending");
        appointment("si3", "Team Sync", "17:00", "ident-ana", "ident-ben", "pending");

        ActivityController<Activity> screen = open(home, "nx://invitations");
        TabLayout tabs = screen.get().findViewById(R.id.schedule_tab_layout);
        // The tab title counts the pending invitations to the user, si1 and si2; si3 was sent by
        // the user.
        assertEquals("Invitations (2)", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        RecyclerView invitations = screen.get().findViewById(R.id.invitations_list);
        assertEquals("not the one the user sent", 2, invitations.getAdapter().getItemCount());
        View coffee = row(invitations, R.id.view_appointment_name, "Coffee with Ben");
        assertEquals("Requested by Ben Okafor", text(coffee, R.id.view_appointment_requester));
        click(coffee.findViewById(R.id.accept_button));
        assertEquals("Accepted", text(coffee, R.id.accept_button));
        View lunch = row(invitations, R.id.view_appointment_name, "Lunch with Ben");
        click(lunch.findViewById(R.id.decline_button));
        assertEquals("Declined", text(lunch, R.id.decline_button));
        // Both answers are PUTs on the invitee record, whose oid is the item oid plus "i", as
        // appointment stores it.
        assertEquals(List.of("PUT schedule_items/si1/schedule_item_invitees/si1i", "PUT schedule_items/si2/schedule_item_invitees/si2i"), sent());
        assertEquals("declined", lastBody().getJSONObject("schedule_item_invitee").getString("state"));
        // After pause and resume the count is recomputed, and with nothing pending the tab shows
        // no number.
        screen.pause().resume();
        assertEquals("Invitations", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
    }

    /** A session rated from its detail (the dialog shows the stored stars) and bookmarked both ways, each sent. */
    @Test
    public void aSessionIsRatedFromItsDetailAndBookmarkedBothWays() throws Exception {
        Activity home = openEvent(false);
        signIn();
        Activity detail = open(home, "nx://detail?tableName=activities&oid=ac3").get();
        click(detail.findViewById(R.id.session_detail_main_rate));
        AlertDialog rate = dialog();
        RatingBar stars = rate.findViewById(R.id.view_session_detail_main_ratingbar_dialog);
        // Zero stars means no rating is stored yet.
        assertEquals(0, stars.getRating(), 0);
        stars.setRating(4);
        click(rate.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(List.of("POST ratings"), sent());
        assertEquals(4, lastBody().getJSONObject("rating").getInt("value"));
        click(detail.findViewById(R.id.session_detail_main_rate));
        assertEquals("the stored rating", 4, ((RatingBar) dialog().findViewById(R.id.view_session_detail_main_ratingbar_dialog)).getRating(), 0);

        // toggleBookmark returns true when it adds and false when it removes.
        assertTrue(DirectoryKit.inBackground(() -> Bookmark.toggleBookmark("activities", "ac3")));
        settle();
        assertEquals(List.of("POST bookmarks"), sent());
        // The table activities is sent as the entity type Activity.
        assertEquals("Activity", lastBody().getJSONObject("bookmark").getString("entity_type"));
        String oid = Bookmark.findBookmarkWithTableNameAndEntityOid("activities", "ac3").getOid();
        assertFalse(DirectoryKit.inBackground(() -> Bookmark.toggleBookmark("activities", "ac3")));
        assertEquals(List.of("DELETE bookmarks/" + oid), sent());
    }

    /** A bookmark made through a view's name is kept under the view's table, once. */
    @Test
    public void aBookmarkMadeThroughAViewIsKeptOnceUnderItsTable() throws Exception {
        openEvent(false);
        signIn();
        // Registers a_v_sessions as a view over the activities table.
        GuideHome.insert("md_views", "view_name", "a_v_sessions", "entity_table_name", "activities");
        // Two creations through the view return true and then false, and leave a single bookmark
        // filed under activities rather than under the view's name.
        assertEquals(List.of(true, false), DirectoryKit.inBackground(() -> List.of(
                Bookmark.createBookmarkAndSync("a_v_sessions", "ac5"), Bookmark.createBookmarkAndSync("a_v_sessions", "ac5"))));
        settle();
        assertEquals(1, SyncObject.getCount(Bookmark.class, "entity_table_name = ? AND entity_record_oid = ?", "activities", "ac5"));
    }

    /** Stores an appointment of today as the user's down-sync brings it: the organizer and one invitee. */
    private static void appointment(String oid, String name, String time, String organizer, String invitee, String state) {
        // Day 0 is today by DirectoryKit.day. The end is half an hour later, made by turning ":00"
        // into ":30", so 15:00 ends at 15:30; this works only for times on the hour.
        String day = DirectoryKit.day(0) + " ";
        GuideHome.insert("schedule_items", "oid", oid, "name", name, "start_datetime", day + time + ":00.000",
                "end_datetime", day + time.replace(":00", ":30") + ":00.000", "status", "added", "appointment_type", "native",
                "available_actions", organizer.equals("ident-ana") ? "[\"edit\",\"delete\"]" : "[]");
        // Two invitee rows are stored: the organizer, already accepted and flagged is_organizer,
        // and the invitee in the given state. Their oids are the item oid plus "o" or "i".
        GuideHome.insert("schedule_item_invitees", "oid", oid + "o", "schedule_item_oid", oid, "ident", organizer, "state", "accepted", "is_organizer", "1");
        GuideHome.insert("schedule_item_invitees", "oid", oid + "i", "schedule_item_oid", oid, "ident", invitee, "state", state);
    }

    // Rules

    /** Handler results: 0 done, 3 an add refused (full session), 4 nothing to act on; a locked schedule keeps the user's sessions. */
    @Test
    public void theHandlerAddsAndRemovesWhatThePolicyAllows() throws Exception {
        openEvent(false);
        // In call order the results are: the first add of ac1 gives 0; the second gives 0 and no
        // new row; ac7 gives 3 because it is full; an unknown oid gives 4; removing ac3, which is
        // not scheduled, gives 4.
        assertEquals(List.of(0, 0, 3, 4, 4), DirectoryKit.inBackground(() -> List.of(
                MyScheduleHandler.addToSchedule("activities", "ac1"), MyScheduleHandler.addToSchedule("activities", "ac1"),
                MyScheduleHandler.addToSchedule("activities", "ac7"), MyScheduleHandler.addToSchedule("activities", "none"),
                MyScheduleHandler.removeFromSchedule("activities", "ac3"))));
        assertEquals("added twice, kept once", 1, SyncObject.getCount(ScheduleItem.class, "entity_record_oid = ?", "ac1"));

        // The lock is set by changing the selected event and setting it again, so the handler
        // reads the new flag.
        Event locked = Event.getSelectedEvent();
        locked.setActivitySchedulingDisabled(true);
        Event.setSelectedEvent(locked);
        ScheduleItem item = MyScheduleHandler.findScheduleItemBySessionOid("ac1");
        // Under the lock an add returns 4 and a removal returns the locked-message string
        // resource, leaving ac1 added.
        assertEquals(List.of(4, com.pelnenix.bearing.R.string.schedule_policy_schedule_locked), DirectoryKit.inBackground(() -> List.of(
                MyScheduleHandler.addToSchedule("activities", "ac3"), MyScheduleHandler.removeFromSchedule(item))));
        assertEquals("added", MyScheduleHandler.findScheduleItemBySessionOid("ac1").getAsString("status"));
        // Passing false lets the removal through despite the lock, and the item is gone
        // afterwards.
        assertEquals("the sync's removal goes ahead", 0, (int) DirectoryKit.inBackground(() -> MyScheduleHandler.removeFromSchedule(item, false)));
        assertNull(MyScheduleHandler.findScheduleItemBySessionOid("ac1"));
    }

    /** A session on My Schedule offers removal and check-in, found by its schedule item too, and with its item's status not yet set. */
    @Test
    public void aScheduledSessionOffersRemovalAndCheckInByItsItemAndWithoutAStatus() throws Exception {
        openEvent(false);
        GuideHome.insert("schedule_items", "oid", "si1", "entity_table_name", "activities", "entity_record_oid", "ac1", "status", "added");
        GuideHome.insert("schedule_items", "oid", "si2", "entity_table_name", "activities", "entity_record_oid", "ac7"); // full, scheduled
        MyScheduleHandler handler = new MyScheduleHandler();
        // Looked up by schedule item si1, a scheduled session offers check-in and removal. ac7 is
        // full and its item has no status, yet it still offers removal rather than an add.
        assertEquals(List.of(AvailableAction.CHECKIN, AvailableAction.REMOVE_FROM_SCHEDULE, AvailableAction.REMOVE_FROM_SCHEDULE), List.of(
                handler.getNextAvailableCheckinUserAction("schedule_items", "si1"), handler.getNextAvailableScheduleUserAction("schedule_items", "si1"),
                handler.getNextAvailableScheduleUserAction("activities", "ac7")));
    }

    /** A new item on another day starts at 8:00 for an hour; an end before the start moves the start; only reminders ahead are offered. */
    @Test
    public void theFormKeepsTheTimesInOrderAndOffersOnlyRemindersAhead() throws Exception {
        Activity home = openEvent(false);
        // The time 14:37:25 is dropped: the form for another day shows 8:00 to 9:00.
        Date tomorrow = Date.from(LocalDate.now(BERLIN).plusDays(1).atTime(14, 37, 25).atZone(BERLIN).toInstant());
        Activity form = start(EditScheduleItemIntentBuilder.newInstance().event(Event.getSelectedEvent()).startDate(tomorrow).build(home)).get();
        assertEquals(List.of("8:00 AM", "9:00 AM"), List.of(text(form, R.id.my_schedule_event_start_time), text(form, R.id.my_schedule_event_end_time)));
        click(form.findViewById(R.id.my_schedule_end_time));
        TimePickerDialog picker = dialog();
        // An end of 7:30 falls before the 8:00 start, so the start takes 7:30 and the hour's
        // length is kept, giving 7:30 to 8:30.
        picker.updateTime(7, 30);
        click(picker.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(List.of("7:30 AM", "8:30 AM"), List.of(text(form, R.id.my_schedule_event_start_time), text(form, R.id.my_schedule_event_end_time)));

        ScheduleItem soon = new ScheduleItem();
        soon.setName("Soon");
        // The item starts 20 minutes ahead, so only reminders that still fire in the future are
        // offered.
        soon.setStartDatetime(new Date(System.currentTimeMillis() + 20 * 60000));
        soon.saveWithStatus(ScheduleItem.Status.added);
        form = start(EditScheduleItemIntentBuilder.newInstance().event(Event.getSelectedEvent()).scheduleItem(soon.getOid()).build(home)).get();
        assertEquals("none, 5 and 15 minutes before", 3, ((Spinner) form.findViewById(R.id.my_schedule_event_reminder_time)).getCount());
    }

    /** The badge counts the user's pending invitations only: not answered ones, not those the user sent. */
    @Test
    public void theBadgeCountsTheUsersPendingInvitations() throws Exception {
        openEvent(true);
        // The columns are item oid, ident, state and is_organizer. si4 has two rows: the signed-in
        // user as organizer and another invitee.
        String[][] invitees = {{"si1", "ident-ana", "pending", "0"}, {"si2", "ident-ana", "accepted", "0"}, {"si3", "ident-ana", "declined", "0"},
                {"si4", "ident-ana", "pending", "1"}, {"si4", "ident-ben", "pending", "0"}, {"si5", "ident-ana", "pending", "0"}};
        for (String[] invitee : invitees) {
            GuideHome.insert("schedule_items", "oid", invitee[0], "name", invitee[0], "appointment_type", "native");
            GuideHome.insert("schedule_item_invitees", "schedule_item_oid", invitee[0], "ident", invitee[1], "state", invitee[2], "is_organizer", invitee[3]);
        }
        assertEquals("a guest has none", 0, Invitation.getBadgeCount());
        signIn();
        // The two counted are si1 and si5: si2 and si3 are answered, and si4 is the user's own.
        assertEquals(2, Invitation.getBadgeCount());
    }

    /** Offline, the user's changes wait in the up-sync queue; a removal tells the user so. */
    @Test
    public void offlineChangesAreQueued() throws Exception {
        openEvent(false);
        signIn();
        // The Hub goes offline inside try and back online in finally, so later tests do not start
        // offline.
        HubStandIn.goOffline();
        try {
            DirectoryKit.inBackground(() -> {
                MyScheduleHandler.addToSchedule("activities", "ac3");
                Bookmark.toggleBookmark("activities", "ac3");
                Rating rating = Rating.createRatingWithTableNameAndEntityOid("activities", "ac3");
                rating.setRating(5);
                rating.save();
                rating.postToHub(null);
                return null;
            });
            settle();
            List<String> changes = queued();
            changes.sort(null); // each posts on its own thread
            assertEquals(List.of("POST bookmarks", "POST ratings", "POST schedule_items"), changes);
            DirectoryKit.inBackground(() -> MyScheduleHandler.removeFromSchedule("activities", "ac3"));
            settle();
            // queued drained the queue earlier, so index 0 is the removal just queued.
            assertTrue(queued().get(0).startsWith("DELETE schedule_items/"));
            assertEquals("You are offline. The item will be removed from the server when you are back online.", ShadowToast.getTextOfLatestToast());
        } finally {
            HubStandIn.goOnline();
        }
        // Nothing reached the Hub while offline, since the mark has not moved since signIn.
        assertEquals(List.of(), sent());
    }

    // Shared steps: the opened event, sign-in, screens, rows, what the Hub got or the queue holds

    private static int seen;

    /** Downloads and opens evCurrent1; with appointments, the event offers invitees and invitations. */
    static Activity openEvent(boolean appointments) throws Exception {
        GuideHome.download();
        if (appointments) {
            Event event = Event.getSelectedEvent();
            event.setFeatures(List.of("schedule", "my_schedule", "attendee_appointments"));
            event.save();
            Event.setSelectedEvent(event);
        }
        Activity home = GuideHome.open();
        // Records how many requests HubStandIn already held, so sent reports only the ones this
        // test causes.
        seen = HubStandIn.received().size();
        queued(); // the queue outlives a test in the sandbox
        return home;
    }

    /** Signs ana in for the event, as the login page does, and loads her account. */
    static void signIn() throws Exception {
        GuideHome.signIn("ana@example.com", "ana-pass");
        GuideHome.loadProfile();
        // Drains the requests made by sign-in and the profile load.
        sent();
    }

    static <T extends Activity> ActivityController<T> open(Activity from, String nxUrl) throws Exception {
        return start(new IntentBuilder().buildBaseActivityIntentFromNxUrl(from, nxUrl));
    }

    static <T extends Activity> ActivityController<T> startNext() throws Exception {
        return start(nextStarted());
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        // Builds whatever activity class the intent names, so a test can follow an intent without
        // naming its class.
        ActivityController<T> controller = (ActivityController<T>) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        settle();
        return controller;
    }

    @SuppressWarnings("unchecked")
    static <T extends Dialog> T dialog() {
        return (T) ShadowDialog.getLatestDialog();
    }

    /** Presses the positive button of the dialog shown last. */
    static void confirm() throws Exception {
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** Lets loaders, background tasks and Hub requests finish. */
    static void settle() throws Exception {
        // Waits a fixed 700 ms of wall time, polled through waitFor, rather than until a condition
        // holds.
        long end = System.currentTimeMillis() + 700;
        DirectoryKit.waitFor(() -> System.currentTimeMillis() > end);
    }

    static void click(View view) throws Exception {
        view.performClick();
        // The main looper is idled first, so handlers posted by the click run before settle waits.
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    /** "METHOD path" (after .../user/events/&lt;event&gt;/) of each request the Hub got since the last call. */
    static List<String> sent() {
        List<Map<String, String>> all = HubStandIn.received();
        List<String> requests = new ArrayList<>();
        // Reports only the requests past seen, then moves seen to the end, so each call consumes
        // what it returns.
        for (Map<String, String> request : all.subList(seen, all.size())) {
            requests.add(request.get("method") + " " + path(request.get("uri")));
        }
        seen = all.size();
        return requests;
    }

    static JSONObject lastBody() throws Exception {
        List<Map<String, String>> all = HubStandIn.received();
        // The body of the latest request, whether or not sent has already reported it.
        return new JSONObject(all.get(all.size() - 1).get("body"));
    }

    /** Empties the up-sync queue: "METHOD path" of each change it held. */
    static List<String> queued() {
        List<String> items = new ArrayList<>();
        // Polls until the cache returns null, which leaves it empty.
        for (QueuedShareItem item; (item = UpsyncCache.getInstance().poll()) != null; ) {
            items.add(item.getMethod() + " " + path(item.getUrl()));
        }
        return items;
    }

    private static String path(String url) {
        // Strips the query string, then everything up to and including the event segment:
        // ".../user/events/ev/schedule_items/7?x=1" becomes "schedule_items/7".
        return url.replaceFirst("\\?.*", "").replaceFirst(".*/user/events/[^/]+/", "");
    }

    /** The lists of the screen in view order (a schedule's pages). */
    static List<RecyclerView> lists(Activity activity) {
        List<RecyclerView> lists = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lists);
        return lists;
    }

    private static void collect(View view, List<RecyclerView> lists) {
        if (view instanceof RecyclerView) {
            lists.add((RecyclerView) view);
        }
        // The walk never descends into a RecyclerView, so lists nested inside rows are not
        // collected; for a plain View the loop does not run.
        for (int i = 0; view instanceof ViewGroup && !(view instanceof RecyclerView) && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), lists);
        }
    }

    /** Each row of a schedule list: its name, " +" when on My Schedule, " [pill]" when it shows one. */
    @SuppressWarnings("unchecked")
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row is created and bound fresh from the adapter, so rows off screen are read as
            // well, unlike row, which reads only laid-out children.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView, pill = row.findViewById(R.id.schedule_item_pill_view);
            // Holders without a list_name view are skipped.
            if (row.findViewById(R.id.list_name) != null) {
                rows.add(text(row, R.id.list_name) + (row.findViewById(R.id.list_add_schedule).isSelected() ? " +" : "")
                        + (pill.getVisibility() == View.VISIBLE ? " [" + text(row, R.id.pill_text) + "]" : ""));
            }
        }
        return rows;
    }

    /** The shown row of a list whose view of the id shows the text. */
    static View row(RecyclerView list, int id, String text) {
        // Only the laid-out children are searched, so the row must be on screen, and no match
        // throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
