package com.pelnenix.bearing.client.eventdirectory.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadCallback;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadTask;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads one event and shows how far the download got. The download (an EventDownloadTask)
 * runs on a thread of its own; its progress arrives as the DownloadReceiver broadcasts of kind
 * "event". Once the event is in place it is opened (EventOpeningActivity) and this screen closes;
 * a failed download shows a message instead. Cancel stops the download and discards its files.
 */
public class EventDownloadingActivity extends AppCompatActivity implements EventDownloadCallback {

    private static final String TAG = EventDownloadingActivity.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

    /**
     * The kind from which DownloadReceiver builds the update, complete and error action names.
     */
    private static final String DOWNLOAD_TYPE = "event";
    /**
     * Must match the extra name under which the download broadcasts carry the event oid.
     */
    private static final String EXTRA_BROADCAST_EVENT_OID = "EventDownloadService.Extra.EventOid";

    private static final String EXTRA_EVENT_OID = "eventOid";
    private static final String EXTRA_EVENT_NAME = "eventName";
    private static final String EXTRA_DOWNLOAD_URL = "downloadUrl";
    private static final String EXTRA_EVENT_JSON = "eventJSON";
    private static final String EXTRA_EVENT = "lightWeightEvent";
    private static final String EXTRA_METRIC_CONTEXT = "metricContext";

    private String eventOid;
    private EventDownloadTask downloadTask;
    /**
     * Set once the download has ended either way; later news of it is ignored.
     */
    private boolean downloadEnded;

    private ProgressBar progressBar;
    private TextView percentView;
    private TextView messageView;
    private Button cancelButton;

    private final BroadcastReceiver downloadReceiver = new DownloadReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Downloads of other events share these actions, so only this event's broadcasts are
            // taken. TextUtils.equals also accepts a null oid.
            if (!TextUtils.equals(eventOid, intent.getStringExtra(EXTRA_BROADCAST_EVENT_OID))) {
                return;
            }
            String action = intent.getAction();
            // Progress can come with any of the three actions; it is shown before the end is
            // handled.
            if (intent.hasExtra("progress")) {
                showProgress(intent.getIntExtra("progress", 0));
            }
            // Both ends go through onDownloadEnded, which acts only once, because the callbacks
            // below can report the same end.
            if (DownloadReceiver.getCompleteAction(DOWNLOAD_TYPE).equals(action)) {
                onDownloadEnded(true);
            } else if (DownloadReceiver.getErrorAction(DOWNLOAD_TYPE).equals(action)) {
                onDownloadEnded(false);
            }
        }
    };

    /**
     * @param context          the context starting the download
     * @param eventOid         the event to download
     * @param eventName        the event's name, shown while it downloads
     * @param downloadUrl      the URL of the event's JSON (its directory info URL, which may carry
     *                         the event's secret as "event_secret")
     * @param eventJSONText    the event's JSON text when already known, or null
     * @param event            the event as the directory lists it
     * @param metricContext    the list the download was started from, for analytics
     * @return an intent that downloads and then opens the event
     */
    public static Intent buildEventDownloadingIntent(Context context, String eventOid, String eventName, String downloadUrl,
                                                     String eventJSONText, LightWeightEvent event,
                                                     TrackedParameterContext metricContext) {
        Intent intent = new Intent(context, EventDownloadingActivity.class);
        intent.putExtra(EXTRA_EVENT_OID, eventOid);
        intent.putExtra(EXTRA_EVENT_NAME, eventName);
        intent.putExtra(EXTRA_DOWNLOAD_URL, downloadUrl);
        intent.putExtra(EXTRA_EVENT_JSON, eventJSONText);
        intent.putExtra(EXTRA_EVENT, event);
        intent.putExtra(EXTRA_METRIC_CONTEXT, metricContext);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_downloading);

        Intent intent = getIntent();
        eventOid = intent.getStringExtra(EXTRA_EVENT_OID);
        String eventName = intent.getStringExtra(EXTRA_EVENT_NAME);
        setTitle(eventName);
        ((TextView) findViewById(R.id.event_downloading_name)).setText(eventName);
        progressBar = (ProgressBar) findViewById(R.id.event_downloading_progress);
        percentView = (TextView) findViewById(R.id.event_downloading_percent);
        messageView = (TextView) findViewById(R.id.event_downloading_message);
        cancelButton = (Button) findViewById(R.id.event_downloading_cancel);
        cancelButton.setText(com.pelnenix.bearing.R.string.universal_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelDownload();
            }
        });
        // Starts at 0% so the percent text is not empty before the first update.
        showProgress(0);

        IntentFilter filter = new IntentFilter(DownloadReceiver.getUpdateAction(DOWNLOAD_TYPE));
        filter.addAction(DownloadReceiver.getCompleteAction(DOWNLOAD_TYPE));
        filter.addAction(DownloadReceiver.getErrorAction(DOWNLOAD_TYPE));
        // Registered before the download starts, so no early broadcast is missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, filter);

        // A screen made again (e.g. rotated) follows the download already running.
        if (savedInstanceState == null) {
            startDownload(intent);
        } else {
            // The same task keeps running. If none was retained, this is null and cancelDownload
            // only closes the screen.
            downloadTask = (EventDownloadTask) getLastCustomNonConfigurationInstance();
        }
    }

    /**
     * Hands the running download to the screen made again after a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return downloadTask;
    }

    @Override
    protected void onDestroy() {
        // Unregistered only on destroy, so a stopped screen still follows the download.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back cancels the download, the same as the button.
        cancelDownload();
    }

    private void startDownload(Intent intent) {
        JSONObject eventJSON = null;
        String eventJSONText = intent.getStringExtra(EXTRA_EVENT_JSON);
        // A missing or unreadable JSON text is passed on as null.
        if (!TextUtils.isEmpty(eventJSONText)) {
            try {
                eventJSON = new JSONObject(eventJSONText);
            } catch (JSONException e) {
                CCLogger.warn(TAG, "startDownload", "unreadable event JSON for " + eventOid);
            }
        }
        EventDownloadRequest request = new EventDownloadRequest(eventOid, intent.getStringExtra(EXTRA_DOWNLOAD_URL), eventJSON, true);
        downloadTask = new EventDownloadTask(request, this);
        // A plain thread that is not tied to this screen. It outlives a rotation and is handed
        // over through onRetainCustomNonConfigurationInstance.
        new Thread(downloadTask, "EventDownload-" + eventOid).start();
        if (DEBUG) {
            CCLogger.log(TAG, "startDownload", "downloading event " + eventOid);
        }
    }

    /**
     * Stops a running download (its files are discarded, off the main thread) and closes; after
     * a failed download it only closes.
     */
    private void cancelDownload() {
        // Copied to a final local for the cancel thread.
        final EventDownloadTask task = downloadTask;
        if (!downloadEnded && task != null) {
            // Set before cancelling, so a completion or error that arrives afterwards is ignored.
            downloadEnded = true;
            // Cancelling discards the downloaded files, so it runs off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    task.cancel();
                }
            }, "EventDownloadCancel-" + eventOid).start();
        }
        // Closes at once, without waiting for the cancel to finish.
        finish();
    }

    private void showProgress(int percent) {
        progressBar.setProgress(percent);
        // For example, 42 shows "42%"; %% prints a literal percent sign.
        percentView.setText(String.format(Locale.getDefault(), "%d%%", percent));
    }

    /**
     * On success the event is opened; on failure the message is shown and the button closes.
     */
    private void onDownloadEnded(boolean success) {
        // A screen made again after a rotation leaves the news to its successor.
        if (downloadEnded || isFinishing() || isDestroyed()) {
            return;
        }
        downloadEnded = true;
        if (success) {
            // Shows 100% even when the last update reported less.
            showProgress(100);
            Intent intent = getIntent();
            LightWeightEvent event = intent.getParcelableExtra(EXTRA_EVENT);
            // Logged before the event is opened, with the list the download started from.
            AnalyticsEngine.logEventDirectoryMetrics((TrackedParameterContext) intent.getSerializableExtra(EXTRA_METRIC_CONTEXT),
                    TrackedActionType.EVENT_DIRECTORY_ACTION, event, TrackedParameterValue.EVENT_ACTION_OPEN);
            startActivity(EventOpeningActivity.buildEventOpeningIntent(this, eventOid, intent.getStringExtra(EXTRA_EVENT_NAME)));
            finish();
        } else {
            progressBar.setVisibility(View.GONE);
            percentView.setVisibility(View.GONE);
            messageView.setText(com.pelnenix.bearing.R.string.directory_event_file_download_fail_message);
            messageView.setVisibility(View.VISIBLE);
            // downloadEnded is already set, so the button, now reading OK, only closes the screen.
            cancelButton.setText(android.R.string.ok);
        }
    }

    // region EventDownloadCallback

    /**
     * Called on the download's thread, also while the app is in the background (when no
     * broadcast is sent).
     */
    @Override
    public void onDownloadCompleted(int taskType, int status, String eventOid, Exception exception, boolean userInitiated) {
        // onDownloadEnded touches views, so it runs on the main thread. If a broadcast already
        // ended the download, it does nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onDownloadEnded(true);
            }
        });
    }

    @Override
    public void onDownloadFailed(int taskType, int status, String eventOid, Exception exception, boolean userInitiated) {
        // Logged on the download's thread; the screen is updated on the main thread below.
        CCLogger.warn(TAG, "onDownloadFailed", String.format("download of event %s failed: %s", eventOid, exception));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onDownloadEnded(false);
            }
        });
    }

    // endregion
}
