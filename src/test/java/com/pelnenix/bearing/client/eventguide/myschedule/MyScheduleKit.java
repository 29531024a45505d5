package com.pelnenix.bearing.client.eventguide.myschedule;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.eventdirectory.DirectoryKit;
import com.pelnenix.bearing.client.eventguide.controller.GuideHome;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpsyncCache;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.hub.HubStandIn;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Shared steps of the My Schedule tests: the opened event, sign-in, screens, rows, what the Hub got. */
final class MyScheduleKit {

    private static int seen;

    /** Downloads and opens evCurrent1 (with appointments on, it offers invitees and invitations). */
    static Activity openEvent(boolean appointments) throws Exception {
        GuideHome.download();
        if (appointments) {
            Event event = Event.getSelectedEvent();
            event.setFeatures(new ArrayList<>(Arrays.asList("schedule", "my_schedule", "attendee_appointments")));
            event.save();
            Event.setSelectedEvent(GuideHome.EVENT);
        }
        Activity home = GuideHome.open();
        seen = HubStandIn.received().size();
        queued(); // the queue outlives a test in the sandbox
        return home;
    }

    /** Signs ana in for the event, as the login page does, and loads her account. */
    static void signIn() throws Exception {
        CompassHttpResult token = DirectoryKit.inBackground(() -> CompassHttpClient.getInstance().synchronousPost(
                "https://accounts.pelnenix.com/oauth/access_token", new JSONObject().put("grant_type", "password")
                        .put("username", "ana@example.com").put("password", "ana-pass").put("event_oid", GuideHome.EVENT)));
        assertNull(token.getError());
        User.getInstance().setAccessToken(token.getResult().getObject().toString());
        DirectoryKit.inBackground(() -> {
            User.getInstance().updateSynchronously();
            return null;
        });
        sent();
    }

    /** Starts the screen of an nx URL as the app does. */
    static <T extends Activity> ActivityController<T> open(Activity from, String nxUrl) throws Exception {
        return start(new IntentBuilder().buildBaseActivityIntentFromNxUrl(from, nxUrl));
    }

    /** Starts the screen the app asked for last. */
    static <T extends Activity> ActivityController<T> startNext() throws Exception {
        return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        ActivityController<T> controller = (ActivityController<T>) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        settle();
        return controller;
    }

    /** Lets loaders, background tasks and Hub requests finish. */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 700;
        DirectoryKit.waitFor(() -> System.currentTimeMillis() > end);
    }

    static void click(View view) throws Exception {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    /** "METHOD path" of each request the Hub got since the last call, the path after the event's user part. */
    static List<String> sent() {
        List<Map<String, String>> all = HubStandIn.received();
        List<String> requests = new ArrayList<>();
        for (Map<String, String> request : all.subList(seen, all.size())) {
            requests.add(request.get("method") + " " + request.get("uri").replaceFirst("\\?.*", "").replaceFirst(".*/user/events/[^/]+/", ""));
        }
        seen = all.size();
        return requests;
    }

    /** The body of the last request the Hub got. */
    static JSONObject lastBody() throws Exception {
        List<Map<String, String>> all = HubStandIn.received();
        return new JSONObject(all.get(all.size() - 1).get("body"));
    }

    /** Empties the up-sync queue: "METHOD path" of each change queued. */
    static List<String> queued() {
        List<String> items = new ArrayList<>();
        QueuedShareItem item;
        while ((item = UpsyncCache.getInstance().poll()) != null) {
            items.add(item.getMethod() + " " + item.getUrl().replaceFirst("\\?.*", "").replaceFirst(".*/user/events/[^/]+/", ""));
        }
        return items;
    }

    /** The lists of the screen, in view order (a schedule's pages). */
    static List<RecyclerView> lists(Activity activity) {
        List<RecyclerView> lists = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lists);
        return lists;
    }

    private static void collect(View view, List<RecyclerView> lists) {
        if (view instanceof RecyclerView) {
            lists.add((RecyclerView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }

    /** The rows of a schedule list: name, " +" when on My Schedule, " [pill]" when it has one. */
    @SuppressWarnings("unchecked")
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            if (row.findViewById(R.id.list_name) != null) {
                TextView pill = row.findViewById(R.id.pill_text);
                pill = pill != null && ((View) pill.getParent()).getVisibility() == View.VISIBLE ? pill : null;
                rows.add(text(row, R.id.list_name) + (row.findViewById(R.id.list_add_schedule).isSelected() ? " +" : "")
                        + (pill != null && pill.getText().length() > 0 ? " [" + pill.getText() + "]" : ""));
            }
        }
        return rows;
    }

    /** The row of a list whose view of the id shows the text. */
    static View row(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
