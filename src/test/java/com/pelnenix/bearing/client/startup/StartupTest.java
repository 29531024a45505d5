/*
 * Tests the first-run startup work. StartApp.launch builds the directory screen and runs the
 * services it asks for, while a local broadcast receiver records the splash task's actions and
 * progress values in two lists. The tests check what the startup leaves behind (the app database
 * table, the preferences flag and no pending recopy). They also check that a second launch never
 * starts StartupService again, how the progress values run, and when DataMigrationManager asks for
 * a database recopy. Both lists are instance fields, so each test starts with them empty.
 */
package com.pelnenix.bearing.client.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryActivity;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.util.db.DataMigrationManager;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.run.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * broadcasts keeps every splash action in arrival order, while progress keeps only the values
     * from broadcasts that carry a progress extra.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();

    /**
     * Call this before the service runs. LocalBroadcastManager delivers only to receivers that are
     * registered when a broadcast is sent.
     */
    private void listen() {
        IntentFilter filter = new IntentFilter("com.pelnenix.SPLASH_TASK_STARTED");
        filter.addAction("com.pelnenix.SPLASH_TASK_PROGRESS");
        filter.addAction("com.pelnenix.SPLASH_TASK_FINISHED");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the suffix: for example, "com.pelnenix.SPLASH_TASK_FINISHED" is
                // stored as "FINISHED".
                broadcasts.add(intent.getAction().replace("com.pelnenix.SPLASH_TASK_", ""));
                if (intent.hasExtra("progress")) {
                    // The -1 default is never used, because hasExtra was checked first.
                    progress.add(intent.getIntExtra("progress", -1));
                }
            }
        }, filter);
    }

    @Test
    public void firstStartRunsTheStartupThenShowsTheDirectory() throws Exception {
        listen();
        // This holds only because each test gets a fresh sandbox in which no startup has run yet.
        assertTrue(StartupService.startupTaskNeeded());

        // launch idles the main looper after running the services, so the queued local broadcasts
        // reach the receiver before the assertions below.
        Activity activity = StartApp.launch();

        assertEquals("STARTED", broadcasts.get(0));
        assertEquals("FINISHED", broadcasts.get(broadcasts.size() - 1));
        // The app database phase reports 0..100 in order.
        assertTrue(progress.containsAll(Arrays.asList(0, 100)));
        assertTrue(StorageManager.getInstance().getDatabaseQueryHelper().isTableExists("events", DBContextType.APP));
        assertTrue(PreferencesHelper.getIsAppStartupTaskFinished());
        assertFalse(DataMigrationManager.getInstance().databaseRecopyNeeded());
        assertNotNull(AnalyticsEngine.getInstance());
        assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.directory).getVisibility());
    }

    @Test
    public void secondStartSkipsTheStartup() throws Exception {
        // This first launch does the startup work, so afterwards the startup is no longer needed.
        StartApp.launch();
        assertFalse(StartupService.startupTaskNeeded());

        // The activity is built directly instead of through launch, so the services it asks for
        // stay queued and can be inspected below.
        Activity activity = Robolectric.buildActivity(EventDirectoryActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.directory).getVisibility());
        Intent started;
        // Drains the queue of started services and fails if any one of them is StartupService.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertFalse(StartupService.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    /** The last progress before FINISHED ends the band of the last phase that ran. */
    @Test
    public void progressEndsInTheBandOfTheLastPhase() {
        listen();
        // handleIntent runs the service on the test thread, and idling the main looper then
        // delivers the progress broadcasts it queued.
        Robolectric.buildIntentService(StartupService.class).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // The database was made and the events unpacked: the unpack band ends at 60 of 85.
        assertEquals(Integer.valueOf(71), progress.get(progress.size() - 1));
        // indexOf finds the first 0 and the first 100, and comparing the slice with its sorted
        // copy checks that the values never go down.
        List<Integer> databasePhase = progress.subList(progress.indexOf(0), progress.indexOf(100) + 1);
        List<Integer> sorted = new ArrayList<>(databasePhase);
        java.util.Collections.sort(sorted);
        assertEquals(sorted, databasePhase);

        progress.clear();
        // On the second run there is nothing to make or unpack, so 85 of 85 gives 100 for both
        // reports.
        Robolectric.buildIntentService(StartupService.class).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing left to make or unpack: the app database band ends at 85 of 85.
        assertEquals(Arrays.asList(100, 100), progress);
    }

    @Test
    public void recopyIsNeededWithoutADatabaseOrWithAnOlderOne() {
        DataMigrationManager manager = DataMigrationManager.getInstance();
        // With no database file on disk, a recopy is needed whatever version is stored.
        PreferencesHelper.setAppDbVersion(1165);
        assertTrue("no database file", manager.databaseRecopyNeeded());

        // Running the startup makes the database, so the same stored version no longer calls for a
        // recopy.
        Robolectric.buildIntentService(StartupService.class).create().handleIntent();
        assertFalse(manager.databaseRecopyNeeded());

        // Lowering the stored version by one makes a recopy needed again, even though the file now
        // exists.
        PreferencesHelper.setAppDbVersion(1164);
        assertTrue("older version", manager.databaseRecopyNeeded());
    }
}
