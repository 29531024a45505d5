/*
 * Runs the app's first-launch work on a background IntentService thread and reports it to the
 * splash screen through local broadcasts: a started event, progress percentages, an optional
 * message, then a finished event. When DataMigrationManager asks for it, it first recopies and
 * migrates the bundled app database. While the startup-finished preference is unset, it then
 * unpacks the bundled events, and after that it starts analytics. StartupState maps each phase's
 * 0–100 progress onto one overall 0–100 bar. startupTaskNeeded checks the same two conditions, so
 * a caller can decide whether to launch the service at all.
 */
package com.pelnenix.bearing.client.startup;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DataMigrationManager;
import com.pelnenix.bearing.client.util.db.DatabaseManager;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.unpack.BundledEventUnpacker;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

public class StartupService extends IntentService {


    private static final String TAG = StartupService.class.getSimpleName();
    /**
     * Guards the debug-only log calls in doSecondaryStartup and StartupState.totalForProgress.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_APP_SPLASH;


    /**
     * Current phase; it picks which slice of the overall bar totalForProgress fills.
     */
    private StartupState state = StartupState.INIT;
    /**
     * One instance is shared by every event unpack, so each one publishes progress the same way.
     */
    public PublishUnpackedProgressDelegate mPublishUnpackedProgressDelegate = new PublishUnpackedProgressDelegate();

    public StartupService() {
        super(TAG);
    }


    /**
     * IntentService calls this on its worker thread for one intent at a time, so the steps below
     * run strictly in order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        //Reset the appVersion. This will update the appVersion to the latest.
        AnalyticsEngine.resetReleaseVersion();
        Intent taskIntent = new Intent("com.pelnenix.SPLASH_TASK_STARTED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(taskIntent);

        // The state is still INIT here, so this sends ceil(100 * 0) = 0.
        taskIntent = new Intent("com.pelnenix.SPLASH_TASK_PROGRESS")
                .putExtra("progress", state.totalForProgress(0));
        LocalBroadcastManager.getInstance(this).sendBroadcast(taskIntent);


        boolean appDbReady = initDbAndFileSystem();
        state = StartupState.UNPACK_APP_DB;

        // initDbAndFileSystem clears this flag whenever the database is recopied, so a new bundled
        // database also brings a new event unpack.
        if (!PreferencesHelper.getIsAppStartupTaskFinished()) {

            state = StartupState.UNPACK_EVENTS;
            // The same progress intent is reused, so this message extra is still attached to the
            // closing progress broadcast below.
            taskIntent.putExtra("message", getResources().getString(R.string.directory_unpack_events_message));
            LocalBroadcastManager.getInstance(this).sendBroadcast(taskIntent);
            unpackPackagedEvents();
        }
        // Closes the current phase: UNPACK_EVENTS at 100 gives ceil(100 * 60/85) = ceil(70.6) =
        // 71.
        taskIntent.putExtra("progress", state.totalForProgress(100));
        LocalBroadcastManager.getInstance(this).sendBroadcast(taskIntent);


        // Analytics starts only after the database and the events are in place.
        doSecondaryStartup();

        taskIntent = new Intent("com.pelnenix.SPLASH_TASK_FINISHED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(taskIntent);

        // The flag is set only after FINISHED is sent, and only when the app database was made, so
        // a run that stops earlier or failed repeats the unpack next time.
        if (appDbReady) {
            PreferencesHelper.setIsAppStartupTaskFinished(true);
        }
        stopSelf();
    }

    /**
     * Returns the result of the bundled database inflate, or true when no recopy is needed; the
     * asset file system is set up in both cases.
     */
    protected boolean initDbAndFileSystem() {

        boolean success = true;
        if (DataMigrationManager.getInstance().databaseRecopyNeeded()) {
            // Clearing the flag first makes onHandleIntent unpack events against the new database,
            // and it stays cleared if the run stops part-way.
            PreferencesHelper.setIsAppStartupTaskFinished(false);
            DatabaseManager mgr = new DatabaseManager();
            success = mgr.inflateAndMigrateBundledAppDb(new ILongRunningProcessDelegate() {
                @Override
                public void processDidUpdateToPercentComplete(Object runningObject, int percentComplete) {
                    // The clamped percent is broadcast as is, not passed through StartupState, so
                    // during the copy the bar shows the migration's own 0–100.
                    if (percentComplete < 0) {
                        percentComplete = 0;
                    }
                    if (percentComplete > 100) {
                        percentComplete = 100;
                    }
                    Intent taskIntent = new Intent("com.pelnenix.SPLASH_TASK_PROGRESS")
                            .putExtra("progress", percentComplete);
                    LocalBroadcastManager.getInstance(StartupService.this).sendBroadcast(taskIntent);
                }

                @Override
                public void processDidError(Object runningObject, String failureMessage, Exception exception) {

                }

                // The stored database version is written only from this callback, so only when the
                // inflate reports completion.
                @Override
                public void processDidComplete(Object runningObject, String completeMessage) {
                    //Save the reference of the bundled AppDB version to the SharedPreferences
                    PreferencesHelper.setAppDbVersion(DataMigrationManager.BUNDLED_APP_DB_VERSION);
                }
            });

            // The user record is reloaded from the replaced database, and userUpdated listeners
            // are told to refresh.
            User.getInstance().reload();
            //Send the broadcast to all the receivers that we have updated the user info
            Intent intent = new Intent("com.pelnenix.userUpdated");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);

        }
        StorageManager.initAssetFileSystem();
        return success;
    }

    /**
     * Spreads 40 progress points over the bundled events, with one unpacker step per event.
     */
    protected void unpackPackagedEvents() {

        BundledEventUnpacker unPacker = new BundledEventUnpacker();

        if (!unPacker.isEmpty()) {
            int count = unPacker.getCount();
            float progressForPhase = 40.0F;
            int currentProgress = 0;

            // Example: 3 events give ceil(40 / 3) = 14 per event, so currentProgress runs 14, 28,
            // 42; in UNPACK_EVENTS the base moves from ceil(100 * 20/85) = 24 to ceil(100 *
            // 25.6/85) = 31 after the first event.
            int increment = (int) Math.ceil(progressForPhase / count);

            BundledEventUnpackDelegate delegate = new BundledEventUnpackDelegate(mPublishUnpackedProgressDelegate, increment, state.totalForProgress(currentProgress));

            for (int i = 0; i < count; i++) {
                unPacker.next(delegate);
                currentProgress += increment;
                // The delegate's base moves on after each event, so the next event's progress
                // starts where this one ended.
                delegate.setTotalProgress(state.totalForProgress(currentProgress));
            }
        }
    }

    /**
     * Looks up the application context on each call and skips the broadcast when it is null, so it
     * holds no reference to the service.
     */
    public static class PublishUnpackedProgressDelegate {
        public void publishUnpackProgress(int progressPrecentage) {
            Context context = ApplicationDelegate.getContext();
            if (context != null) {
                Intent intent = new Intent("com.pelnenix.SPLASH_TASK_PROGRESS")
                        .putExtra("progress", progressPrecentage);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    public void doSecondaryStartup() {
        if (DEBUG) {
            CCLogger.log(TAG, "doSecondaryStartup", "starting analytics engine");
        }
        AnalyticsEngine.startAnalytics();
    }

    /**
     * Mirrors the two triggers used in onHandleIntent: a needed database recopy or an unset
     * finished flag.
     */
    public static boolean startupTaskNeeded() {
        return DataMigrationManager.getInstance().databaseRecopyNeeded() ||
                (!PreferencesHelper.getIsAppStartupTaskFinished());
    }


    /**
     * Each phase is given as start and width on an 85-point scale: INIT 0–20, UNPACK_EVENTS 20–60,
     * UNPACK_APP_DB 60–85. Dividing by 85 stores both as fractions of the whole bar.
     */
    private enum StartupState {

        INIT(0, 20),
        UNPACK_EVENTS(20, 40),
        UNPACK_APP_DB(60, 25);

        private float _value;
        private float _maxForState;

        StartupState(float value, float maxForState) {
            _value = value / 85;
            _maxForState = maxForState / 85;
        }

        /**
         * Maps a phase-local progress to the overall percent as ceil(100 * (start + progress/100 *
         * width)); values above 100 are capped, negative ones are not.
         */
        public int totalForProgress(int progress) {
            if (progress > 100) {
                progress = 100;
            }
            float normalizedProgress = (float) progress / 100 * maxForState();
            // For example, UNPACK_EVENTS with progress 0 gives ceil(23.5) = 24, and UNPACK_APP_DB
            // with progress 100 gives 100.
            int toReturn = (int) Math.ceil(100 * (value() + normalizedProgress));
            // For progress in 0–100, only INIT at 0 gives 0.
            if (toReturn == 0 && DEBUG) {
                CCLogger.log(TAG, "totalForProgress", String.format("zero encountered. progress = %s", progress));
            }
            return toReturn;
        }

        public float value() {
            return _value;
        }

        public float maxForState() {
            return _maxForState;
        }
    }
}
