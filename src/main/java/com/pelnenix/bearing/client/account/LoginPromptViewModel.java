/*
 * Backs a login prompt dialog by holding an event's icon URL and name, loading the icon with Glide
 * and formatting the title. It finds the hosting EventGuideController by unwrapping the context.
 * onClick and close both dismiss the dialog found under LoginPromptFragment.TAG, but only onClick
 * clears the cancelled flag and starts login. onDetach reads both flags, so it must run after one
 * of them.
 */
package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.util.resource.BucketUtil;

public class LoginPromptViewModel {

    private final String eventIconUrl;
    private final String eventName;

    /**
     * Starts true and only onClick clears it, so a close without the login button counts as a
     * cancel.
     */
    private boolean cancelled = true;
    private boolean closed = false;

    public LoginPromptViewModel(String eventIconUrl, String eventName) {
        this.eventIconUrl = eventIconUrl;
        this.eventName = eventName;
    }

    public String getEventIconUrl() {
        return eventIconUrl;
    }

    public static void loadEventIcon(ImageView imageView, String eventThumbUrl) {
        Glide.with(imageView.getContext())
             .load(BucketUtil.parseBucketFlag(eventThumbUrl))
             .into(imageView);
    }

    public String eventTitle(String format) {
        return String.format(format, eventName);
    }

    public EventGuideController getEventGuideController(Context context) {
        // Follows base contexts through wrappers, such as a themed context around the activity,
        // and stops at the first EventGuideController; null results if the chain ends elsewhere.
        while (context instanceof ContextThemeWrapper && !(context instanceof EventGuideController)) {
            context = ((ContextThemeWrapper) context).getBaseContext();
        }

        return context instanceof EventGuideController ? (EventGuideController)context : null;
    }

    public void onClick(EventGuideController eventGuideController) {
        // Cleared before close so that onDetach, which may follow the dismiss, already sees the
        // login choice.
        cancelled = false;
        close(eventGuideController);

        if (eventGuideController != null) {
            eventGuideController.logIn();
        }
    }

    public void close(EventGuideController eventGuideController) {
        closed = true;

        if (eventGuideController != null) {
            FragmentManager fragmentManager = eventGuideController.getSupportFragmentManager();
            DialogFragment dialogFragment = (DialogFragment)fragmentManager.findFragmentByTag(LoginPromptFragment.TAG);

            if (dialogFragment != null) {
                dialogFragment.dismiss();
            }
        }
    }

    public void onDetach(Activity activity) {
        // Deferred player actions run only for a closed prompt whose login button was not pressed.
        if (closed && cancelled && activity instanceof EventGuideController) {
            EventGuideController eventGuideController = (EventGuideController)activity;
            eventGuideController.dispatchDeferredPlayerActions();
        }
    }
}
