package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Whether the user is signed in, the access token to send, signing out and sending the user to the
 * login page.
 */
public class AuthenticationHelper {

    private static final String TAG = AuthenticationHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

    /**
     * @return true when there is an access token for the selected event (or, with no event
     * selected, for the app-level account)
     */
    public static boolean isAuthenticated() {
        // An empty token counts as signed out, the same as null.
        return !TextUtils.isEmpty(getLocalAccessToken());
    }

    /**
     * @return the access token of the signed-in user (see User.getAccessToken), or null
     */
    public static String getLocalAccessToken() {
        return User.getInstance().getAccessToken();
    }

    /**
     * Deletes the stored app-level access token.
     */
    public static void clearAccessToken() {
        // Removes only the "tokenInfo" setting; unlike logOut, it runs no other cleanup.
        AppSetting.deleteSettingForName("tokenInfo");
    }

    /**
     * Signs the user out and runs the logout cleanup (LogOutCleanupManager.clean): with an event
     * selected, out of that event, its user data cleared; otherwise out of the app-level account,
     * the user data of every downloaded event cleared and the preview events removed.
     */
    public static void logOut(Context context) {
        if (DEBUG) CCLogger.log(TAG, "logOut", "selected event = " + Event.getSelectedEventOid());
        // The cleanup itself chooses between the event and the app-level sign-out.
        new LogOutCleanupManager().clean();
    }

    /**
     * Opens the login page in the browser; the page sends the user back to the app's
     * authenticate callback URL. With an event selected it is the event's login page, unless
     * appLogin asks for the app-level account's page. finishCaller closes the calling activity.
     */
    public static void redirectToLoginPage(Context context, boolean appLogin, boolean finishCaller) {
        // The page sends the user back to this nx authenticate URL, which
        // AuthenticationCallbackActivity handles.
        String callbackUrl = new CompassUriBuilder(CompassUriBuilder.UrlType.NX_AUTHENTICATE_CALLBACK).toString();
        String eventOid = Event.getSelectedEventOid();

        String loginUrl;
        // The event's page needs a selected event. With no event selected, or with appLogin, the
        // app-level OAuth page is used, with the callback as redirect_uri.
        if (!appLogin && !TextUtils.isEmpty(eventOid)) {
            loginUrl = CompassUriBuilder.getAuthenticationUrl(eventOid, callbackUrl);
        } else {
            loginUrl = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_AUTHENTICATE_URL)
                    .appendQueryParameter("redirect_uri", callbackUrl)
                    .toString();
        }
        if (DEBUG) CCLogger.log(TAG, "redirectToLoginPage", loginUrl);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(loginUrl));
        // Starting an activity from a context that is not an activity fails without
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);

        // finishCaller has no effect for a context that is not an activity.
        if (finishCaller && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
