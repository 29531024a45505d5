package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Sends a sync job's messages to the Messenger that started it. Every message carries the class
 * name of the job under {@link #KEY_TASK} in its data.
 */
public class SyncTaskHelper {

    private static final String TAG = SyncTaskHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    /**
     * what of the message a job sends when it has ended (done, failed or interrupted).
     */
    public static final int MSG_SYNC_DONE = 1001;

    /**
     * what of the message a down-sync sends when the Hub wants the whole event database
     * downloaded again; the URL is in the data under {@link #KEY_DATABASE_DOWNLOAD_URL}. The done
     * message follows it.
     */
    public static final int MSG_BIG_SYNC = 1002;

    /**
     * Data key of the class name of the job that sent the message.
     */
    public static final String KEY_TASK = "task";

    /**
     * Data key of the URL of the full event database in a {@link #MSG_BIG_SYNC} message.
     */
    public static final String KEY_DATABASE_DOWNLOAD_URL = "databaseDownloadUrl";

    /**
     * Tells replyTo that the task has ended. Does nothing when replyTo is null.
     */
    public static void sendDoneMessage(ISyncTask task, Messenger replyTo) {
        send(replyTo, MSG_SYNC_DONE, task, null);
    }

    /**
     * Tells replyTo that the Hub wants the whole event database downloaded from
     * databaseDownloadUrl instead of a row sync. Does nothing when replyTo is null.
     */
    public static void sendBigSyncMessage(String databaseDownloadUrl, ISyncTask task, Messenger replyTo) {
        send(replyTo, MSG_BIG_SYNC, task, databaseDownloadUrl);
    }

    /**
     * Both messages go through here, so every one carries the job's class name. A null replyTo
     * means the job was started through sync() without a listener.
     */
    private static void send(Messenger replyTo, int what, ISyncTask task, String databaseDownloadUrl) {
        if (replyTo == null) {
            return;
        }

        // No Handler is given because the Messenger hands the message to its own handler.
        Message msg = Message.obtain(null, what);
        Bundle data = new Bundle();
        // Receivers tell jobs apart by this class name. A null task still sends the message, with
        // a null name.
        data.putString(KEY_TASK, task != null ? task.getClass().getName() : null);
        // Only the big-sync message carries a URL. The done message leaves the key out instead of
        // storing null.
        if (databaseDownloadUrl != null) {
            data.putString(KEY_DATABASE_DOWNLOAD_URL, databaseDownloadUrl);
        }
        msg.setData(data);

        try {
            replyTo.send(msg);
            // Logged only when the send went through. A failed send is logged as a warning below
            // instead.
            if (DEBUG) {
                CCLogger.log(TAG, "send", String.format("what = %s, data = %s", what, data));
            }
        } catch (RemoteException e) {
            // The receiver is gone; nobody is left to tell.
            CCLogger.warn(TAG, "send", String.format("could not send what = %s to %s: %s", what, replyTo, e.getLocalizedMessage()));
        }
    }
}
