package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Asks whether a downloaded event should be deleted. On yes it removes the event from the device
 * (off the main thread) and then tells its deleted listener; its dismissed listener hears when
 * the dialog closes either way.
 */
public class EventDeletionConfirmDialog extends DialogFragment {

    public static final String TAG = EventDeletionConfirmDialog.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

    private static final String ARG_EVENT = "event";

    /**
     * Plain fields, not arguments: after the fragment is recreated they stay null until set again,
     * and the calls below skip them.
     */
    private OnDeletedListener onDeletedListener;
    private OnDismissedListener onDismissedListener;

    /**
     * @return a dialog asking to delete the given event
     */
    public static EventDeletionConfirmDialog newInstance(LightWeightEvent event) {
        EventDeletionConfirmDialog dialog = new EventDeletionConfirmDialog();
        Bundle args = new Bundle();
        // The event travels as an argument, so the dialog can be rebuilt after recreation.
        args.putParcelable(ARG_EVENT, event);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnDeletedListener(OnDeletedListener listener) {
        this.onDeletedListener = listener;
    }

    public void setOnDismissedListener(OnDismissedListener listener) {
        this.onDismissedListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments come only from newInstance; a dialog made any other way has none and fails
        // here.
        final LightWeightEvent event = getArguments().getParcelable(ARG_EVENT);
        // Cancel only closes the dialog; onDismiss still runs.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.directory_delete_event_title)
                .setMessage(getString(R.string.directory_delete_event_message, event.getName()))
                .setPositiveButton(R.string.universal_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The task captures the deleted listener as it is at the click; a listener
                        // set later never reaches a running removal.
                        new RemovalTask(event, onDeletedListener).execute();
                    }
                })
                .setNegativeButton(R.string.universal_cancel, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for delete and cancel alike, and also for back or a touch outside. On delete it
        // comes before the removal has finished, so before onEventDeleted.
        if (onDismissedListener != null) {
            onDismissedListener.onDialogDismissed();
        }
    }

    /**
     * Removes the event's files and database, then tells the listener on the main thread.
     */
    private static class RemovalTask extends AsyncTask<Void, Void, Void> {
        private final LightWeightEvent event;
        private final OnDeletedListener listener;

        RemovalTask(LightWeightEvent event, OnDeletedListener listener) {
            this.event = event;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the background thread; the listener is told only afterwards, on the main
            // thread.
            new EventRemovalTask(event.getOid()).removeEvent();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (DEBUG) {
                CCLogger.log(TAG, "onPostExecute", "deleted event " + event.getOid());
            }
            // Runs even if the dialog has since been dismissed.
            if (listener != null) {
                listener.onEventDeleted(event);
            }
        }
    }

    /**
     * Hears that an event was deleted.
     */
    public interface OnDeletedListener {
        void onEventDeleted(LightWeightEvent event);
    }

    /**
     * Hears that the dialog closed, whether or not the event was deleted.
     */
    public interface OnDismissedListener {
        void onDialogDismissed();
    }
}
