package com.pelnenix.bearing.client.eventdirectory;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.hub.HubStandIn;
import com.pelnenix.run.StartApp;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/** Shared steps of the directory tests: the launcher on the Hub stand-in, waiting, stored events. */
public final class DirectoryKit {

    /**
     * Base of the directory API URLs that the tests build on.
     */
    public static final String DIRECTORY = "https://events.pelnenix.com/api/client/event_directory/Sr1E4rJug1/";

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static EventDirectoryActivity launch() throws Exception {
        // The Hub is started before the app, which contacts it during launch.
        HubStandIn.start();
        // The shared client keeps the device id (Udid) of an earlier test's app.
        CompassHttpClient.reinitialize();
        return (EventDirectoryActivity) StartApp.launch();
    }

    /** Idles the main looper until the condition holds, while background threads go on. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 30 second deadline. The condition is still checked once more after it passes, before the
        // timeout fails the test.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling runs main-thread work that background threads have posted, such as loader
            // results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives background threads time between checks.
            Thread.sleep(20);
        }
    }

    /**
     * Runs work off the main thread while the main looper keeps idling. get() rethrows a failure
     * wrapped in an ExecutionException.
     */
    public static <T> T inBackground(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        waitFor(task::isDone);
        return task.get();
    }

    /** Stores an event in the app database as a finished download leaves it. */
    public static void storeDownloaded(String oid, String name, boolean hidden, int startDay, int endDay) throws Exception {
        Event event = Event.fromJSON(new JSONObject().put("oid", oid).put("name", name).put("published", true)
                .put("is_hidden", hidden).put("start_date", day(startDay)).put("end_date", day(endDay)));
        event.setIsDownloaded(true);
        event.save();
        // Loaders observing the events URI reload only on this notification.
        context().getContentResolver().notifyChange(AppContentProvider.getEventsUri(), null);
    }

    public static String day(int offset) {
        // ISO date (yyyy-MM-dd) relative to today, so fixtures stay current whenever the tests
        // run.
        return LocalDate.now().plusDays(offset).toString();
    }
}
