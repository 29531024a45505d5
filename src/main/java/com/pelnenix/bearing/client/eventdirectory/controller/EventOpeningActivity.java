package com.pelnenix.bearing.client.eventdirectory.controller;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationService;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Opens a downloaded event: makes it the selected event, so its database is the active one,
 * showing the event's name meanwhile, then starts the guide's home and closes.
 */
public class EventOpeningActivity extends AppCompatActivity {

    private static final String TAG = EventOpeningActivity.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

    private static final String EXTRA_EVENT_OID = "eventOid";
    private static final String EXTRA_EVENT_NAME = "eventName";

    /**
     * @return an intent that opens the given downloaded event
     */
    public static Intent buildEventOpeningIntent(Context context, String eventOid, String eventName) {
        Intent intent = new Intent(context, EventOpeningActivity.class);
        intent.putExtra(EXTRA_EVENT_OID, eventOid);
        intent.putExtra(EXTRA_EVENT_NAME, eventName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_opening);
        String eventName = getIntent().getStringExtra(EXTRA_EVENT_NAME);
        setTitle(eventName);
        ((TextView) findViewById(R.id.event_opening_name)).setText(eventName);
        // Only on first creation: after a rotation or restore the selection has already been
        // started, so the event is not selected a second time.
        if (savedInstanceState == null) {
            new SelectEventTask(this, getIntent().getStringExtra(EXTRA_EVENT_OID)).execute();
        }
    }

    /**
     * Called once the selection is made (or refused: the event is not downloaded).
     */
    void onEventSelected(String eventOid, boolean selected) {
        if (selected) {
            if (DEBUG) {
                CCLogger.log(TAG, "onEventSelected", "opened event " + eventOid);
            }
            // The guide is started before this screen finishes, so there is always a screen to
            // show.
            startActivity(new Intent(this, EventGuideController.class));
            // The opened event's data is brought up to date with the Hub's.
            startService(new Intent(this, SynchronizationService.class).putExtra("reason", "event opened"));
        } else {
            CCLogger.warn(TAG, "onEventSelected", String.format("event %s is not downloaded; not opened", eventOid));
        }
        // The screen closes either way, so going back from the guide never returns to it.
        finish();
    }

    /**
     * Selects the event off the main thread: the selection reads the event from the app database
     * and reloads what depends on the selected event.
     */
    private static class SelectEventTask extends AsyncTask<Void, Void, Boolean> {
        private final EventOpeningActivity activity;
        private final String eventOid;

        SelectEventTask(EventOpeningActivity activity, String eventOid) {
            this.activity = activity;
            this.eventOid = eventOid;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Event.setSelectedEvent(eventOid);
            // The result is true only when the selected event is now this one; a null oid always
            // gives false, and the event is then not opened.
            return eventOid != null && eventOid.equals(Event.getSelectedEventOid());
        }

        @Override
        protected void onPostExecute(Boolean selected) {
            // The result is dropped once the activity is finishing, so nothing is started from a
            // closed screen.
            if (!activity.isFinishing()) {
                activity.onEventSelected(eventOid, selected);
            }
        }
    }
}
