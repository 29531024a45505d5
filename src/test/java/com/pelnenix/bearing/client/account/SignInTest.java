/*
 * Drives sign-in from end to end against HubStandIn. A locked launch item on the guide home opens
 * LoginPromptFragment, and its login button starts a browser intent for the login page. SignIn
 * then submits credentials and opens the callback, and the tests check the stored token, the
 * profile, the user broadcasts and the event-association request. Other tests cover closing the
 * prompt, an app-wide login with no event selected, credential status and a failed profile fetch.
 * Each test starts from GuideHome.download.
 */
package com.pelnenix.bearing.client.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.DebugApplicationSettings;
import com.pelnenix.bearing.client.eventdirectory.DirectoryKit;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.GuideHome;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.hub.HubStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void aLockedItemPromptsAndTheLoginStoresTheTokenFetchesTheUserAndAssociatesTheEvent() throws Exception {
        GuideHome.download();
        EventGuideController home = GuideHome.open();
        User.getInstance().reload();
        SignIn.listen();
        // The hub's request count so far; association(before) looks only at later requests, so an
        // older association can't pass for this one.
        int before = HubStandIn.received().size();

        GuideHome.button(home, "Invitations").performClick();
        // Idling the main looper runs the posted fragment work, so the prompt is attached before
        // it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        LoginPromptFragment prompt = (LoginPromptFragment) home.getSupportFragmentManager().findFragmentByTag(LoginPromptFragment.TAG);
        assertTrue(prompt.getDialog().isShowing());

        prompt.getView().findViewById(R.id.loginButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The login button dismisses the prompt before the browser is opened.
        assertNull(home.getSupportFragmentManager().findFragmentByTag(LoginPromptFragment.TAG));
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        // The query is cleared so the event's login path is compared alone; the callback travels
        // in authorized_redirect.
        assertEquals("https://auth.pelnenix.com/login/e/evCurrent1/login", page.buildUpon().clearQuery().build().toString());
        assertEquals("nx://authenticate", page.getQueryParameter("authorized_redirect"));

        Uri callback = SignIn.submit(page, "ana@example.com", "ana-pass");
        SignIn.callback(callback);
        // The association request and the broadcasts arrive after the profile, so the test waits
        // for both before indexing into BROADCASTS.
        DirectoryKit.waitFor(() -> association(before) != null && SignIn.BROADCASTS.size() >= 2);

        // The event profile keeps the token as JSON: the callback's access_token plus limited_to
        // naming the event it is tied to.
        JSONObject token = new JSONObject(UserProfile.getEventProfile("evCurrent1").getAccessToken());
        assertEquals(callback.getQueryParameter("access_token"), token.getString("access_token"));
        assertEquals("evCurrent1", token.getString("limited_to"));
        assertEquals(token.getString("access_token"), AuthenticationHelper.getLocalAccessToken());
        assertEquals("ident-ana", UserProfile.getEventProfile("evCurrent1").getUserInfoJson().getJSONObject("extra").getString("ident"));
        assertEquals("Ana", User.getInstance().getFirstName());

        // userChanged comes first, marked as a registered user of evCurrent1, and userUpdated
        // comes second.
        Intent changed = SignIn.BROADCASTS.get(0);
        assertEquals("com.pelnenix.userChanged", changed.getAction());
        assertTrue(changed.getBooleanExtra("is_reg_user", false));
        assertEquals("evCurrent1", changed.getStringExtra("event_oid"));
        assertEquals("com.pelnenix.userUpdated", SignIn.BROADCASTS.get(1).getAction());
        // The association request carries the token in its query; the uri is the failure message
        // so a mismatch shows it.
        assertTrue(association(before).get("uri"), association(before).get("uri").contains("access_token=" + token.getString("access_token")));

        // Signed in, the item opens its screen.
        GuideHome.button(home, "Invitations").performClick();
        assertEquals(Uri.parse("nx://invitations"), shadowOf(home).getNextStartedActivity().getData());
    }

    @Test
    public void closingThePromptDispatchesTheDeferredPlayerActionsButSigningInDoesNot() throws Exception {
        GuideHome.download();
        EventGuideController home = GuideHome.open();
        User.getInstance().reload();
        // Game has to be on in both the override flags and the selected event's features list.
        DebugApplicationSettings.setOverrideFlags(true);
        DebugApplicationSettings.overrideFeatureFlag("game", true);
        Event.getSelectedEventJSON().put("features", "[\"game\"]");
        try {
            assertEquals("close, no sign-in", 0, deferredActionsLeftAfter(home, R.id.imageButton));
            // Closing the prompt starts no activity, unlike the login button.
            assertNull(shadowOf(home).getNextStartedActivity());
            // After sign-in the queued action was not dispatched, so registering it again still
            // succeeds and counts 1.
            assertEquals("sign-in", 1, deferredActionsLeftAfter(home, R.id.loginButton));
        } finally {
            DebugApplicationSettings.setOverrideFlags(false);
        }
    }

    /** Opens the prompt, lets a player action wait behind it, taps the button and counts the actions still waiting. */
    private static int deferredActionsLeftAfter(EventGuideController home, int button) {
        // Loads the current player for evCurrent1 so the action below has a player to count
        // against.
        Player.loadCurrentPlayer(home.getContentResolver(), "evCurrent1");
        GuideHome.button(home, "Invitations").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Registered while the prompt is up, so it waits on the prompt's outcome.
        home.registerPlayerAction(PlayerAction.TriggerName.VIEW_SCHEDULE);
        Fragment prompt = home.getSupportFragmentManager().findFragmentByTag(LoginPromptFragment.TAG);
        prompt.getView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Either button must leave the prompt dismissed.
        assertNull(home.getSupportFragmentManager().findFragmentByTag(LoginPromptFragment.TAG));
        // An action the player has done already earns nothing.
        return Player.getCurrentPlayer().registerAction(new PlayerAction(PlayerAction.TriggerName.VIEW_SCHEDULE)) ? 1 : 0;
    }

    @Test
    public void anAppLoginKeepsAnAppWideTokenThatCountsOnlyWhileNoEventIsSelected() throws Exception {
        GuideHome.download();
        // Clears the selection so the login below goes to the account's page rather than an
        // event's.
        Event.setSelectedEvent((Event) null);
        User.getInstance().reload();

        // With no event selected, the login is the account's.
        Uri page = SignIn.loginPage(false);
        assertEquals("https://accounts.pelnenix.com/oauth/event_site/authorize", page.buildUpon().clearQuery().build().toString());
        // The account page names the callback in redirect_uri, where an event's page used
        // authorized_redirect.
        assertEquals("nx://authenticate", page.getQueryParameter("redirect_uri"));
        Uri callback = SignIn.submit(page, "ana@example.com", "ana-pass");
        // No limited_to marks the token as app-wide.
        assertNull(callback.getQueryParameter("limited_to"));
        SignIn.callback(callback);

        String appToken = callback.getQueryParameter("access_token");
        // An app-wide login is kept in the tokenInfo and userInfo app settings, not in an event
        // profile.
        assertEquals(appToken, new JSONObject(AppSetting.settingForName("tokenInfo").getAttributeValue()).getString("access_token"));
        assertEquals("Ana", new JSONObject(AppSetting.settingForName("userInfo").getAttributeValue()).getJSONObject("extra").getString("first_name"));
        assertEquals(appToken, AuthenticationHelper.getLocalAccessToken());
        assertNull("not a registration-code token", User.getInstance().getAccessToken(true));
        assertFalse(UserProfile.hasProfileForEvent("evCurrent1"));

        // In an event, only a token limited to that event counts.
        Event.setSelectedEvent("evCurrent1");
        // Selecting the event hides the app token: isAuthenticated is false until a token limited
        // to evCurrent1 exists.
        assertFalse(AuthenticationHelper.isAuthenticated());
        SignIn.as("ben@example.com", "ben-pass");
        String benToken = new JSONObject(UserProfile.getEventProfile("evCurrent1").getAccessToken()).getString("access_token");
        assertEquals(benToken, AuthenticationHelper.getLocalAccessToken());
        assertEquals("Ben", User.getInstance().getFirstName());

        Event.setSelectedEvent((Event) null);
        // With the event unselected again, the app token is the local one once more.
        assertEquals(appToken, AuthenticationHelper.getLocalAccessToken());
    }

    @Test
    public void theCredentialCheckIsOkForTheEventsAccountPendingForAnotherAndInvalidForATokenGone() throws Exception {
        GuideHome.download();
        User.getInstance().reload();
        SignIn.as("ana@example.com", "ana-pass");
        assertEquals(User.Status.ok, User.getInstance().getCredentialStatus());

        // Ben is not registered for evUpcoming1.
        DirectoryKit.storeDownloaded("evUpcoming1", "Cloud Builders Conference", false, 12, 14);
        // Selecting evUpcoming1 makes the next login page that event's.
        Event.setSelectedEvent("evUpcoming1");
        // The callback is only submitted, not opened, so the token is built by hand from its query
        // below.
        Uri callback = SignIn.submit(SignIn.loginPage(false), "ben@example.com", "ben-pass");
        JSONObject token = new JSONObject();
        // Each query parameter of the callback becomes a field of the token JSON.
        for (String name : callback.getQueryParameterNames()) {
            token.put(name, callback.getQueryParameter(name));
        }
        User.getInstance().setAccessToken(token.toString());
        // checkUserCredentials runs off the main thread through DirectoryKit.inBackground; an
        // account not registered for the event gives pending.
        assertEquals(User.Status.pending, DirectoryKit.inBackground(User.getInstance()::checkUserCredentials));

        HubStandIn.clearUserData();
        // With the hub's user data cleared, the same token now gives invalid.
        assertEquals(User.Status.invalid, DirectoryKit.inBackground(User.getInstance()::checkUserCredentials));
    }

    @Test
    public void aUserFetchThatFailsDoesNotLeaveTheUserUpdating() throws Exception {
        GuideHome.download();
        GuideHome.signIn("ana@example.com", "ana-pass");
        // Offline, the profile fetch fails; the finally brings the hub back online whatever
        // loadProfile throws.
        HubStandIn.goOffline();
        try {
            GuideHome.loadProfile();
        } finally {
            HubStandIn.goOnline();
        }

        // A failed fetch must still clear the updating flag, or SignIn.callback-style waits on
        // isUpdating would never end.
        assertFalse(User.getInstance().isUpdating());
    }

    /**
     * Returns the first evCurrent1 event-association request made after the first before requests,
     * or null while none has come.
     */
    private static Map<String, String> association(int before) {
        List<Map<String, String>> received = HubStandIn.received();
        for (Map<String, String> request : received.subList(before, received.size())) {
            if (request.get("uri").startsWith("/client/v3/user/event_associations?event_oid=evCurrent1")) {
                return request;
            }
        }
        return null;
    }
}
