/*
 * UI tests drive the real schedule screens under Robolectric, the way a user reaches them. Each
 * test downloads the event, opens the guide's home, taps a launch item and starts the activity
 * that the tap requested. start() stores the activity's controller in the controller field, which
 * the filter test later uses to move the schedule through its lifecycle. What is shown is read
 * back as strings from the RecyclerView's laid-out children, with headers as "# title" and
 * sessions including their track circle's drawn colour. assertShows waits until the list matches
 * and otherwise fails with the difference.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import static com.pelnenix.bearing.client.eventdirectory.DirectoryKit.day;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.eventdirectory.DirectoryKit;
import com.pelnenix.bearing.client.eventguide.controller.GuideHome;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.invitations.view.InvitationsListFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * The schedule as the guide opens it: evCurrent1's sessions over its three days (day 0
 * is yesterday), by day, searched, filtered, in a filtered list and in a session's detail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp") // tall enough to lay out a whole day
public class ScheduleTest {

    /**
     * Track names followed by the colours their circles are drawn with, as rows() writes them.
     */
    private static final String WORKSHOPS = "Workshops #2E7D32";
    private static final String KEYNOTES = "Keynotes #1E6FB8";
    private static final String SOCIAL = "Social #C2185B";
    /**
     * The trailing "Full" and "Add to reserve a spot" are pill texts, shown only on sessions whose
     * pill is visible.
     */
    private static final String ROBOLECTRIC = "9:30 AM-11:00 AM Hands-on Robolectric, Room 2, " + WORKSHOPS + ", Full";
    private static final String ROADMAP = "9:30 AM-10:30 AM Platform Roadmap, Main Hall, " + KEYNOTES;
    private static final String JVM = "2:00 PM-3:30 PM Testing on the JVM, Room 2, " + WORKSHOPS + ", Add to reserve a spot";
    /** Today, the event's day 1, as the schedule first shows it. */
    private static final List<String> TODAY = asList("# 9:30 AM", ROBOLECTRIC, ROADMAP, "# 2:00 PM", JVM);

    /**
     * Controller of the most recently started activity; each start() replaces it.
     */
    private ActivityController<? extends Activity> controller;

    @Test
    public void theScheduleShowsTheTabsTheEventHasOnThePageTheLinkNames() throws Exception {
        ScheduleActivity schedule = openSchedule();
        assertEquals(asList("Schedule", "My Schedule"), tabTitles(schedule));
        assertTrue(page(schedule) instanceof ScheduleListFragment);
        assertEquals(View.GONE, schedule.findViewById(R.id.schedule_add_button).getVisibility());

        // tab=1 opens the second page, My Schedule, where the add button shows.
        ScheduleActivity secondTab = open(schedule, "nx://activities?tab=1");
        assertTrue(page(secondTab) instanceof MyScheduleListFragment);
        assertEquals(View.VISIBLE, secondTab.findViewById(R.id.schedule_add_button).getVisibility());
        assertTrue("a tab that is no number opens the first", page(open(schedule, "nx://activities?tab=mine")) instanceof ScheduleListFragment);

        Event event = Event.getSelectedEvent();
        // Saving the event and selecting it again makes the new feature reach screens opened
        // afterwards.
        event.setFeatures(new ArrayList<>(asList("schedule", "my_schedule", "attendee_appointments")));
        event.save();
        Event.setSelectedEvent(event);
        ScheduleActivity invitations = open(schedule, "nx://invitations");
        assertEquals(asList("Schedule", "My Schedule", "Invitations"), tabTitles(invitations));
        assertTrue(page(invitations) instanceof InvitationsListFragment);
        // The Invitations page also gives the screen its title.
        assertEquals("Invitations", invitations.getTitle().toString());
    }

    @Test
    public void theScheduleShowsADaysSessionsInTimeOrderUnderTheirTimes() throws Exception {
        ScheduleListFragment page = (ScheduleListFragment) page(openSchedule());
        Spinner days = (Spinner) page.getView().findViewById(R.id.cc_event_guide_schedule_spinner);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < days.getCount(); i++) {
            rows.add(page.dateSpinnerAdapter.getFormattedItem(i));
        }
        // The spinner lists Before Event, the three event days and After Event.
        assertEquals(asList("Before Event", day(-1), day(0), day(1), "After Event"), rows);
        // The page opens on position 2, day(0), today.
        assertEquals(2, days.getSelectedItemPosition());
        assertShows(TODAY, () -> rows(page));

        // The overnight session runs past midnight, so its row shows a date before each of its
        // times.
        days.setSelection(3);
        assertShows(asList("# 4:00 PM", "4:00 PM-5:00 PM Closing Session, Main Hall, " + KEYNOTES,
                "# 8:00 PM", date(1) + " 8:00 PM-" + date(2) + " 2:00 AM Overnight Hackathon, Room 2, " + WORKSHOPS), () -> rows(page));

        // Before Event lists earlier sessions under their day's header instead of their time.
        days.setSelection(0);
        assertShows(asList("# " + header(-2), "4:00 PM-5:00 PM Speaker Check-in, Foyer, " + SOCIAL), () -> rows(page));
    }

    @Test
    public void aSearchFromTheToolbarShowsTheMatchingSessionsUntilItIsClosed() throws Exception {
        ScheduleActivity schedule = openSchedule();
        ScheduleListFragment page = (ScheduleListFragment) page(schedule);
        assertShows(TODAY, () -> rows(page));

        MenuItem search = ((Toolbar) schedule.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("laptop", true); // in Hands-on Robolectric's description
        assertShows(asList("# 9:30 AM", ROBOLECTRIC), () -> rows(page));

        search.collapseActionView();
        assertShows(TODAY, () -> rows(page));
    }

    @Test
    public void aFilterPickedOnTheFilterScreenIsNamedInTheBannerAndKeepsItsSessionsUntilCleared() throws Exception {
        ScheduleActivity schedule = openSchedule();
        ScheduleListFragment page = (ScheduleListFragment) page(schedule);
        assertShows(TODAY, () -> rows(page));

        ((Toolbar) schedule.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_filter).getActionView().performClick();
        ShadowActivity.IntentForResult started = shadowOf(schedule).getNextStartedActivityForResult();
        // Kept because start() below replaces controller with the filter screen's.
        ActivityController<? extends Activity> scheduleController = controller;
        // Pausing and stopping the schedule mirrors it going behind the filter screen.
        scheduleController.pause().stop();
        ScheduleFilterActivity filter = start(started.intent);
        Spinner tracks = (Spinner) filter.findViewById(R.id.schedule_filter_track);
        // The track spinner fills asynchronously, so the test waits for all four entries; index 3
        // is Workshops.
        DirectoryKit.waitFor(() -> tracks.getCount() == 4); // all tracks, then Keynotes, Social, Workshops
        tracks.setSelection(3);
        filter.findViewById(R.id.schedule_filter_apply).performClick();
        assertTrue(filter.isFinishing());

        // Restart, result, then resume mirrors the order Android uses, with the result delivered
        // before the screen resumes.
        scheduleController.restart();
        shadowOf(schedule).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        scheduleController.resume();
        View banner = page.getView().findViewById(R.id.filter_banner_container);
        // The banner's text is put before the rows, so both are compared in one list.
        assertShows(asList("Filtered by: Workshops", "# 9:30 AM", ROBOLECTRIC, "# 2:00 PM", JVM), () -> banner(banner, rows(page)));

        banner.findViewById(R.id.filter_banner_clear_button).performClick();
        assertShows(TODAY, () -> rows(page));
        // After clearing, the banner is either hidden or no longer names Workshops.
        assertTrue(banner.getVisibility() != View.VISIBLE || !text(banner, R.id.filter_banner_text).contains("Workshops"));
    }

    @Test
    public void aScheduleUpdateWhileThePageIsOffScreenLeavesItToLoadWhenShownAgain() throws Exception {
        GuideHome.download();
        Event event = Event.getSelectedEvent();
        event.setFeatures(new ArrayList<>(asList("schedule", "my_schedule", "attendee_appointments")));
        event.save();
        Event.setSelectedEvent(event);
        ScheduleActivity schedule = (ScheduleActivity) tap("Schedule");
        Fragment first = page(schedule);
        ViewPager pager = (ViewPager) schedule.findViewById(R.id.schedule_view_pager);
        // Page 2 is Invitations, present because of the feature added above. The wait ensures the
        // first page's view is destroyed before the broadcast.
        pager.setCurrentItem(2, false);
        DirectoryKit.waitFor(() -> first.getView() == null);

        // The update arrives while the first page has no view.
        LocalBroadcastManager.getInstance(schedule).sendBroadcast(new Intent("com.pelnenix.schedule.updated"));
        DirectoryKit.waitFor(() -> true);
        pager.setCurrentItem(0, false);
        // Back on the first page, it must load and show today's sessions.
        assertShows(TODAY, () -> rows(first));
    }

    @Test
    public void aFilteredListFromALaunchItemShowsItsSessionsByDayTitledByTheItem() throws Exception {
        GuideHome.download();
        // A launch item whose link filters by track tr2.
        GuideHome.addItem("x1", "All Workshops", "nx://filteredActivities?track=tr2", 9);
        FilteredScheduleActivity filtered = (FilteredScheduleActivity) tap("All Workshops");
        assertEquals("All Workshops", filtered.getTitle().toString());

        Fragment list = filtered.getSupportFragmentManager().findFragmentById(R.id.container);
        // A filtered list hides the day spinner and groups every matching session under its day's
        // header.
        assertEquals(View.GONE, list.getView().findViewById(R.id.schedule_date_spinner_section).getVisibility());
        assertShows(asList("# " + header(-1), "11:00 AM-12:30 PM Building Offline-First Apps, Room 2, " + WORKSHOPS + ", Add to reserve a spot",
                "# " + header(0), ROBOLECTRIC, JVM, "# " + header(1),
                date(1) + " 8:00 PM-" + date(2) + " 2:00 AM Overnight Hackathon, Room 2, " + WORKSHOPS), () -> rows(list));
    }

    @Test
    public void tappingASessionOpensItsDetail() throws Exception {
        ScheduleActivity schedule = openSchedule();
        ScheduleListFragment page = (ScheduleListFragment) page(schedule);
        assertShows(TODAY, () -> rows(page));

        // Child 0 is the "# 9:30 AM" header, so child 1 is Hands-on Robolectric, activity ac7.
        recycler(page).getChildAt(1).performClick();
        Intent detail = shadowOf(schedule).getNextStartedActivity();
        assertEquals("nx://detail?tableName=activities&oid=ac7", detail.getDataString());
        DetailActivity activity = start(detail);
        assertShows(asList("Hands-on Robolectric", "Room 2", "Workshops", "W3"), () -> texts(activity, R.id.session_detail_main_name,
                R.id.session_detail_main_location, R.id.session_detail_main_track, R.id.session_detail_main_code));
        // Only the end of the time text is checked: the range, in the event's time format.
        assertTrue(texts(activity, R.id.session_detail_main_time).get(0).endsWith("9:30 AM - 11:00 AM"));
    }


    /** Downloads evCurrent1 and opens its schedule from the home's Schedule item. */
    private ScheduleActivity openSchedule() throws Exception {
        GuideHome.download();
        return (ScheduleActivity) tap("Schedule");
    }

    /** Opens the downloaded event's home, taps a launch item and starts the screen it asks for. */
    private Activity tap(String launchItem) throws Exception {
        Activity home = GuideHome.open();
        GuideHome.button(home, launchItem).performClick();
        // Starts the activity that the tap asked for from the home.
        return start(shadowOf(home).getNextStartedActivity());
    }

    private <T extends Activity> T open(Activity from, String nxUrl) throws Exception {
        return start(new IntentBuilder().buildBaseActivityIntentFromNxUrl(from, nxUrl));
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T start(Intent intent) throws Exception {
        // The activity class is taken from the intent's component, and setup() takes it through
        // creation to a resumed, visible state.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        DirectoryKit.waitFor(() -> true);
        return (T) controller.get();
    }

    private static Fragment page(ScheduleActivity schedule) {
        // The current page of the tabs fragment held in the container.
        return ((ScheduleTabsFragment) schedule.getSupportFragmentManager().findFragmentById(R.id.container)).getCurrentPage();
    }

    private static List<String> tabTitles(Activity schedule) {
        TabLayout tabs = (TabLayout) schedule.findViewById(R.id.schedule_tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    private static RecyclerView recycler(Fragment list) {
        return (RecyclerView) list.getView().findViewById(R.id.recycler_view);
    }

    /** The list as shown: "# title" for a header, else a session's times, name, location, track and colour, pill. */
    private static List<String> rows(Fragment list) {
        List<String> rows = new ArrayList<>();
        RecyclerView recycler = recycler(list);
        // Only laid-out children are read, which is why the screen is configured tall enough for a
        // whole day.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            TextView header = (TextView) row.findViewById(R.id.list_header_title);
            if (header != null) {
                rows.add("# " + header.getText());
                continue;
            }
            // The track circle is drawn into a fresh canvas so its shadow records the circle's
            // paint. The colour is masked to its low 24 bits, dropping alpha, and written as six
            // hex digits.
            Canvas canvas = new Canvas();
            row.findViewById(R.id.list_track_circle).draw(canvas);
            View pill = row.findViewById(R.id.schedule_item_pill_view);
            // Start and end dates are added, each followed by a space, only when visible, as on
            // sessions spanning several days.
            rows.add(shown(row, R.id.list_start_date, " ") + text(row, R.id.list_start_time) + "-" + shown(row, R.id.list_end_date, " ")
                    + text(row, R.id.list_end_time) + " " + text(row, R.id.list_name) + ", " + text(row, R.id.list_location) + ", "
                    + text(row, R.id.list_track) + String.format(" #%06X", shadowOf(canvas).getDrawnCircle(0).paint.getColor() & 0xFFFFFF)
                    + (pill.getVisibility() == View.VISIBLE ? ", " + text(pill, R.id.pill_text) : ""));
        }
        return rows;
    }

    /** The banner's text when it shows, before the rows. */
    private static List<String> banner(View banner, List<String> rows) {
        if (banner.getVisibility() == View.VISIBLE) {
            // Inserts at index 0 of the given list and returns that same list.
            rows.add(0, text(banner, R.id.filter_banner_text));
        }
        return rows;
    }

    private static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    private static String shown(View parent, int id, String after) {
        View view = parent.findViewById(id);
        // A hidden view contributes nothing, not even the separator.
        return view.getVisibility() == View.VISIBLE ? text(parent, id) + after : "";
    }

    private static List<String> texts(Activity activity, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            // Looked up from the decor view, so an id anywhere in the window is found.
            texts.add(text(activity.getWindow().getDecorView(), id));
        }
        return texts;
    }

    /** A day's header outside the event's days or in a filtered list, e.g. "Friday, December 05". */
    static String header(int offset) {
        // "dd" zero-pads the day of the month, and the default locale sets the names.
        return DateTimeFormatter.ofPattern("EEEE, MMMM dd", Locale.getDefault()).format(LocalDate.now().plusDays(offset));
    }

    /** A date as a session over several days shows it. */
    private static String date(int offset) {
        // "d" does not pad, so the 5th shows as "5".
        return DateTimeFormatter.ofPattern("MMM d", Locale.getDefault()).format(LocalDate.now().plusDays(offset));
    }

    /** Waits for the screen to show what is expected; shows what it shows when it does not. */
    private static void assertShows(List<String> expected, Supplier<List<String>> shown) throws InterruptedException {
        try {
            // If the wait times out with an AssertionError, assertEquals is run once more so that
            // the failure shows expected against shown.
            DirectoryKit.waitFor(() -> expected.equals(shown.get()));
        } catch (AssertionError timedOut) {
            assertEquals(expected, shown.get());
        }
    }
}
