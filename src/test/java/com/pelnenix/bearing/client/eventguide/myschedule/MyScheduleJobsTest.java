package com.pelnenix.bearing.client.eventguide.myschedule;

import static com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.eventdirectory.DirectoryKit;
import com.pelnenix.bearing.client.eventguide.controller.GuideHome;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The jobs of issue 6 as the guide runs them against the Hub stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyScheduleJobsTest {

    /** Job 1: the schedule row's toggle, with the optional-login prompt once, as a guest and signed in. */
    @Test
    public void theToggleAddsAndRemovesASessionAndTheSignedInUserSyncsIt() throws Exception {
        Activity home = openEvent(false);
        GuideHome.button(home, "Schedule").performClick();
        ScheduleActivity schedule = MyScheduleKit.<ScheduleActivity>startNext().get();
        RecyclerView sessions = lists(schedule).get(0);
        RecyclerView mine = lists(schedule).get(1);

        click(row(sessions, R.id.list_name, "Platform Roadmap").findViewById(R.id.list_add_schedule));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sign in to keep your schedule on all your devices. You can also go on without signing in.",
                ((TextView) prompt.findViewById(R.id.alert_dialog_message)).getText().toString());
        click(prompt.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(Arrays.asList("Hands-on Robolectric [Full]", "Platform Roadmap +",
                "Testing on the JVM [Add to reserve a spot]"), rows(sessions));
        assertEquals(Collections.singletonList("Platform Roadmap +"), rows(mine));
        click(row(sessions, R.id.list_name, "Platform Roadmap").findViewById(R.id.list_add_schedule));
        assertSame("asked once", prompt, ShadowDialog.getLatestDialog());
        assertEquals(Collections.emptyList(), rows(mine));
        assertEquals("a guest's changes are not sent", Collections.emptyList(), sent());

        signIn();
        click(row(sessions, R.id.list_name, "Platform Roadmap").findViewById(R.id.list_add_schedule));
        assertEquals(Collections.singletonList("Platform Roadmap +"), rows(mine));
        List<String> post = sent();
        assertEquals(Collections.singletonList("POST schedule_items"), post);
        String oid = lastBody().getJSONObject("schedule_item").getString("oid");
        assertEquals("ac3", lastBody().getJSONObject("schedule_item").getString("activity_oid"));
        click(row(sessions, R.id.list_name, "Platform Roadmap").findViewById(R.id.list_add_schedule));
        assertEquals(Collections.singletonList("DELETE schedule_items/" + oid), sent());
        assertEquals(Arrays.asList("Hands-on Robolectric [Full]", "Platform Roadmap",
                "Testing on the JVM [Add to reserve a spot]"), rows(sessions));
        assertEquals(Collections.emptyList(), rows(mine));
    }

    /** Job 2: My Schedule by day with its pills; the export once signed in. */
    @Test
    public void myScheduleListsItsDaysWithPillsAndExportsForASignedInUser() throws Exception {
        Activity home = openEvent(false);
        DirectoryKit.inBackground(() -> MyScheduleHandler.addToSchedule("activities", "ac1") + MyScheduleHandler.addToSchedule("activities", "ac3"));
        appointment("si1", "Coffee with Ben", "15:00", "ident-ben", "ident-ana", "pending");
        appointment("si2", "Team Sync", "16:00", "ident-ana", "ident-ben", "pending");
        appointment("si3", "Declined Demo", "17:00", "ident-ben", "ident-ana", "declined");

        ScheduleActivity schedule = MyScheduleKit.<ScheduleActivity>open(home, "nx://mySchedule").get();
        Toolbar toolbar = schedule.findViewById(R.id.toolbar);
        assertFalse("not for a guest", toolbar.getMenu().findItem(R.id.action_export).isVisible());

        signIn();
        schedule = MyScheduleKit.<ScheduleActivity>open(home, "nx://mySchedule").get();
        RecyclerView mine = lists(schedule).get(0);
        Spinner days = (Spinner) ((View) mine.getParent()).findViewById(R.id.cc_event_guide_schedule_spinner);
        assertEquals("the event's days", 3, days.getCount());
        assertEquals(Arrays.asList("Platform Roadmap +", "Coffee with Ben [Invitation pending]", "Team Sync [Host]"), rows(mine));
        days.setSelection(0);
        settle();
        assertEquals(Collections.singletonList("Opening Keynote +"), rows(mine));
        toolbar = schedule.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_export).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_export, 0);
        settle();
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/calendar", send.getType());
        String ics = send.getStringExtra(Intent.EXTRA_TEXT);
        for (String name : new String[]{"Opening Keynote", "Platform Roadmap", "Coffee with Ben", "Team Sync"}) {
            assertTrue(name, ics.contains("SUMMARY:" + name + "\r\n"));
        }
        assertFalse(ics.contains("Declined Demo"));
    }

    /** Job 3: a custom item made from the add button (title required) with a reminder, edited, then deleted. */
    @Test
    public void aCustomItemIsCreatedWithAReminderEditedAndDeleted() throws Exception {
        Activity home = openEvent(false);
        signIn();
        ActivityController<ScheduleActivity> list = open(home, "nx://mySchedule");
        ScheduleActivity schedule = list.get();
        click(schedule.findViewById(R.id.schedule_add_button));
        list.pause().stop();
        Intent create = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity form = MyScheduleKit.start(create).get();
        View submit = form.findViewById(R.id.dialog_my_schedule_custom_event_button_submit);
        assertEquals("Create", ((TextView) submit).getText().toString());
        click(submit);
        assertEquals("Please enter a title.", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        ((TextView) form.findViewById(R.id.dialog_my_schedule_event_name)).setText("Planning");
        LocalDate tomorrow = LocalDate.now(ZoneId.of("Europe/Berlin")).plusDays(1);
        click(form.findViewById(R.id.my_schedule_event_start_date_layout));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        Spinner reminder = form.findViewById(R.id.my_schedule_event_reminder_time);
        assertEquals("every reminder is still ahead", 5, reminder.getCount());
        reminder.setSelection(2);
        settle();
        click(submit);
        assertTrue(form.isFinishing());
        assertEquals(Collections.singletonList("POST schedule_items"), sent());
        ScheduleItem item = SyncObject.findFirstByCriteria(ScheduleItem.class, "name = ?", "Planning");
        assertEquals("native", item.getAsString("appointment_type"));
        Reminder stored = Reminder.reminderForRemindable(item);
        assertEquals(item.getStartDatetime().getTime() - 15 * 60000, stored.getFireDate().getTime());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) form.getSystemService(Context.ALARM_SERVICE));
        assertEquals(stored.getFireDate().getTime(), alarms.getNextScheduledAlarm().triggerAtTime);

        list.restart();
        shadowOf(schedule).receiveResult(create, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        list.resume();
        settle();
        RecyclerView mine = lists(schedule).get(0);
        assertEquals(Collections.singletonList("Planning"), rows(mine));
        Spinner days = (Spinner) ((View) mine.getParent()).findViewById(R.id.cc_event_guide_schedule_spinner);
        assertEquals("on the new item's day", days.getCount() - 1, days.getSelectedItemPosition());

        Intent edit = EditScheduleItemIntentBuilder.newInstance().event(Event.getSelectedEvent()).scheduleItem(item.getOid()).build(home);
        form = MyScheduleKit.start(edit).get();
        assertEquals("Planning", text(form.getWindow().getDecorView(), R.id.dialog_my_schedule_event_name));
        assertEquals("the stored reminder", 2, ((Spinner) form.findViewById(R.id.my_schedule_event_reminder_time)).getSelectedItemPosition());
        assertEquals("Save", text(form.getWindow().getDecorView(), R.id.dialog_my_schedule_custom_event_button_submit));
        ((TextView) form.findViewById(R.id.dialog_my_schedule_event_name)).setText("Planning Review");
        click(form.findViewById(R.id.dialog_my_schedule_custom_event_button_submit));
        assertEquals(Collections.singletonList("PUT schedule_items/" + item.getOid()), sent());
        assertEquals("Planning Review", lastBody().getJSONObject("schedule_item").getString("name"));

        form = MyScheduleKit.start(edit).get();
        click(form.findViewById(R.id.dialog_my_schedule_custom_event_button_delete));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(form.isFinishing());
        assertEquals(Collections.singletonList("DELETE schedule_items/" + item.getOid()), sent());
        assertNull(SyncObject.findFirstByOid(ScheduleItem.class, item.getOid()));
        assertNull(alarms.getNextScheduledAlarm());
    }

    /** Stores an appointment of today, as the user's down-sync brings it: its organizer and one invitee. */
    private static void appointment(String oid, String name, String time, String organizer, String invitee, String state) {
        String day = DirectoryKit.day(0) + " ";
        GuideHome.insert("schedule_items", "oid", oid, "name", name, "start_datetime", day + time + ":00.000",
                "end_datetime", day + time.replace(":00", ":30") + ":00.000", "status", "added", "appointment_type", "native",
                "available_actions", organizer.equals("ident-ana") ? "[\"edit\",\"delete\"]" : "[]");
        GuideHome.insert("schedule_item_invitees", "oid", oid + "o", "schedule_item_oid", oid, "ident", organizer, "state", "accepted", "is_organizer", "1");
        GuideHome.insert("schedule_item_invitees", "oid", oid + "i", "schedule_item_oid", oid, "ident", invitee, "state", state);
    }
}
