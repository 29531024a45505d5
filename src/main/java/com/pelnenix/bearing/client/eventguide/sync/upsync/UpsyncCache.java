package com.pelnenix.bearing.client.eventguide.sync.upsync;

import android.content.Context;
import android.util.AtomicFile;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The queue of changes waiting to be up-synced, one queue per event (the records live in the
 * event's database and the URLs name the event). The queue of the event whose database is open
 * (StorageManager.getEventDatabaseOid()) is used; without one the queue is empty and nothing can
 * be queued.
 * <p>
 * Each queue is kept as a JSON array in the file upsync/&lt;event oid&gt;.json in the app's files
 * folder, so it outlives the process and a re-download of the event database. Entries are kept in
 * the order of their update date ({@link QueuedShareItem#getUpdateDate()}), entries of the same
 * date in the order they were queued. A queued entry is a copy: changing the object given to
 * {@link #enqueue(QueuedShareItem)} afterwards does not change the queue.
 */
public class UpsyncCache {

    private static final String TAG = UpsyncCache.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    private static final String FOLDER = "upsync";

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static UpsyncCache instance;

    /**
     * The oid whose entries are in queue; null while no event database is open. queue always
     * belongs to this oid.
     */
    private String loadedEventOid;
    private final List<QueuedShareItem> queue = new ArrayList<QueuedShareItem>();

    private UpsyncCache() {
    }

    public static synchronized UpsyncCache getInstance() {
        if (instance == null) {
            instance = new UpsyncCache();
        }
        return instance;
    }

    /**
     * @return the first entry of the queue without removing it, or null when the queue is empty
     */
    public synchronized QueuedShareItem peek() {
        // currentQueue runs first, so an event switched since the last call is seen here.
        List<QueuedShareItem> items = currentQueue();
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Removes the first entry from the queue.
     *
     * @return the removed entry, or null when the queue is empty
     */
    public synchronized QueuedShareItem poll() {
        List<QueuedShareItem> items = currentQueue();
        if (items.isEmpty()) {
            return null;
        }
        QueuedShareItem first = items.remove(0);
        save();
        if (DEBUG) {
            CCLogger.log(TAG, "poll", String.format("%s, %s left", first, items.size()));
        }
        return first;
    }

    /**
     * Adds a copy of the entry to the queue, behind every entry with the same or an earlier
     * update date.
     */
    public synchronized void enqueue(QueuedShareItem item) {
        if (item == null) {
            return;
        }
        List<QueuedShareItem> items = currentQueue();
        // currentQueue has just set this to the open event's oid, so null means no event database
        // is open. The item is lost, not kept for later.
        if (loadedEventOid == null) {
            CCLogger.error(TAG, "enqueue", String.format("no event database open; dropping %s", item));
            return;
        }

        QueuedShareItem copy;
        try {
            // The JSON round trip gives a copy that does not share the caller's object. It also
            // shows the entry can be written by save.
            copy = QueuedShareItem.fromJSON(item.toJSON());
        } catch (JSONException e) {
            CCLogger.error(TAG, "enqueue", String.format("cannot store %s; dropping it. Error message = %s",
                    item, e.getLocalizedMessage()), e);
            return;
        }

        // This walks back only past entries with a later date, so the new entry lands behind those
        // with an equal date. Example: dates 1,2,2,3 plus a new 2 give index 3, between the second
        // 2 and the 3. Every entry needs a non-null update date here.
        int index = items.size();
        while (index > 0 && items.get(index - 1).getUpdateDate().after(copy.getUpdateDate())) {
            index--;
        }
        items.add(index, copy);
        // The file is rewritten after every change so it matches memory when the event switches or
        // the process ends.
        save();
        if (DEBUG) {
            CCLogger.log(TAG, "enqueue", String.format("%s at %s of %s", copy, index, items.size()));
        }
    }

    /**
     * Returns the queue of the event whose database is open, reading it from its file when that
     * event changed since the last call.
     */
    private List<QueuedShareItem> currentQueue() {
        String eventOid = StorageManager.getEventDatabaseOid();
        // The comparison is null-safe, so switching from one event to another, to none, or from
        // none reloads the queue.
        if (eventOid == null ? loadedEventOid != null : !eventOid.equals(loadedEventOid)) {
            // The previous event's entries were written at each change, so clearing them here
            // loses nothing that was saved.
            queue.clear();
            loadedEventOid = eventOid;
            if (eventOid != null) {
                load();
            }
        }
        return queue;
    }

    private AtomicFile fileFor(String eventOid) {
        Context context = ApplicationDelegate.getContext();
        return new AtomicFile(new File(new File(context.getFilesDir(), FOLDER), eventOid + ".json"));
    }

    private void load() {
        AtomicFile file = fileFor(loadedEventOid);
        if (!file.getBaseFile().exists()) {
            return;
        }
        try {
            // AtomicFile.readFully also uses the backup left by an interrupted write.
            JSONArray entries = new JSONArray(new String(file.readFully(), StandardCharsets.UTF_8));
            for (int i = 0; i < entries.length(); i++) {
                // One unreadable entry is dropped, and the rest still load in order.
                try {
                    queue.add(QueuedShareItem.fromJSON(entries.getJSONObject(i)));
                } catch (JSONException e) {
                    CCLogger.error(TAG, "load", String.format("dropping unreadable entry %s of %s. Error message = %s",
                            i, file.getBaseFile(), e.getLocalizedMessage()), e);
                }
            }
        } catch (IOException | JSONException e) {
            // The whole file is unreadable here. The queue starts empty, and the next save
            // replaces the file, dropping its old entries.
            CCLogger.error(TAG, "load", String.format("cannot read %s; the queue starts empty. Error message = %s",
                    file.getBaseFile(), e.getLocalizedMessage()), e);
        }
        if (DEBUG) {
            CCLogger.log(TAG, "load", String.format("event = %s, %s entries", loadedEventOid, queue.size()));
        }
    }

    /**
     * Writes the loaded queue to its event's file (an empty queue removes the file). A failed
     * write is logged; the queue in memory stays as it is.
     */
    private void save() {
        AtomicFile file = fileFor(loadedEventOid);
        // An empty queue leaves no file, so a missing file on load means an empty queue.
        if (queue.isEmpty()) {
            file.delete();
            return;
        }

        FileOutputStream out = null;
        try {
            JSONArray entries = new JSONArray();
            for (QueuedShareItem item : queue) {
                entries.put(item.toJSON());
            }
            File folder = file.getBaseFile().getParentFile();
            // The upsync folder is made on the first write.
            if (folder != null && !folder.exists() && !folder.mkdirs()) {
                throw new IOException("cannot make folder " + folder);
            }
            // AtomicFile writes a new file and swaps it in on finishWrite. failWrite throws that
            // file away, so a failed save keeps the old file whole.
            out = file.startWrite();
            out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException | JSONException e) {
            // out is null when the failure came before startWrite (a JSON or folder error), so
            // there is nothing to discard.
            if (out != null) {
                file.failWrite(out);
            }
            CCLogger.error(TAG, "save", String.format("cannot write %s. Error message = %s",
                    file.getBaseFile(), e.getLocalizedMessage()), e);
        }
    }
}
