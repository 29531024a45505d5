package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Messenger;

/**
 * One sync job (down-sync, up-sync, user aggregate sync). A job tells the Messenger it is given
 * when it is done, through {@link SyncTaskHelper}.
 */
public interface ISyncTask {

    /**
     * Receives what a sync job reports while it runs, e.g. the list of table names a down-sync
     * changed.
     */
    interface ISyncTaskCallback {

        /**
         * Takes one report of the job.
         */
        void sendMessage(Object message);
    }

    /**
     * Runs the job without telling anyone when it is done.
     *
     * @throws InterruptedException when the job was interrupted
     */
    void sync() throws InterruptedException;

    /**
     * Runs the job and sends a done message to replyTo (if not null) when it ends.
     *
     * @throws InterruptedException when the job was interrupted
     */
    void sync(Messenger replyTo) throws InterruptedException;

    /**
     * Asks the running job to stop at its next check.
     */
    void interrupt();
}
