package com.pelnenix.bearing.client.navigation.access;

import android.content.Context;
import android.support.v4.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;

/**
 * Builds the dialogs that tell the user what their access to the event allows.
 */
public abstract class AccessDialogBuilder {

    /**
     * The kinds of access dialog.
     */
    public enum Type {
        /** The user has been blocked from the event: its restricted parts are closed to them. */
        ACCESS_REVOKED_RESTRICTED_ACCESS
    }

    /**
     * @return the dialog, ready to be shown
     */
    public abstract DialogFragment build();

    /**
     * A dialog with a title, a message and an OK button, for one Type.
     */
    public static class Simple extends AccessDialogBuilder {

        private final Type type;

        public Simple(Type type) {
            this.type = type;
        }

        @Override
        public DialogFragment build() {
            // The texts come from the application context, so build() needs no Activity.
            Context context = ApplicationDelegate.getContext();
            AlertDialogFragment dialog = new AlertDialogFragment();
            // The type must not be null, because switching on a null enum throws
            // NullPointerException. A Type without a case here returns the dialog with no title,
            // message or buttons set.
            switch (type) {
                case ACCESS_REVOKED_RESTRICTED_ACCESS:
                    dialog.setArguments(context.getString(R.string.access_revoked_title),
                            context.getString(R.string.access_revoked_restricted_access_message),
                            context.getString(R.string.universal_ok), null);
                    break;
            }
            return dialog;
        }
    }
}
