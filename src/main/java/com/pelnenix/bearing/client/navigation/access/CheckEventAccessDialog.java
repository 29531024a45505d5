package com.pelnenix.bearing.client.navigation.access;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 * Asks for the access code of a locked event. The code is tried on the event's JSON (its
 * directory info URL with the code as "event_secret"): the Hub answers a wrong code with an error,
 * which the dialog shows while staying open; a right code closes the dialog and starts the
 * event's download with the code in its URL, so the download keeps it as the event's secret.
 */
public class CheckEventAccessDialog extends DialogFragment {

    private static final String TAG = CheckEventAccessDialog.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

    private static final String ARG_EVENT = "event";
    private static final String ARG_METRIC_CONTEXT = "metricContext";
    /**
     * The Hub reads the code under this key. The same url, code included, is then handed on to the
     * download.
     */
    private static final String EVENT_SECRET = "event_secret";

    private EditText codeView;
    private TextView errorView;
    private View progressView;
    /**
     * True while a code is being checked; a second tap on download waits for its answer.
     */
    private boolean checking;

    /**
     * @param event         the locked event
     * @param metricContext the list the download is started from, for analytics
     */
    public static CheckEventAccessDialog newInstance(LightWeightEvent event, TrackedParameterContext metricContext) {
        CheckEventAccessDialog dialog = new CheckEventAccessDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_EVENT, event);
        args.putSerializable(ARG_METRIC_CONTEXT, metricContext);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LightWeightEvent event = getArguments().getParcelable(ARG_EVENT);
        View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_check_event_access, null);
        ((TextView) content.findViewById(R.id.check_event_access_message))
                .setText(com.pelnenix.bearing.R.string.directory_event_access_code_message);
        codeView = (EditText) content.findViewById(R.id.check_event_access_code);
        codeView.setHint(com.pelnenix.bearing.R.string.directory_event_access_code_hint);
        errorView = (TextView) content.findViewById(R.id.check_event_access_error);
        progressView = content.findViewById(R.id.check_event_access_progress);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(event.getName())
                .setView(content)
                .setPositiveButton(com.pelnenix.bearing.R.string.directory_event_download, null)
                .setNegativeButton(com.pelnenix.bearing.R.string.universal_cancel, null)
                .create();
        // The download button checks the code first, so it must not close the dialog by itself.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns null until the dialog is shown, so the listener is set here.
                // Setting it replaces the button's default handling, which would dismiss the
                // dialog.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkAccessCode();
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Tries the code typed; an empty code is refused without asking the Hub.
     */
    private void checkAccessCode() {
        // This blocks repeated taps. The flag is cleared only when the Hub's answer arrives.
        if (checking) {
            return;
        }
        // Surrounding spaces are dropped, so a code of only spaces counts as empty.
        final String code = codeView.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            showError(com.pelnenix.bearing.R.string.directory_event_access_code_invalid);
            return;
        }
        LightWeightEvent event = getArguments().getParcelable(ARG_EVENT);
        // For example, a url ending in e1.json gets ?event_secret=ab12, or &event_secret=ab12 if
        // it already has a query. The code is url-encoded.
        final String eventUrl = Uri.parse(event.getDirectoryInfoUrl()).buildUpon()
                .appendQueryParameter(EVENT_SECRET, code).build().toString();
        setChecking(true);
        CompassHttpClient.getInstance().get(eventUrl, new HttpClientResultCallback<Object>() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // Any success answer counts as a right code, and its body is not read.
                onAccessGranted(eventUrl);
            }

            @Override
            public void didFinishWithError(HubError error) {
                onAccessRefused(error);
            }
        });
    }

    private void onAccessGranted(String eventUrl) {
        // The answer can arrive after the dialog has gone. getActivity() and getArguments() are
        // only used while it is still added.
        if (!isAdded()) {
            return;
        }
        setChecking(false);
        LightWeightEvent event = getArguments().getParcelable(ARG_EVENT);
        if (DEBUG) {
            CCLogger.log(TAG, "onAccessGranted", "access code accepted for event " + event.getOid());
        }
        startActivity(EventDownloadingActivity.buildEventDownloadingIntent(getActivity(), event.getOid(), event.getName(),
                eventUrl, null, event, (TrackedParameterContext) getArguments().getSerializable(ARG_METRIC_CONTEXT)));
        dismiss();
    }

    /**
     * Without an answer from the Hub the code could not be checked; any answer but success
     * refuses it.
     */
    private void onAccessRefused(HubError error) {
        if (!isAdded()) {
            return;
        }
        setChecking(false);
        CCLogger.warn(TAG, "onAccessRefused", "access code not accepted: " + error);
        // A null error counts as a wrong code.
        HubError.HubErrorCode code = error == null ? null : error.getStatusCode();
        // Only these two codes mean the Hub was not reached. They get the download-failed message
        // so the user does not retype a right code.
        if (code == HubError.HubErrorCode.DEVICE_OFFLINE || code == HubError.HubErrorCode.CONNECT_EXCEPTION) {
            showError(com.pelnenix.bearing.R.string.directory_event_file_download_fail_message);
        } else {
            showError(com.pelnenix.bearing.R.string.directory_event_access_code_invalid);
        }
    }

    private void setChecking(boolean isChecking) {
        checking = isChecking;
        progressView.setVisibility(isChecking ? View.VISIBLE : View.GONE);
        // The old error is hidden when a new check starts. When the check ends, only the progress
        // is hidden, and any new error shows after it.
        if (isChecking) {
            errorView.setVisibility(View.GONE);
        }
    }

    private void showError(int messageId) {
        errorView.setText(messageId);
        errorView.setVisibility(View.VISIBLE);
    }
}
