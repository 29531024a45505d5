/*
 * Shows alert dialogs straight away, built from string resource ids. Each named helper passes a
 * fixed title and message pair, plus an OK button, to showSingleButtonDialog. The title-less
 * variant takes a caller's click listener, styles the dialog through a themed context and blocks
 * cancelling. None of them return the dialog, so callers cannot dismiss it themselves.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.Window;

import com.pelnenix.bearing.R;

public class SimpleAlertDialogBuilder {

    public static void showInvalidURLDialog(Context container) {
        showSingleButtonDialog(
                container,
                R.string.universal_invalid_url_dialog_title,
                R.string.universal_invalid_url_dialog_message,
                R.string.universal_ok);
    }

    public static void showEventDownloadFailedNoNetworkDialog(Context container) {
        showSingleButtonDialog(
                container,
                R.string.universal_connection_failure,
                R.string.directory_event_file_download_fail_message,
                R.string.universal_ok);
    }

    public static void showCheckConnectivityDialog(Context container) {
        showSingleButtonDialog(
                container,
                R.string.universal_connection_failure,
                R.string.universal_check_connectivity,
                R.string.universal_ok);
    }

    public static void showCheckConnectivityDialogForCommenting(Context container) {
        showSingleButtonDialog(
                container,
                R.string.universal_connection_failure,
                R.string.no_connectivity_message_when_commenting,
                R.string.universal_ok);
    }

    public static void showCheckConnectivityForAuthDialog(Context container) {
        showSingleButtonDialog(
                container,
                R.string.universal_connection_failure,
                R.string.universal_device_offline_check_again,
                R.string.universal_ok);
    }

    /**
     * A null listener on the positive button means a click only dismisses the dialog. The
     * container has to be a context that can show a window, such as an Activity.
     */
    public static void showSingleButtonDialog(Context container, int titleID, int messageID, int buttonTextID) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(container).setTitle(titleID).setMessage(messageID).setPositiveButton(buttonTextID, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showSingleButtonDialogWithoutTitle(Context container,
                                                          int messageID,
                                                          int buttonTextID,
                                                          DialogInterface.OnClickListener clickListener) {

        // Dialogs built from this wrapper take on the CustomSimpleDialogMessage style, which comes
        // from a different R class than the one imported above.
        ContextThemeWrapper ctw = new ContextThemeWrapper(container, com.pelnenix.appSr1E4rJug1.R.style.CustomSimpleDialogMessage);

        AlertDialog.Builder builder =
                new AlertDialog.Builder(ctw).setMessage(messageID).setPositiveButton(buttonTextID, clickListener);

        AlertDialog dialog = builder.create();
        //no title.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key and outside touches no longer close the dialog, so pressing the button is
        // the only way out, and that runs clickListener.
        dialog.setCancelable(false);
        dialog.show();
    }
}
