package com.pelnenix.bearing.client.eventguide.sync;

import com.pelnenix.bearing.client.eventguide.sync.upsync.UpSyncHelper;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpsyncCache;
import com.pelnenix.bearing.client.eventguide.sync.usersync.UserAggregateSync;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Syncs the signed-in user's own data of the selected event with the Hub: first the queued local
 * changes go up (so they carry the Hub's oids), then the user aggregate comes down.
 */
public class UserSync {

    private static final String TAG = UserSync.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    /**
     * Nothing in this class sets the flag; both steps share it.
     */
    private final AtomicBoolean interrupt = new AtomicBoolean();

    /**
     * Runs the up-sync and then the user-aggregate sync, on the calling thread (not the main
     * thread: both wait for the Hub).
     *
     * @throws InterruptedException when a step was interrupted; the later step is then skipped
     */
    public void sync() throws InterruptedException {
        if (DEBUG) CCLogger.log(TAG, "sync", "up-sync");
        // An InterruptedException here propagates and the user-aggregate step does not run.
        new UpSyncHelper(interrupt, UpsyncCache.getInstance()).sync();
        if (DEBUG) CCLogger.log(TAG, "sync", "user aggregate");
        new UserAggregateSync(interrupt).sync();
    }
}
