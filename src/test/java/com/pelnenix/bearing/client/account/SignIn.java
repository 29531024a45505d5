package com.pelnenix.bearing.client.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.eventdirectory.DirectoryKit;
import com.pelnenix.bearing.client.model.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** Signs in as the app does: its login page (the stand-in's), then the authenticate callback. */
public final class SignIn {

    /** The user broadcasts received since {@link #listen()}. */
    public static final List<Intent> BROADCASTS = new ArrayList<>();

    /**
     * The receiver is static and is shared by every test in the process.
     */
    private static final BroadcastReceiver RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BROADCASTS.add(intent);
        }
    };

    /** Records the userChanged and userUpdated broadcasts in {@link #BROADCASTS}. */
    public static void listen() {
        // Cleared here, so the list holds only broadcasts sent after this call.
        BROADCASTS.clear();
        IntentFilter filter = new IntentFilter("com.pelnenix.userChanged");
        filter.addAction("com.pelnenix.userUpdated");
        // The manager outlives a test in Robolectric's sandbox, and so would an earlier test's receiver.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(RECEIVER);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(RECEIVER, filter);
    }

    /** @return the login page the app opens (AuthenticationHelper.redirectToLoginPage) */
    public static Uri loginPage(boolean appLogin) {
        AuthenticationHelper.redirectToLoginPage(RuntimeEnvironment.getApplication(), appLogin, false);
        // getNextStartedActivity takes the intent off the queue. A second call returns the next
        // one, or null.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser.getData();
    }

    /** Fills in the login page as the user would: the page answers with a redirect to the app's callback. */
    public static Uri submit(Uri loginPage, String email, String password) throws Exception {
        return DirectoryKit.inBackground(() -> {
            // Only the email is encoded. Passwords used here must hold no characters with a
            // meaning in a query.
            HttpURLConnection page = (HttpURLConnection) new URL(loginPage + "&username=" + URLEncoder.encode(email, "UTF-8")
                    + "&password=" + password).openConnection();
            // Redirects are not followed, so the 302 and its Location header, the app's callback,
            // can be read.
            page.setInstanceFollowRedirects(false);
            assertEquals(302, page.getResponseCode());
            return Uri.parse(page.getHeaderField("Location"));
        });
    }

    /** Opens the callback as the browser does and waits until the user's profile has come. */
    public static void callback(Uri callback) throws Exception {
        // setup takes the activity through create, start and resume, which handles the callback
        // uri.
        Robolectric.buildActivity(AuthenticationCallbackActivity.class, new Intent(Intent.ACTION_VIEW, callback)).setup();
        // Waits until the profile has arrived and no update is still running.
        DirectoryKit.waitFor(() -> User.getInstance().hasProfileInfo() && !User.getInstance().isUpdating());
    }

    /** Signs in to the selected event (or the app, with none selected) as the account. */
    public static void as(String email, String password) throws Exception {
        callback(submit(loginPage(false), email, password));
    }
}
