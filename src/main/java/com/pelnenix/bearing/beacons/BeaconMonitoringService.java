package com.pelnenix.bearing.beacons;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Beacon monitoring for an event: it keeps running while that event is the selected one and has
 * the beacon-triggers feature, and stops itself otherwise. The event's beacon triggers name no
 * beacons in this app's data, so nothing is ever triggered.
 */
public class BeaconMonitoringService extends Service {

    private static final String TAG = BeaconMonitoringService.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG;

    static final String EXTRA_REASON = "reason";
    static final String EXTRA_EVENT_OID = "event_oid";

    /**
     * Starts monitoring for the event's beacons; nothing starts without an event.
     *
     * @param reason what asked for the monitoring, for the log
     */
    public static void startService(Context context, String reason, Event event) {
        if (event == null) {
            CCLogger.warn(TAG, "startService", "no event to monitor beacons for (" + reason + ")");
            return;
        }
        Intent intent = new Intent(context, BeaconMonitoringService.class);
        intent.putExtra(EXTRA_REASON, reason);
        intent.putExtra(EXTRA_EVENT_OID, event.getOid());
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no event oid, so the service stops below.
        String eventOid = intent == null ? null : intent.getStringExtra(EXTRA_EVENT_OID);
        Event event = Event.getSelectedEvent();
        // The requested event must still be the selected one and have beacon triggers; a request
        // for an event the user has since left is dropped.
        if (event == null || eventOid == null || !eventOid.equals(event.getOid())
                || !event.featureEnabled(Event.Feature.BEACON_TRIGGERS)) {
            CCLogger.log(TAG, "onStartCommand", "not monitoring beacons for event " + eventOid);
            // stopSelf(startId) stops only if no later start request has arrived, so a newer
            // request for the selected event keeps the service running.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        if (DEBUG) {
            CCLogger.log(TAG, "onStartCommand", "monitoring beacons for event " + eventOid
                    + " (" + intent.getStringExtra(EXTRA_REASON) + ")");
        }
        // If the process is killed, the system restarts the service with this same intent, which
        // passes the checks above again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
