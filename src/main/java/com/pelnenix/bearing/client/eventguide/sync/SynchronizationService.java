/*
 * Runs one kind of sync per intent on the IntentService worker thread, picking attendees, theme,
 * user or notifications from the "action" extra. Any other or missing action runs the full
 * downsync through the SynchronizationClient singleton's downsync manager. syncAttendees(Context,
 * String) is the static entry that queues an attendees request. Each sync object is created fresh
 * for its intent. An InterruptedException ends that task; it is logged only when DEBUG is on, and
 * the service then moves on to the next queued intent.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.themesync.ThemeSync;
import com.pelnenix.bearing.client.notifications.NotificationSync;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.concurrent.atomic.AtomicBoolean;

public class SynchronizationService extends IntentService {

	private static final String TAG = SynchronizationService.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;
	
	public SynchronizationService() {
		// The name passed to IntentService also names its worker thread.
		super(TAG);
	}
	
	/**
	 * The reason extra is only written to the debug log in onHandleIntent.
	 */
	public static void syncAttendees(Context context, String reason) {
        Intent intent = new Intent(context, SynchronizationService.class);
        intent.putExtra("action", "attendees");
        intent.putExtra("reason", reason);
        context.startService(intent);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String reason = intent.getStringExtra("reason");
		String action = intent.getStringExtra("action");
		
		if(DEBUG) CCLogger.log(TAG, "onHandleIntent", "action "+action+", reason "+reason);
		
		// Comparing on the literal handles a null action, which falls through to syncAll.
		if("attendees".equals(action))
			syncAttendees();
		else if("theme".equals(action))
			syncTheme();
		else if("user".equals(action))
			syncUser();
		else if ("notifications".equals(action)){
			syncNotifications();
		}else 
			syncAll();
	}

	protected void syncAll() {
		if(DEBUG) CCLogger.log(TAG, "syncAll", "starting");
		SynchronizationClient.getInstance().getDownsyncManager().sync();
		if(DEBUG) CCLogger.log(TAG, "syncAll", "finished");
	}
	
	protected void syncNotifications(){
		if(DEBUG) CCLogger.log(TAG, "syncNotifications", "starting");
		// Nothing in this service keeps the new AtomicBoolean, so this service has no way to set
		// it during the run.
		NotificationSync notifSync = new NotificationSync(null, new AtomicBoolean());
		try {
			notifSync.sync();
			if(DEBUG) CCLogger.log(TAG, "syncNotifications", "finished");
		} catch (InterruptedException e) {
			if(DEBUG) CCLogger.warn(TAG, "syncNotifications", "interrupted");
		}
	}
	
	protected void syncUser() {
		if(DEBUG) CCLogger.log(TAG, "syncUser", "starting");
		UserSync userSync = new UserSync();
		try {
			userSync.sync();
			if(DEBUG) CCLogger.log(TAG, "syncUser", "finished");
		} catch (InterruptedException e) {
			if(DEBUG) CCLogger.warn(TAG, "syncUser", "interrupted");
		}
	}
	
	protected void syncAttendees() {
		if(DEBUG) CCLogger.log(TAG, "syncAttendees", "starting");
		AttendeeSync sync = new AttendeeSync();
		try {
			sync.sync();
			if(DEBUG) CCLogger.log(TAG, "syncAttendees", "finished");
		} catch (InterruptedException e) {
			if(DEBUG) CCLogger.warn(TAG, "syncAttendees", "interrupted");
		}
	}

	protected void syncTheme() {
		if(DEBUG) CCLogger.log(TAG, "syncTheme", "starting");
		// Like the other tasks, the sync runs on this worker thread, so intents queued behind it
		// wait until it returns.
		ThemeSync themeSync = new ThemeSync(new AtomicBoolean());
		
		try {
			themeSync.sync();
			if(DEBUG) CCLogger.log(TAG, "syncTheme", "finished");
		} catch (InterruptedException e) {
			if(DEBUG) CCLogger.warn(TAG, "syncTheme", "interrupted");
		}
	}

}
