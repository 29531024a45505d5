/*
 * Drives the event directory end to end under Robolectric: each test launches the app against
 * HubStandIn through DirectoryKit, then works the lists, search, download, open, access code,
 * delete and failure paths through real views and activities. Rows are read by binding every
 * adapter position into a fresh view holder and rendering it as a month header or a "name
 * [button]" string, so assertions compare against lists built by listing(). Robolectric only
 * records activity starts, so helpers pop the next started Intent from the shadow application and
 * build that activity themselves. Background work is awaited with waitFor, which idles the main
 * looper until a condition holds.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static com.pelnenix.bearing.client.eventdirectory.DirectoryKit.*;
import static com.pelnenix.bearing.client.eventdirectory.event.download.EventRelatedPathHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.eventdirectory.controller.*;
import com.pelnenix.bearing.client.eventdirectory.event.BaseEventListFragment;
import com.pelnenix.bearing.client.eventdirectory.event.EventsListRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.CheckEventAccessDialog;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.view.HeaderDecoration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The directory's jobs as the launcher runs them against the Hub stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryJobsTest {

    /**
     * Looks a list fragment up by its tag ("current", "past" or "search" here) and returns null
     * while none has that tag, which search() relies on while polling.
     */
    private static BaseEventListFragment list(AppCompatActivity activity, String tag) {
        return (BaseEventListFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** A month header's text, or an event's "name [button]". */
    private static List<String> rows(BaseEventListFragment list) {
        RecyclerView view = list.getRecyclerView();
        EventsListRecyclerAdapter adapter = (EventsListRecyclerAdapter) view.getAdapter();
        List<String> rows = new ArrayList<>();
        // The loop stops at the first load-more spinner item, so a trailing spinner shown while a
        // page is still pending never becomes a row.
        for (int i = 0; i < adapter.getItemCount() && adapter.getItemViewType(i) != R.layout.sw_load_more_spinner; i++) {
            // Each position is bound into a new holder instead of reading on-screen children, so
            // rows outside the visible window are read too and list indexes equal adapter
            // positions.
            EventsListRecyclerAdapter.ViewHolder holder = adapter.createViewHolder(view, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            // Event rows are told apart from headers by having an event_name view; an openable
            // event renders as "Name [Open]" and a header as just its title text.
            rows.add(row.findViewById(R.id.event_name) == null ? text(row, R.id.list_header_title)
                    : text(row, R.id.event_name) + " [" + text(row, R.id.event_action_button) + "]");
        }
        return rows;
    }

    /** Scrolls to the end until no page is left. */
    private static List<String> allPages(BaseEventListFragment list) throws InterruptedException {
        RecyclerView view = list.getRecyclerView();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getView().findViewById(R.id.list_swipe_refresh);
        // Each poll scrolls to the last item to make the list ask for its next page, and succeeds
        // only once no refresh is running and the adapter reports no further page; Math.max keeps
        // the position at 0 for an empty adapter.
        waitFor(() -> {
            view.scrollToPosition(Math.max(0, view.getAdapter().getItemCount() - 1));
            return !swipe.isRefreshing() && !((EventsListRecyclerAdapter) view.getAdapter()).hasMore();
        });
        return rows(list);
    }

    /** The rows shown for events given as name, start day, button: a header where the month changes. */
    private static List<String> listing(Object... nameStartButton) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < nameStartButton.length; i += 3) {
            // The header is computed from today plus the offset, so it matches the app's month
            // grouping on any run day; for example offsets -1 and 5 share one header unless a
            // month boundary falls between them, in which case two appear.
            String month = LocalDate.now().plusDays((Integer) nameStartButton[i + 1]).format(DateTimeFormatter.ofPattern("MMMM yyyy"));
            // Only the first event of a month adds its header, which assumes the events are given
            // in display order so a month never comes back later.
            if (!rows.contains(month)) {
                rows.add(month);
            }
            rows.add(nameStartButton[i] + " [" + nameStartButton[i + 2] + "]");
        }
        return rows;
    }

    private static View row(BaseEventListFragment list, String name) throws InterruptedException {
        RecyclerView view = list.getRecyclerView();
        List<String> rows = rows(list);
        // indexOf gives -1 for the label the row does not have, so max picks the position of
        // whichever of Open or Download it shows.
        int position = Math.max(rows.indexOf(name + " [Open]"), rows.indexOf(name + " [Download]"));
        view.scrollToPosition(position);
        // Scrolling takes effect only after layout, so the holder is polled for while the looper
        // idles.
        waitFor(() -> view.findViewHolderForAdapterPosition(position) != null);
        return view.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return context().getString(id);
    }

    /**
     * With no active network the shadow ConnectivityManager reports no connection; the setting
     * stays for the rest of the test, including any later launch.
     */
    private static void offline() {
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Each call consumes one recorded start and returns null when none is left, so tests call it
     * once per start they expect.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the action bar's search and submits the query. */
    private static void search(EventDirectoryActivity activity, String query) throws InterruptedException {
        // The search item lives in the menu of the action bar's Toolbar; expanding it first makes
        // the SearchView action view available before the query is set.
        MenuItem item = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        // The query is submitted, not just typed; on a later search the "search" fragment already
        // exists, so this returns at once and allPages does the waiting.
        waitFor(() -> list(activity, "search") != null);
    }

    private static AppCompatActivity runDownload(Intent intent) throws InterruptedException {
        // setup() creates, starts and resumes the screen so the download begins; the wait ends on
        // either outcome, the screen finishing on success or the message view becoming visible on
        // failure.
        AppCompatActivity screen = Robolectric.buildActivity(EventDownloadingActivity.class, intent).setup().get();
        waitFor(() -> screen.isFinishing() || screen.findViewById(R.id.event_downloading_message).getVisibility() == View.VISIBLE);
        return screen;
    }

    private static AppCompatActivity download(BaseEventListFragment list, String name) throws InterruptedException {
        // Clicking the row's action button only records the start of the downloading screen, which
        // runDownload then builds and runs.
        row(list, name).findViewById(R.id.event_action_button).performClick();
        return runDownload(nextStarted());
    }

    private static Intent downloading(String oid) {
        // Builds the intent a list row would send, using the oid for both id and name and
        // DIRECTORY plus "events/" plus the oid as the URL, so a download can be started for any
        // oid, even one no list shows.
        return EventDownloadingActivity.buildEventDownloadingIntent(context(), oid, oid, DIRECTORY + "events/" + oid, null, null,
                TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_SEARCH);
    }

    private static File database(String oid) {
        // The database file lies under the folder and filename EventRelatedPathHelper derives from
        // the oid.
        return new File(getDatabaseDestinationFolder(oid), getDatabaseDestinationFilename(oid));
    }

    private static AlertDialog dialog(AppCompatActivity activity, Class<?> type) throws InterruptedException {
        // Waits until a fragment of the given dialog class is attached, then returns the
        // AlertDialog it shows; the casts expect a DialogFragment holding an AlertDialog.
        waitFor(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(type::isInstance).findFirst().get()).getDialog();
    }

    @Test
    public void currentListPagesUnderMonthHeadersWithDownloadedHiddenEvents() throws Exception {
        EventDirectoryActivity activity = launch();
        // Stored after launch as a downloaded hidden event, so it reaches the list only once the
        // broadcast below makes the list reload and merge it in.
        storeDownloaded("evHidden1", "Partner Kickoff", true, 5, 6);
        // What pull to refresh sends.
        LocalBroadcastManager.getInstance(context()).sendBroadcast(new Intent("com.pelnenix.eventDirectory.needsRefresh"));

        // Offsets are days from today; the hidden download at day 5 falls between the Hub's events
        // by start date and shows Open, while every Hub-only event shows Download.
        assertEquals(listing("Pelnenix Developer Summit", -1, "Download", "Partner Kickoff", 5, "Open",
                        "Cloud Builders Conference", 12, "Download", "Board Retreat", 25, "Download",
                        "Data and AI Forum", 45, "Download"),
                allPages(list(activity, "current")));
    }

    @Test
    public void pastListIsNewestFirstAlsoOnceItsViewIsMadeAgain() throws Exception {
        EventDirectoryActivity activity = launch();
        ((TabLayout) activity.findViewById(R.id.directory_tabs)).getTabAt(1).select();
        // As on coming back from the back stack: the same list, a new view.
        BaseEventListFragment past = list(activity, "past");
        // Detaching and attaching with commitNow destroys and rebuilds the fragment's view at once
        // while keeping the same fragment instance.
        activity.getSupportFragmentManager().beginTransaction().detach(past).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(past).commitNow();

        // The offsets run -20, -75, -300, so the expected order is newest first.
        assertEquals(listing("Mobile Makers Meetup", -20, "Download", "Security Week", -75, "Download",
                "Winter Product Expo", -300, "Download"), allPages(past));
    }

    @Test
    public void searchFindsHubAndDownloadedHiddenEventsOrShowsItsEmptyState() throws Exception {
        EventDirectoryActivity activity = launch();
        storeDownloaded("evHidden1", "Partner Kickoff", true, 5, 6);
        // A second downloaded event, stored only locally, that also matches "kickoff"; results
        // still go by start day, 8 after 5 only because "Kickoff Afterparty" sorts first here by
        // listing order.
        storeDownloaded("evLocal1", "Kickoff Afterparty", true, 8, 9);

        search(activity, "kickoff");
        BaseEventListFragment results = list(activity, "search");
        // The Hub's hidden evHidden1 shows once, as downloaded.
        assertEquals(listing("Kickoff Afterparty", 8, "Open", "Partner Kickoff", 5, "Open"), allPages(results));

        // The same results fragment is reused, so a search with no hits must drop the earlier rows
        // and show the empty view with the search-specific title.
        search(activity, "no such event");
        assertEquals(Collections.emptyList(), allPages(results));
        assertEquals(View.VISIBLE, results.getView().findViewById(R.id.empty_list_view).getVisibility());
        assertEquals(string(com.pelnenix.bearing.R.string.directory_event_search_empty_set_title), text(results.getView(), R.id.empty_list_title));

        // A later search pages too: 7 Hub events, four pages of two, and the 2 downloaded ones.
        search(activity, "o");
        // Only event rows end with "]", so the count skips month headers whatever months the dates
        // span; 7 Hub events plus 2 downloaded give 9.
        assertEquals(9, allPages(results).stream().filter(row -> row.endsWith("]")).count());
    }

    @Test
    public void offlineListsShowTheOfflineHeaderAndTheDownloadedEvents() throws Exception {
        // Offline is set before launch so the very first load already sees no network.
        offline();
        EventDirectoryActivity activity = launch();
        storeDownloaded("evUpcoming1", "Cloud Builders Conference", false, 12, 14);
        // Both are stored as non-hidden downloads; offline the two lists come from these local
        // rows, split by whether the event has ended.
        storeDownloaded("evPastLocal", "Old Meetup", false, -9, -8);
        LocalBroadcastManager.getInstance(context()).sendBroadcast(new Intent("com.pelnenix.eventDirectory.needsRefresh"));

        BaseEventListFragment current = list(activity, "current");
        assertEquals(listing("Cloud Builders Conference", 12, "Open"), allPages(current));
        // The offline header is drawn as the list's single HeaderDecoration, not as an adapter
        // row, so rows() never sees it.
        assertEquals(1, current.getRecyclerView().getItemDecorationCount());
        assertTrue(current.getRecyclerView().getItemDecorationAt(0) instanceof HeaderDecoration);
        assertEquals(listing("Old Meetup", -9, "Open"), allPages(list(activity, "past")));
    }

    @Test
    public void downloadUnpacksAndMigratesTheEventAndTheRowTurnsToOpen() throws Exception {
        BaseEventListFragment current = list(launch(), "current");

        AppCompatActivity screen = download(current, "Cloud Builders Conference");

        // Success finishes the downloading screen with the percent at 100% and chains straight on
        // to EventOpeningActivity.
        assertTrue(screen.isFinishing());
        assertEquals("100%", text(screen.getWindow().getDecorView(), R.id.event_downloading_percent));
        assertEquals(EventOpeningActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The unpacked assets must include theme.json, while the archive's temp file must be gone.
        assertTrue(new File(FileManager.getEventAssetAbsolutePath("evUpcoming1"), "theme.json").exists());
        assertFalse(new File(getDatabaseArchiveTempPath("evUpcoming1")).exists());
        // Opened read-only so the check leaves the file untouched; migration must have created
        // both named views, hence the count of 2.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database("evUpcoming1").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(2, DatabaseUtils.longForQuery(db, "SELECT count(*) FROM sqlite_master WHERE type = 'view'"
                + " AND name IN ('a_v_schedule_activity_tracks', 'a_v_my_schedule_activity_tracks')", null));
        db.close();
        assertTrue(Event.isDownloaded("evUpcoming1"));
        // The row turns to Open only after the list reloads on its own, so it is polled for.
        waitFor(() -> rows(current).contains("Cloud Builders Conference [Open]"));
    }

    @Test
    public void openSelectsTheEventAndItsDatabaseAndStartsTheGuide() throws Exception {
        BaseEventListFragment current = list(launch(), "current");
        download(current, "Pelnenix Developer Summit");
        // Discards the EventOpeningActivity start the download chains to, so the next start read
        // below is the one caused by tapping Open.
        nextStarted();
        waitFor(() -> rows(current).contains("Pelnenix Developer Summit [Open]"));

        row(current, "Pelnenix Developer Summit").findViewById(R.id.event_action_button).performClick();
        // Building the opening screen from the recorded intent runs the open step; it finishes
        // once the guide has been started.
        AppCompatActivity opening = Robolectric.buildActivity(EventOpeningActivity.class, nextStarted()).setup().get();
        waitFor(opening::isFinishing);

        assertEquals(EventGuideController.class.getName(), nextStarted().getComponent().getClassName());
        // Opening must mark the event as selected and point StorageManager at its database, which
        // must then hold an activities table.
        assertEquals("evCurrent1", Event.getSelectedEventOid());
        assertEquals("evCurrent1", StorageManager.getEventDatabaseOid());
        assertTrue(StorageManager.getInstance().getDatabaseQueryHelper().isTableExists("activities", DBContextType.EVENT));
    }

    @Test
    public void lockedEventRefusesAWrongCodeAndDownloadsWithTheRightOne() throws Exception {
        EventDirectoryActivity activity = launch();
        // Tapping this event's button shows CheckEventAccessDialog instead of starting a download.
        row(list(activity, "current"), "Board Retreat").findViewById(R.id.event_action_button).performClick();
        AlertDialog dialog = dialog(activity, CheckEventAccessDialog.class);
        EditText code = (EditText) dialog.findViewById(R.id.check_event_access_code);
        TextView error = (TextView) dialog.findViewById(R.id.check_event_access_error);

        code.setText("1234");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(string(com.pelnenix.bearing.R.string.directory_event_access_code_invalid), error.getText().toString());
        assertTrue(dialog.isShowing());
        // A refused code keeps the dialog open with the invalid-code error and starts nothing.
        assertNull(nextStarted());

        code.setText("4711");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda keep the Intent it pops, since a lambda captures
        // only effectively final locals; popping inside the poll means the Intent is not lost to a
        // second call.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextStarted()) != null);
        assertTrue(runDownload(started[0]).isFinishing());
        // The accepted code is stored on the event as its secret.
        assertEquals("4711", Event.findFirstByOid(Event.class, "evLocked1").getEventSecret());
        assertTrue(Event.isDownloaded("evLocked1"));
    }

    @Test
    public void swipeThenConfirmDeletesTheEvent() throws Exception {
        EventDirectoryActivity activity = launch();
        BaseEventListFragment current = list(activity, "current");
        download(current, "Cloud Builders Conference");
        waitFor(() -> rows(current).contains("Cloud Builders Conference [Open]"));

        View row = row(current, "Cloud Builders Conference");
        View delete = row.findViewById(R.id.action_delete);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // ACTION_DOWN lands 10 px inside the row's right edge, MOVE and UP at 50 px plus the
            // delete button's width from it, so the finger travels 40 px plus that width to the
            // left, enough to reveal the whole button.
            float x = row.getWidth() - (action == MotionEvent.ACTION_DOWN ? 10 : 50 + delete.getWidth());
            // The events go to the RecyclerView at 10 px below the row's top, so they hit this row
            // and reach the list's swipe handling.
            current.getRecyclerView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, row.getTop() + 10, 0));
        }
        assertTrue(delete.getWidth() > 0);
        // The content view must sit shifted left by exactly the delete button's width, within half
        // a pixel.
        assertEquals(-delete.getWidth(), row.findViewById(R.id.content_view).getTranslationX(), 0.5f);
        delete.performClick();
        // Deletion happens only after the positive button of EventDeletionConfirmDialog is
        // clicked.
        dialog(activity, EventDeletionConfirmDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> rows(current).contains("Cloud Builders Conference [Download]"));
        assertFalse(Event.isDownloaded("evUpcoming1"));
        // Deleting removes the database's folder and the event folder, not just the downloaded
        // flag.
        assertFalse(database("evUpcoming1").getParentFile().exists());
        assertFalse(new File(getEventFolder("evUpcoming1")).exists());
    }

    @Test
    public void failedDownloadShowsItsMessageAndKeepsNothing() throws Exception {
        launch();
        // Refused by the Hub (an event it does not know), then offline.
        for (String oid : new String[]{"evMissing", "evUpcoming2"}) {
            AppCompatActivity screen = runDownload(downloading(oid));
            // On failure the screen stays open with the failure message, nothing is marked
            // downloaded and no database file exists.
            assertFalse(screen.isFinishing());
            assertEquals(string(com.pelnenix.bearing.R.string.directory_event_file_download_fail_message),
                    text(screen.getWindow().getDecorView(), R.id.event_downloading_message));
            assertFalse(Event.isDownloaded(oid));
            assertFalse(database(oid).exists());
            // Going offline here is what makes the second pass, for an event the Hub knows, fail.
            offline();
        }
        // Neither failure started any activity.
        assertNull(nextStarted());
    }

    @Test
    public void cancelStopsTheDownloadAndKeepsNothing() throws Exception {
        launch();
        // setup() starts the download of evUpcoming2, and cancel is clicked right after, without
        // waiting, while that download is still under way.
        AppCompatActivity screen = Robolectric.buildActivity(EventDownloadingActivity.class, downloading("evUpcoming2")).setup().get();

        screen.findViewById(R.id.event_downloading_cancel).performClick();

        assertTrue(screen.isFinishing());
        // Waits until no thread whose name starts with "EventDownload" is alive, so the checks
        // below run after the download work has stopped.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("EventDownload")));
        assertFalse(Event.isDownloaded("evUpcoming2"));
        assertFalse(database("evUpcoming2").exists());
        // The archive's temp path while downloading differs from the one used after download, so
        // the partial file is checked under its own path.
        assertFalse(new File(getDatabaseArchiveTempPathWhileDownloading("evUpcoming2")).exists());
        assertNull(nextStarted());
    }
}
