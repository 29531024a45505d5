package com.pelnenix.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryActivity;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.hub.HubStandIn;
import com.pelnenix.util.analytics.TrackedParameterContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The README's start command: launches the launcher under Robolectric, runs the services it
 * starts, and prints the startup broadcasts and what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The Hub server is started first so that requests made during startup reach it, and the
        // call does nothing if it is already serving.
        HubStandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.pelnenix.SPLASH_TASK_STARTED");
        filter.addAction("com.pelnenix.SPLASH_TASK_PROGRESS");
        filter.addAction("com.pelnenix.SPLASH_TASK_FINISHED");
        // Prints one line per broadcast: for example, a PROGRESS action with progress 40 prints
        // "SPLASH_TASK_PROGRESS 40", followed by the message in quotes if one is present.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String message = intent.getStringExtra("message");
                System.out.println("  " + intent.getAction().replace("com.pelnenix.", "")
                        + (intent.hasExtra("progress") ? " " + intent.getIntExtra("progress", 0) : "")
                        + (message != null ? " \"" + message + "\"" : ""));
            }
        }, filter);

        System.out.println("First start:");
        show(launch());
        String event = System.getProperty("event");
        // With no event given, a second launch is shown instead, and the run ends there.
        if (event == null) {
            System.out.println("Second start:");
            show(launch());
            return;
        }
        System.out.println("Download and open " + event + ":");
        Activity downloading = Robolectric.buildActivity(EventDownloadingActivity.class, EventDownloadingActivity.buildEventDownloadingIntent(
                context, event, event, null, null, null, TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_SEARCH)).setup().get();
        // Waits up to 10 s for the downloading screen to finish itself.
        waitFor(downloading::isFinishing);
        // The activity the download asked for is built and waited on, and the activity it asks for
        // in turn is the screen that gets shown.
        Activity screen = startNext();
        waitFor(screen::isFinishing);
        screen = startNext();
        String url = System.getProperty("url");
        if (url != null) {
            System.out.println("Open " + url + ":");
            Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(screen, url);
            // The url's intent names its activity class, which is built with that intent as its
            // starting intent.
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // The condition is never true, so this idles for the full 10 s to give background
            // loading time before the screen is printed.
            waitFor(() -> false);
        }
        show(screen);
    }

    /** Starts the activity the app asked for last, as the system would. */
    private static Activity startNext() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Services that the new activity started during setup are run right after it is built.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        runStartedServices();
        return activity;
    }

    /** Idles the main looper while background work goes on, until the condition holds or 10 s pass. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10000 ms from now, and the do-while idles at least once even when the
        // condition already holds.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep lets background threads make progress between idles of the main looper.
            Thread.sleep(20);
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
    }

    /** Starts the launcher and runs each service it starts, as the system would. */
    public static Activity launch() throws Exception {
        Activity activity = Robolectric.buildActivity(EventDirectoryActivity.class).setup().get();
        runStartedServices();
        return activity;
    }

    public static void runStartedServices() throws Exception {
        Intent intent;
        // The queue is read again on each pass, so services started by a service that just ran are
        // run as well, until none are left.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // An IntentService has its intent handled on the test thread, while any other service
            // gets onStartCommand with flags 0 and start id 1.
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            } else {
                Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
            // Idling after each service delivers its broadcasts and posted work before the next
            // service runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This final idle also runs posted work when no service was started at all.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void show(Activity activity) {
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // isShown is false if the view or any of its ancestors is hidden, so hidden subtrees print
        // nothing.
        if (!view.isShown()) {
            return;
        }
        // Subclasses of TextView such as buttons print too, and empty texts are skipped; a
        // ProgressBar at 40 prints "[progress 40%]".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ProgressBar) {
            System.out.println(indent + "[progress " + ((ProgressBar) view).getProgress() + "%]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the same indent, so the output is a flat list in layout order.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
