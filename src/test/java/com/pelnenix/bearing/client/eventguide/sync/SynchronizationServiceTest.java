package com.pelnenix.bearing.client.eventguide.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.eventdirectory.DirectoryKit;
import com.pelnenix.bearing.client.eventguide.controller.GuideHome;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.hub.HubStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The event down-sync as SynchronizationService runs it when an event opens, against the Hub stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SynchronizationServiceTest {

    static final String EVENT = GuideHome.EVENT;

    /** Downloads a fresh copy of the event (its lastDownSyncUTC is the download's time). */
    @Before
    public void downloadFreshEvent() throws Exception {
        // The Hub's event data is reset before the download, so each test starts from the same
        // rows.
        HubStandIn.start();
        HubStandIn.resetEventData(EVENT);
        GuideHome.download();
        // The sync date comes from the Date header, in whole seconds: let it pass the download's.
        Thread.sleep(1100);
    }

    /** Later tests get the event's data as the sql files make it. */
    @After
    public void resetHubData() throws Exception {
        HubStandIn.resetEventData(EVENT);
    }

    @Test
    public void openingTheEventBringsSessionsAddedRenamedAndDeletedOnTheHubAndAdvancesTheSyncDate() throws Exception {
        String downloaded = EventSetting.settingValueForName("lastDownSyncUTC");
        // These Hub changes come after the download's sync date, so the sync must ask for them.
        HubStandIn.saveEventRow(EVENT, "activities", Map.of("oid", "ac10", "name", "Late Addition", "track_oid", "tr1"));
        HubStandIn.saveEventRow(EVENT, "activities", Map.of("oid", "ac2", "name", "Offline-First, Revised"));
        HubStandIn.deleteEventRow(EVENT, "activities", "ac5");
        // An array, so the anonymous observer can set the flag.
        boolean[] scheduleNotified = {false};
        // Observes the list uri and its descendants, the way the schedule list would learn of new
        // rows.
        DirectoryKit.context().getContentResolver().registerContentObserver(
                EventContentProvider.buildListUri(Event.getSelectedEvent(), "activity-tracks").build(), true, new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        scheduleNotified[0] = true;
                    }
                });

        GuideHome.open();
        Intent started;
        // Opening may start other services first; they are skipped until the sync. Null means
        // opening started no sync.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("the opening starts the sync", started);
        } while (!SynchronizationService.class.getName().equals(started.getComponent().getClassName()));
        run(started);

        assertEquals("Late Addition", value("SELECT name FROM activities WHERE oid = ?", "ac10"));
        assertEquals("Offline-First, Revised", value("SELECT name FROM activities WHERE oid = ?", "ac2"));
        assertNull(value("SELECT name FROM activities WHERE oid = ?", "ac5"));
        assertTrue("the schedule list is told", scheduleNotified[0]);
        // The dates are compared as strings, so the stored format must sort as text in the same
        // order as in time.
        assertTrue(EventSetting.settingValueForName("lastDownSyncUTC").compareTo(downloaded) > 0);
    }

    @Test
    public void aSessionOnlyDeletedDoesNotEndTheSyncBeforeAnotherTablesChangesAreSaved() throws Exception {
        // The stand-in lists tables by name: activities (deletions only) comes before tracks (changes).
        HubStandIn.deleteEventRow(EVENT, "activities", "ac5");
        HubStandIn.saveEventRow(EVENT, "tracks", Map.of("oid", "tr1", "name", "Keynotes, Renamed"));

        // A null action runs the full down-sync.
        sync(null);

        assertNull(value("SELECT oid FROM activities WHERE oid = ?", "ac5"));
        assertEquals("Keynotes, Renamed", value("SELECT name FROM tracks WHERE oid = ?", "tr1"));
    }

    @Test
    public void theSyncDateAdvancesOnlyWhenNoTableFailedSoAFailedSyncIsRetriedFromTheOldDate() throws Exception {
        String downloaded = EventSetting.settingValueForName("lastDownSyncUTC");
        HubStandIn.saveEventRow(EVENT, "activities", Map.of("oid", "ac1", "name", "Keynote, Renamed"));
        HubStandIn.saveEventRow(EVENT, "tracks", Map.of("oid", "tr1", "name", "Keynotes, Renamed"));
        // With its table renamed, saving tracks fails while activities still saves.
        GuideHome.sql("ALTER TABLE tracks RENAME TO tracks_away");

        sync(null);

        assertEquals("the table that did not fail is saved", "Keynote, Renamed", value("SELECT name FROM activities WHERE oid = ?", "ac1"));
        // One failed table keeps the old date, so the next run asks again for everything since
        // then.
        assertEquals(downloaded, EventSetting.settingValueForName("lastDownSyncUTC"));

        // The next sync asks again since the old date, so the session's change comes again.
        GuideHome.sql("UPDATE activities SET name = 'Local' WHERE oid = 'ac1'");
        // The table is restored, so this run can succeed and advance the date.
        GuideHome.sql("ALTER TABLE tracks_away RENAME TO tracks");
        Thread.sleep(1100); // past the second of the changes
        sync(null);
        assertEquals("Keynote, Renamed", value("SELECT name FROM activities WHERE oid = ?", "ac1"));
        assertEquals("Keynotes, Renamed", value("SELECT name FROM tracks WHERE oid = ?", "tr1"));
        String synced = EventSetting.settingValueForName("lastDownSyncUTC");
        assertTrue(synced.compareTo(downloaded) > 0);

        // Once it succeeded, changes before the new date are not asked for again.
        GuideHome.sql("UPDATE activities SET name = 'Local' WHERE oid = 'ac1'");
        sync(null);
        // The Hub's change is older than the new date, so it is not brought again and the local
        // value stays.
        assertEquals("Local", value("SELECT name FROM activities WHERE oid = ?", "ac1"));
    }

    /** Runs SynchronizationService with the intent, or with the action (null: the full down-sync), as a device would. */
    static void run(Intent intent) throws Exception {
        // The service starts with flags 0 and start id 1.
        ServiceController<SynchronizationService> service = Robolectric.buildService(SynchronizationService.class, intent).create().startCommand(0, 1);
        // The service stops itself when its work ends; until then the results are not all saved.
        DirectoryKit.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    static void sync(String action) throws Exception {
        run(new Intent(DirectoryKit.context(), SynchronizationService.class).putExtra("action", action).putExtra("reason", "test"));
    }

    /** The first column of the query's rows in the event database. */
    static List<String> column(String query, String... args) {
        List<String> values = new ArrayList<>();
        for (ContentValues row : StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(query, args, DBContextType.EVENT)) {
            // Every query here selects a single column, so each row holds exactly one value.
            Object value = row.valueSet().iterator().next().getValue();
            // A null value stays null and does not become the text "null".
            values.add(value == null ? null : String.valueOf(value));
        }
        return values;
    }

    /** The first column of the query's first row in the event database, or null when there is none. */
    static String value(String query, String... args) {
        List<String> values = column(query, args);
        // Null stands both for no row and for a null value, so assertNull covers a deleted row.
        return values.isEmpty() ? null : values.get(0);
    }
}
