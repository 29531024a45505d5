package com.pelnenix.bearing.client.navigation.access;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Builds the dialog shown to a signed-in user who is not on the event's attendee list yet: it
 * offers to join the list (User.associateEvent on the Hub) and tells the FinishAction how that
 * ended.
 */
public class MustRegisterAsAttendeeBuilder {

    private static final String TAG = MustRegisterAsAttendeeBuilder.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

    private final Event event;
    private final String message;
    private final Context context;
    private final FinishAction finishAction;

    /**
     * @param event        the event to join, or null for the selected event
     * @param message      the dialog's message, or null for the standard one
     * @param context      gives the dialog's texts
     * @param finishAction told whether joining worked
     */
    public MustRegisterAsAttendeeBuilder(Event event, String message, Context context, FinishAction finishAction) {
        this.event = event;
        this.message = message;
        this.context = context;
        this.finishAction = finishAction;
    }

    /**
     * @return the dialog, or null when there is no event to join
     */
    public DialogFragment build() {
        // The oid is fixed when the dialog is built. The Join button keeps joining that event even
        // if the selected event changes before the tap.
        final String eventOid = event != null ? event.getOid() : Event.getSelectedEventOid();
        if (TextUtils.isEmpty(eventOid)) {
            return null;
        }

        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(context.getString(R.string.attendee_directory_join_list_dialog_title),
                message != null ? message : context.getString(R.string.attendee_directory_join_list_dialog_message),
                context.getString(R.string.attendee_directory_join_list_dialog_join),
                context.getString(R.string.universal_cancel));
        // Only the Join click is handled. Cancelling tells the FinishAction nothing.
        dialog.setDelegate(new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                joinAttendeeList(eventOid);
            }
        });
        return dialog;
    }

    private void joinAttendeeList(final String eventOid) {
        if (DEBUG) {
            CCLogger.log(TAG, "joinAttendeeList", "event = " + eventOid);
        }
        // The callback is raw and the result is not read, so any success answer counts as joined.
        User.getInstance().associateEvent(eventOid, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                finishAction.finishedWithSuccess();
            }

            @Override
            public void didFinishWithError(HubError error) {
                // The error is passed on as given, possibly null.
                CCLogger.warn(TAG, "joinAttendeeList", "could not join the attendee list of " + eventOid + ": " + error);
                finishAction.finishedWithFailure(error);
            }
        });
    }
}
