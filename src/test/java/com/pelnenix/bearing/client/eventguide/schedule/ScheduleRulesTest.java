/*
 * Robolectric tests check the schedule's rules one at a time. They cover the tabs derived from an
 * event's features, the query the criteria helper builds and the sessions it returns through the
 * content provider, and the day spinner's rows and nearest-row lookup. They also cover section
 * headers and date parsing. Most tests call GuideHome.download() first, because
 * Event.getSelectedEvent() and every provider query read the event and tables it creates. The
 * statics loader, spinnerCursor and at all read that selected event, so they only work after a
 * download. ApplicationSettings.inTest is static, so the one test that sets it clears it in a
 * finally block.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import static com.pelnenix.bearing.client.eventdirectory.DirectoryKit.day;
import static com.pelnenix.bearing.client.eventguide.schedule.ScheduleTest.header;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.content.CursorLoader;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventdirectory.DirectoryKit;
import com.pelnenix.bearing.client.eventguide.controller.GuideHome;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.DateSpinnerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.tabs.ScheduleTabsViewModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.view.SectionParcelable.SectionHeader;
import com.pelnenix.util.date.DateUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The rules the schedule rests on: its tabs, the list's query, the day spinner's rows, the section headers, the dates. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {

    @Test
    public void theTabsFollowTheEventsFeatures() {
        // With no features an event gets Schedule then My Schedule; "hidden_event_schedule" drops
        // Schedule, and "attendee_appointments" appends Invitations as a third tab.
        assertEquals(asList(R.id.schedule_tab, R.id.my_schedule_tab), tabs(event()));
        assertEquals(asList(R.id.my_schedule_tab), tabs(event("hidden_event_schedule")));
        assertEquals(asList(R.id.schedule_tab, R.id.my_schedule_tab, R.id.invitations_tab), tabs(event("attendee_appointments")));
        // Limited content hides My Schedule only in apps that turn that on; this one does not.
        Event limited = event();
        limited.setContentMode("limited");
        assertEquals(asList(R.id.schedule_tab, R.id.my_schedule_tab), tabs(limited));

        // A model built with no features, so it has no Invitations tab for the lookups below.
        ScheduleTabsViewModel model = new ScheduleTabsViewModel(event());
        // A tab the event lacks gives index -2 rather than -1, and getTabWithId gives null rather
        // than throwing.
        assertEquals(-2, model.getTabIndex(R.id.invitations_tab));
        assertNull(model.getTabWithId(R.id.invitations_tab));
        // By default only the second tab, My Schedule, offers the add button; the external
        // appointment mode turns it off there too.
        assertFalse(model.getTab(0).isAddButtonSupported());
        assertTrue(model.getTab(1).isAddButtonSupported());
        Event external = event("attendee_appointments");
        external.setAppointmentMode("external");
        assertFalse(new ScheduleTabsViewModel(external).getTabWithId(R.id.my_schedule_tab).isAddButtonSupported());
    }

    @Test
    public void theListsQueryJoinsDaySearchAndFilterWithTheirArguments() throws Exception {
        GuideHome.download();
        // The filter's tab parameter adds nothing to the query, while track and other do.
        CursorLoader all = loader(day(0), "hands", "nx://activities?tab=0&track=tr2&other=Bookmarked");
        // The clauses come in a fixed order: day, then search, then filter. The search term is
        // bound twice, once for name and once for description, and Bookmarked adds a condition
        // without a placeholder. So the arguments are the day, "%hands%" twice and "tr2".
        assertEquals("strftime('%Y-%m-%d', start_datetime) = ? AND ((name LIKE ? OR description LIKE ?)) "
                + "AND (track_oid = ? AND bookmark_oid IS NOT NULL)", all.getSelection());
        assertArrayEquals(new String[]{day(0), "%hands%", "%hands%", "tr2"}, all.getSelectionArgs());
        // A chosen day is also appended to the list URI as a path segment.
        assertEquals(EventContentProvider.buildListUri(Event.getSelectedEvent(), "activity-tracks").appendPath(day(0)).build(), all.getUri());
        assertEquals("start_datetime, name COLLATE NOCASE ASC", all.getSortOrder());

        // "Before Event" binds the event's first day, day(-1), and keeps sessions dated earlier;
        // "After Event" binds the last day, day(1), and keeps later ones.
        CursorLoader before = loader("Before Event", null, null);
        assertEquals("date(start_datetime) < date(?)", before.getSelection());
        assertArrayEquals(new String[]{day(-1)}, before.getSelectionArgs());
        CursorLoader after = loader("After Event", null, "nx://activities");
        assertEquals("date(start_datetime) > date(?)", after.getSelection());
        assertArrayEquals(new String[]{day(1)}, after.getSelectionArgs());
        // With no date, an empty search and a filter without parameters, both selection and args
        // are null, so nothing is narrowed.
        CursorLoader none = loader(null, "", "nx://activities");
        assertNull(none.getSelection());
        assertNull(none.getSelectionArgs());
    }

    @Test
    public void eachPartOfAFilterKeepsItsSessions() throws Exception {
        GuideHome.download();
        // Bookmarks activity ac5, so the Bookmarked filter has exactly one match.
        GuideHome.insert("bookmarks", "oid", "bm1", "entity_table_name", "activities", "entity_record_oid", "ac5");
        // Oids come back in the loader's sort order, start time then name, so each list is in time
        // order.
        assertEquals(asList("ac2", "ac7", "ac4", "ac8"), sessions(null, null, "nx://activities?track=tr2"));
        assertEquals(asList("ac4"), sessions(null, null, "nx://activities?content=tg2"));
        assertEquals(asList("ac3", "ac4"), sessions(null, null, "nx://activities?member=sp2"));
        assertEquals(asList("ac5"), sessions(null, null, "nx://activities?other=Bookmarked"));
        // A day parameter inside the filter narrows the list just as the date value does.
        assertEquals(asList("ac5", "ac8"), sessions(null, null, "nx://activities?day=" + day(1)));
        // The date value and the filter combine with AND: only sessions tagged tg1 on day(0).
        assertEquals(asList("ac7", "ac4"), sessions(day(0), null, "nx://activities?content=tg1"));
        // Only ac0 lies before the event's days and only ac9 after them.
        assertEquals(asList("ac0"), sessions("Before Event", null, null));
        assertEquals(asList("ac9"), sessions("After Event", null, null));
        // The search "ro" and the filter's day together keep just two sessions of day(0).
        assertEquals(asList("ac7", "ac3"), sessions(null, "ro", "nx://activities?day=" + day(0)));
    }

    /** With accept/decline off, external appointments stay out of the schedule items and of My Schedule's days. */
    @Test
    public void externalAppointmentsStayOutWhileAcceptDeclineIsOff() throws Exception {
        GuideHome.download();
        Event event = Event.getSelectedEvent();
        // One external and one native item, on different days, so each query below can tell them
        // apart.
        GuideHome.insert("schedule_items", "oid", "si1", "name", "Call", "start_datetime", day(0) + " 10:00:00.000", "appointment_type", "external");
        GuideHome.insert("schedule_items", "oid", "si2", "name", "Lunch", "start_datetime", day(1) + " 12:00:00.000", "appointment_type", "native");
        // The flag is set only around these queries and cleared in finally, so it does not leak
        // into later tests.
        ApplicationSettings.inTest = true;
        // The days query passes day(-1) and day(2) as its selection args, the range of days it
        // looks through.
        try (Cursor items = DirectoryKit.context().getContentResolver().query(EventContentProvider.buildListUri(event, "schedule-items").build(),
                     null, null, null, null);
             Cursor days = DirectoryKit.context().getContentResolver().query(EventContentProvider.buildListUri(event, "my_schedule_dates")
                     .appendQueryParameter("user_ident", "ident-ana").appendQueryParameter("ignore_state", "declined").build(),
                     null, null, new String[]{day(-1), day(2)}, null)) {
            // Of the two items inserted, only the native one comes back.
            assertEquals(1, items.getCount());
            assertEquals("Lunch's day alone", 1, days.getCount());
        } finally {
            ApplicationSettings.inTest = false;
        }
    }

    @Test
    public void theDaySpinnerListsTheEventsDaysAndBeforeAndAfterOnlyWithSessionsThere() throws Exception {
        GuideHome.download();
        Event event = Event.getSelectedEvent();
        // Removes the only sessions outside the event's days, so the spinner should get no Before
        // or After row.
        GuideHome.sql("DELETE FROM activities WHERE oid IN ('ac0', 'ac9')");
        // Just the three event days remain, in order.
        assertEquals(asList(day(-1), day(0), day(1)), spinnerDays(event));

        // Events of more than a week list only the days that have sessions, or the first day when none has.
        event.setEndDate(day(8));
        // With the end moved to day(8) the range is longer than a week, yet only the three days
        // that have sessions are listed.
        assertEquals(asList(day(-1), day(0), day(1)), spinnerDays(event));
        GuideHome.sql("DELETE FROM activities");
        // With no sessions left anywhere, the first day alone remains.
        assertEquals(asList(day(-1)), spinnerDays(event));
    }

    @Test
    public void theSpinnerFindsTheRowOfADay() throws Exception {
        GuideHome.download();
        Event event = Event.getSelectedEvent();
        // Built from the full fixture, these rows are Before Event, the three days and After
        // Event, at positions 0 to 4.
        DateSpinnerAdapter days = new DateSpinnerAdapter(DirectoryKit.context(), spinnerCursor(event));
        // A date before the first day maps to the Before row, 0, and one after the last day maps
        // to the After row, 4.
        assertEquals(0, days.getClosestPositionToDate(event, at(-3)));
        assertEquals(4, days.getClosestPositionToDate(event, at(5)));
        // A position one past the end gives null, not an exception.
        assertNull(days.getFormattedItem(days.getCount()));
        // Without an after row the last day is the nearest.
        DateSpinnerAdapter noAfter = new DateSpinnerAdapter(DirectoryKit.context(), rows(spinnerDay(-1), spinnerDay(0)));
        assertEquals(1, noAfter.getClosestPositionToDate(event, at(5)));
    }

    @Test
    public void sessionsOfTheEventsDaysGoUnderTheirTimeAndOthersUnderTheirDay() throws Exception {
        GuideHome.download();
        Event event = Event.getSelectedEvent();
        SimpleDateFormat time = new SimpleDateFormat("h:mm a", Locale.US);
        time.setTimeZone(event.timeZone());
        // With the flag false, a session on one of the event's days is headed by its start time
        // with an empty key. One outside those days gets its day as both title and key, and a
        // start that is not a date gives that text for both.
        BaseScheduleFragment.DateSectionedRecyclerViewAdapter list = new BaseScheduleFragment.DateSectionedRecyclerViewAdapter(
                new ScheduleRecyclerAdapter(null, event.timeZone(), time), event, false);
        assertHeader("9:00 AM", "", list, day(-1) + " 09:00:00.000");
        assertHeader("8:00 PM", "", list, day(1) + " 20:00:00.000"); // the event's last day, after it began
        assertHeader(header(-2), header(-2), list, day(-2) + " 23:30:00.000");
        assertHeader(header(2), header(2), list, day(2) + " 00:30:00.000");
        assertHeader("soon", "soon", list, "soon");

        // With the flag true, even a session on an event day is headed by its day.
        BaseScheduleFragment.DateSectionedRecyclerViewAdapter filtered = new BaseScheduleFragment.DateSectionedRecyclerViewAdapter(
                new ScheduleRecyclerAdapter(null, event.timeZone(), time), event, true);
        assertHeader(header(-1), header(-1), filtered, day(-1) + " 09:00:00.000");
    }

    @Test
    public void aDatesOffsetCountsAndTodayIsTodayInTheDatesZone() {
        // The offset is applied: 09:00 at +0100 is 08:00 UTC.
        assertEquals(Instant.parse("2026-12-12T08:00:00Z"), DateUtility.stringToDate("2026-12-12 09:00:00 +0100").toInstant());

        // A zone ahead of the device's by half what is left of the device's day has the same date today.
        long now = System.currentTimeMillis();
        LocalDate today = LocalDate.now();
        // Milliseconds from now until the device's next midnight. At 18:00 on the device that is
        // six hours.
        long leftOfDay = today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - now;
        // In that example the zone runs three hours ahead, where it is 21:00, still the same date.
        // The cast is safe because half a day in milliseconds fits an int.
        TimeZone ahead = new SimpleTimeZone(TimeZone.getDefault().getOffset(now) + (int) (leftOfDay / 2), "ahead");
        assertTrue(DateUtility.isToday(today.toString(), ahead));
    }

    private static Event event(String... features) {
        Event event = new Event();
        // Copies the features into a mutable list, so a test may change them later.
        event.setFeatures(new ArrayList<>(asList(features)));
        return event;
    }

    /**
     * Tab ids, in the order the model lists them.
     */
    private static List<Integer> tabs(Event event) {
        List<Integer> ids = new ArrayList<>();
        for (ScheduleTab tab : new ScheduleTabsViewModel(event).getTabs()) {
            ids.add(tab.getTabId());
        }
        return ids;
    }

    private static CursorLoader loader(String date, String search, String filter) {
        // A null filter URL passes a null ScheduleFilter instead of parsing one.
        return new ScheduleCriteriaHelper.Builder().selectedEvent(Event.getSelectedEvent()).listName("activity-tracks")
                .dateValue(date).searchTerm(search).scheduleFilter(filter == null ? null : new ScheduleFilter(filter))
                .build().getCursorLoader(DirectoryKit.context());
    }

    /** The oids of the sessions the list's query finds through the event's content provider. */
    private static List<String> sessions(String date, String search, String filter) {
        List<String> oids = new ArrayList<>();
        // loadInBackground runs the query on the calling thread, and try-with-resources closes the
        // cursor.
        try (Cursor cursor = loader(date, search, filter).loadInBackground()) {
            while (cursor.moveToNext()) {
                oids.add(cursor.getString(cursor.getColumnIndexOrThrow("activity_oid")));
            }
        }
        return oids;
    }

    /** The spinner's rows as the schedule makes them: the provider's dates, then the event's range. */
    private static Cursor spinnerCursor(Event event) {
        // The first selection arg is the start date, and the second is the day after the end date.
        // LocalDate.parse needs the event's formatter to write ISO yyyy-MM-dd.
        Cursor dates = DirectoryKit.context().getContentResolver().query(EventContentProvider.buildListUri(event, "schedule_dates").build(),
                null, null, new String[]{event.getDateFormatter().format(event.getStartDate()), LocalDate.parse(
                        event.getDateFormatter().format(event.getEndDate())).plusDays(1).toString()}, null);
        // DateSpinnerLoaderCallbacks is an inner class, so it needs a ScheduleListFragment
        // instance; a fresh one is enough here.
        return new ScheduleListFragment().new DateSpinnerLoaderCallbacks().setupCursorWithEventRange(dates, event);
    }

    private static List<String> spinnerDays(Event event) {
        DateSpinnerAdapter adapter = new DateSpinnerAdapter(DirectoryKit.context(), spinnerCursor(event));
        List<String> days = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            days.add(adapter.getFormattedItem(i));
        }
        // The cursor is closed only after every row has been read through the adapter.
        adapter.getCursor().close();
        return days;
    }

    private static MatrixCursor rows(String... displayTexts) {
        // The rows carry the "_id" and "display_text" columns that DateSpinnerAdapter reads.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_text"});
        for (int i = 0; i < displayTexts.length; i++) {
            cursor.addRow(new Object[]{i, displayTexts[i]});
        }
        return cursor;
    }

    /** A day as the spinner's rows write it, "yyyy MM dd weekday" (0 Sunday). */
    private static String spinnerDay(int offset) {
        LocalDate day = LocalDate.now().plusDays(offset);
        // getDayOfWeek runs from 1 for Monday to 7 for Sunday, so % 7 turns Sunday into 0 and
        // leaves Monday as 1.
        return DateTimeFormatter.ofPattern("yyyy MM dd ").format(day) + day.getDayOfWeek().getValue() % 7;
    }

    /** Noon of a day, in the event's time zone. */
    private static Calendar at(int offset) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(Event.getSelectedEvent().getTimeZone()));
        LocalDate day = LocalDate.now().plusDays(offset);
        // clear() zeroes every field, seconds and milliseconds included, before the date and noon
        // are set. Months are zero-based, hence the - 1.
        calendar.clear();
        calendar.set(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth(), 12, 0);
        return calendar;
    }

    private static void assertHeader(String title, String key, BaseScheduleFragment.DateSectionedRecyclerViewAdapter list, String start) {
        // A one-row cursor is moved to its first row, because generateSectionHeader reads the
        // current row.
        try (MatrixCursor row = new MatrixCursor(new String[]{"start_datetime"})) {
            row.addRow(new Object[]{start});
            row.moveToFirst();
            SectionHeader header = list.generateSectionHeader(row, "start_datetime");
            // Title and key are compared together, with the start string as the message naming the
            // failing case.
            assertEquals(start, asList(title, key), asList(header.title, header.key));
        }
    }
}
