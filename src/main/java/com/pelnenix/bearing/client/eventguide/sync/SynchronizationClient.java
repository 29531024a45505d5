package com.pelnenix.bearing.client.eventguide.sync;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DatabaseSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the sync jobs of the selected event for {@link SynchronizationService}.
 */
public class SynchronizationClient {

    private static final String TAG = SynchronizationClient.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    private static SynchronizationClient instance;

    private final DownsyncManager downsyncManager = new DownsyncManager();

    private SynchronizationClient() {
    }

    /**
     * Synchronized so two threads asking at once get one instance.
     */
    public static synchronized SynchronizationClient getInstance() {
        if (instance == null) {
            instance = new SynchronizationClient();
        }
        return instance;
    }

    /**
     * Returns the runner of the event down-sync.
     */
    public DownsyncManager getDownsyncManager() {
        return downsyncManager;
    }

    /**
     * Runs the event down-sync ({@link DatabaseSync}) on a thread of its own, whose looper takes
     * the answers the sync posts to itself, and tells the lists of the tables it changed.
     */
    public static class DownsyncManager {

        /**
         * Guards running.
         */
        private final Object lock = new Object();

        /**
         * Counted down when the sync under way has ended; null while none runs.
         */
        private CountDownLatch running;

        /**
         * Runs a down-sync of the selected event and returns when it has ended. A sync asked for
         * while one runs waits for that one. Called on the main thread it only starts the sync:
         * the answers of the sync's requests are delivered on the main thread, which must not
         * block.
         */
        public void sync() {
            CountDownLatch done;
            // Checking and starting under the lock means two callers never start two syncs; a
            // later caller gets the latch of the sync under way.
            synchronized (lock) {
                if (running == null) {
                    running = start();
                }
                done = running;
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (DEBUG) CCLogger.log(TAG, "sync", "started; not waiting on the main thread");
                return;
            }
            try {
                done.await();
            } catch (InterruptedException e) {
                CCLogger.warn(TAG, "sync", "interrupted while waiting for the down-sync to end");
                // Sets the interrupt flag again so the caller still sees it.
                Thread.currentThread().interrupt();
            }
        }

        private CountDownLatch start() {
            final CountDownLatch done = new CountDownLatch(1);
            // Each sync gets a thread of its own; finish quits it.
            final HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            final List<String> changedTables = new ArrayList<String>();

            final Handler handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Only MSG_SYNC_DONE ends the sync. MSG_BIG_SYNC is logged and leaves the sync
                    // running.
                    if (msg.what == SyncTaskHelper.MSG_SYNC_DONE) {
                        finish(done, changedTables, thread);
                    } else if (msg.what == SyncTaskHelper.MSG_BIG_SYNC) {
                        CCLogger.warn(TAG, "handleMessage", "the Hub cannot bring this event's database up to date row by row; it offers the whole database at "
                                + msg.getData().getString(SyncTaskHelper.KEY_DATABASE_DOWNLOAD_URL));
                    }
                }
            };
            final ISyncTask.ISyncTaskCallback callback = new ISyncTask.ISyncTaskCallback() {
                @Override
                public void sendMessage(Object message) {
                    // DatabaseSync reports the names of the tables it changed.
                    if (message instanceof List) {
                        for (Object tableName : (List<?>) message) {
                            // String.valueOf keeps a null entry as the text "null" rather than
                            // failing.
                            changedTables.add(String.valueOf(tableName));
                        }
                    }
                }
            };

            AnalyticsEngine.incrementDownSyncCount();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The AtomicBoolean is new and not kept, so nothing here can stop this
                        // sync.
                        new DatabaseSync(callback, new AtomicBoolean()).sync(new Messenger(handler));
                    } catch (InterruptedException | RuntimeException e) {
                        CCLogger.error(TAG, "sync", "the down-sync failed: " + e, e);
                        // A thrown failure ends the sync here so waiters are released. A later
                        // MSG_SYNC_DONE is then ignored by finish.
                        finish(done, changedTables, thread);
                    }
                }
            });
            return done;
        }

        /**
         * Runs on the sync's thread once the sync has ended; a second end is ignored.
         */
        private void finish(CountDownLatch done, List<String> changedTables, HandlerThread thread) {
            // finish only runs on the sync's thread (the posted runnable and handleMessage), so
            // this check cannot race with a second call.
            if (done.getCount() == 0) {
                return;
            }
            // Lists are told before the latch opens, so a caller returning from sync() finds them
            // already notified.
            notifyChangedTables(changedTables);
            synchronized (lock) {
                // Clears running only if it still points at this sync's latch.
                if (running == done) {
                    running = null;
                }
            }
            done.countDown();
            // quitSafely lets messages already due run, then ends the thread.
            thread.quitSafely();
            if (DEBUG) CCLogger.log(TAG, "finish", "down-sync ended; changed tables " + changedTables);
        }

        /**
         * Tells the observers of the changed tables' lists, and of the schedule lists when a
         * table they show changed.
         */
        private void notifyChangedTables(List<String> changedTables) {
            Event event = Event.getSelectedEvent();
            if (event == null || changedTables.isEmpty()) {
                return;
            }
            ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
            List<String> scheduleTables = Arrays.asList(EventContentProvider.activityTracksTypes);
            // A set, so each schedule list is told once however many of its tables changed;
            // insertion order is kept.
            Set<Uri> scheduleLists = new LinkedHashSet<Uri>();
            for (String tableName : changedTables) {
                // Table names use '_' and list names '-': "a_b" becomes "a-b". The schedule check
                // compares the list name.
                String listName = tableName.replace('_', '-');
                EventContentProvider.notifyForUri(EventContentProvider.buildListUri(event, listName).build(), event, resolver);
                if (scheduleTables.contains(listName)) {
                    scheduleLists.add(EventContentProvider.buildListUri(event, "activity-tracks").build());
                    scheduleLists.add(EventContentProvider.buildListUri(event, "my-schedule").build());
                }
            }
            for (Uri uri : scheduleLists) {
                resolver.notifyChange(uri, null);
            }
        }
    }
}
