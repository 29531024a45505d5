package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;

/**
 * An alert with a title, a message and a positive and (optional) negative button. The texts are
 * kept in the arguments, so they survive a recreation; the delegate that hears the buttons does
 * not and is set again by the screen that shows the dialog.
 */
public class AlertDialogFragment extends DialogFragment {

    private static final String TITLE = "alertDialogTitle";
    private static final String MESSAGE = "alertDialogMessage";
    private static final String POSITIVE_BUTTON = "alertDialogPositiveButton";
    private static final String NEGATIVE_BUTTON = "alertDialogNegativeButton";

    /**
     * The argument naming the layout of the dialog's content (it holds alert_dialog_message);
     * dialog_alert_message when not given.
     */
    public static final String LAYOUT = "alertDialogLayout";

    /**
     * The tag a dialog shown by {@link #buildAndShowDialog} has.
     */
    private static final String DIALOG_TAG = "alertDialog";

    /**
     * The dialog's content view (its message), set by {@link #onCreateDialog(Bundle)}.
     */
    protected View rootView;

    /**
     * Not kept in the arguments: after a recreation it is null until the screen sets it again, and
     * the buttons then only close the dialog.
     */
    private DialogOnClickListener delegate;

    /**
     * Hears the dialog's buttons. A negative click closes the dialog unless overridden.
     */
    public abstract static class DialogOnClickListener {

        public abstract void doPositiveClick(AlertDialogFragment dialog);

        public void doNegativeClick(AlertDialogFragment dialog) {
            // Allows state loss so a click after the activity saved its state still closes the
            // dialog instead of throwing.
            dialog.dismissAllowingStateLoss();
        }
    }

    public AlertDialogFragment() {
    }

    /**
     * Makes the dialog with the texts of the given string resources, shows it in the activity
     * (tag alertDialog) and tells the listener of its buttons.
     */
    public static void buildAndShowDialog(int titleResId, int messageResId, int positiveResId, int negativeResId,
            FragmentActivity activity, DialogOnClickListener listener) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(activity.getString(titleResId), activity.getString(messageResId),
                activity.getString(positiveResId), activity.getString(negativeResId));
        dialog.setDelegate(listener);
        dialog.show(activity.getSupportFragmentManager(), DIALOG_TAG);
    }

    /**
     * Sets the dialog's texts; a null negative button leaves the dialog with one button. Other
     * arguments set before or after are kept.
     */
    public void setArguments(String title, String message, String positiveButton, String negativeButton) {
        // Null values are stored as keys too, so a null negative button replaces an earlier one in
        // the merge.
        Bundle texts = new Bundle();
        texts.putString(TITLE, title);
        texts.putString(MESSAGE, message);
        texts.putString(POSITIVE_BUTTON, positiveButton);
        texts.putString(NEGATIVE_BUTTON, negativeButton);
        setArguments(texts);
    }

    /**
     * Adds the given arguments to those the dialog has, so the texts set before stay.
     */
    @Override
    public void setArguments(Bundle args) {
        // Copies the current arguments and then adds the new ones. For the same key the later
        // value wins.
        Bundle merged = getArguments() == null ? new Bundle() : new Bundle(getArguments());
        if (args != null) {
            merged.putAll(args);
        }
        super.setArguments(merged);
    }

    /**
     * Sets who hears the buttons.
     */
    public void setDelegate(DialogOnClickListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments the dialog uses the default layout with no title and no message.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();

        // Any layout given under LAYOUT must contain alert_dialog_message, or setting the message
        // fails.
        rootView = LayoutInflater.from(getActivity()).inflate(args.getInt(LAYOUT, R.layout.dialog_alert_message), null);
        ((TextView) rootView.findViewById(R.id.alert_dialog_message)).setText(args.getString(MESSAGE));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(TITLE))
                .setView(rootView)
                .setPositiveButton(args.getString(POSITIVE_BUTTON), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (delegate != null) {
                            delegate.doPositiveClick(AlertDialogFragment.this);
                        }
                    }
                });
        // The negative button is added only when it has a text, giving a one-button dialog
        // otherwise.
        if (args.getString(NEGATIVE_BUTTON) != null) {
            builder.setNegativeButton(args.getString(NEGATIVE_BUTTON), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (delegate != null) {
                        delegate.doNegativeClick(AlertDialogFragment.this);
                    }
                }
            });
        }
        return builder.create();
    }
}
