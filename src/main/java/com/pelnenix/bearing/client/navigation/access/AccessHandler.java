package com.pelnenix.bearing.client.navigation.access;

import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.User;

/**
 * The screen-less fragment (tag "access_handler") that looks after the user's access to the
 * event, and the access checks the screens share.
 */
public class AccessHandler extends Fragment {

    /**
     * The event setting that says whether the dialog about changed access rights may be shown.
     */
    private static final String SHOW_RIGHTS_CHANGE_DIALOG = "showRightsChangeDialog";

    /**
     * @return true when the user is signed in and not blocked from the fragment's active event
     */
    public static boolean isAuthenticated(Fragment fragment) {
        // A signed-out user fails here, before the event is looked up.
        if (!AuthenticationHelper.isAuthenticated()) {
            return false;
        }
        Event event = ActiveEventHelper.getActiveEvent(fragment);
        // With no active event there is nothing to be blocked from, so any signed-in user passes.
        return event == null || !User.getInstance().isBlockedFromEvent(event.getOid());
    }

    /**
     * Turns the dialog about changed access rights on or off for the selected event.
     */
    public static void setShowRightsChangeDialogSetting(boolean show) {
        // The value is stored as the text "true" or "false".
        EventSetting.saveSettingValueForName(Boolean.toString(show), SHOW_RIGHTS_CHANGE_DIALOG);
    }
}
