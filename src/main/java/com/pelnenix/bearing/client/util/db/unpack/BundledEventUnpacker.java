package com.pelnenix.bearing.client.util.db.unpack;

import android.content.Context;
import android.content.res.AssetManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRelatedPathHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.startup.BundledEventUnpackDelegate;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unpacks the events that ship inside the app: each asset named "database-<oid>.db" (at the top
 * of the assets) is an event database. Unpacking one copies it to that event's database file and
 * marks the event downloaded in the app database.
 */
public class BundledEventUnpacker {

    private static final String TAG = BundledEventUnpacker.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_APP_SPLASH;
    /**
     * The pattern must match the whole asset name: "database-abc.db" gives the oid "abc". Because
     * .+ is greedy, "database-a.db.db" gives "a.db".
     */
    private static final Pattern BUNDLED_EVENT_ASSET = Pattern.compile("database-(.+)\\.db");
    private static final int BUFFER_SIZE = 8192;

    private final List<String> eventOids = new ArrayList<>();
    /**
     * The index of the next event to take. It moves on even when that event fails, so this
     * unpacker never retries an event.
     */
    private int nextIndex;

    /**
     * Finds the bundled event databases among the app's assets.
     */
    public BundledEventUnpacker() {
        try {
            // list("") names only the top of the assets. If the listing fails, the oids found so
            // far are all there is, and possibly none.
            String[] assets = ApplicationDelegate.getContext().getAssets().list("");
            if (assets != null) {
                for (String asset : assets) {
                    Matcher matcher = BUNDLED_EVENT_ASSET.matcher(asset);
                    if (matcher.matches()) {
                        eventOids.add(matcher.group(1));
                    }
                }
            }
        } catch (IOException e) {
            CCLogger.error(TAG, "BundledEventUnpacker", "cannot list the app's assets", e);
        }
        if (DEBUG) {
            CCLogger.log(TAG, "BundledEventUnpacker", String.format("%s bundled events: %s", eventOids.size(), eventOids));
        }
    }

    public boolean isEmpty() {
        return eventOids.isEmpty();
    }

    /**
     * @return the number of bundled events
     */
    public int getCount() {
        return eventOids.size();
    }

    /**
     * Unpacks the next bundled event, reporting its progress to the delegate. An event already
     * downloaded is left as it is. Does nothing when every event was unpacked.
     */
    public void next(BundledEventUnpackDelegate delegate) {
        if (nextIndex >= eventOids.size()) {
            return;
        }
        // Advanced before any work is done, so each call takes exactly one event, whatever its
        // outcome.
        String eventOid = eventOids.get(nextIndex++);
        // A downloaded event keeps its current file, and the delegate still hears a completion for
        // it.
        if (Event.isDownloaded(eventOid)) {
            delegate.processDidComplete(this, "already downloaded");
            return;
        }
        String assetName = StorageManager.getEventDBSourceName(eventOid);
        File destination = new File(EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid),
                EventRelatedPathHelper.getDatabaseDestinationFilename(eventOid));
        try {
            // The event database is closed before the copy replaces its file and reloaded after
            // it, so no open handle refers to the replaced file.
            StorageManager.getInstance().closeEventDatabase(eventOid);
            copyAsset(ApplicationDelegate.getContext(), assetName, destination, delegate);
            StorageManager.getInstance().forceReloadDatabase(new DBContext.EventDb(eventOid));

            // The event may not have a row in the app database yet. In that case one is made
            // holding only the oid.
            Event event = SyncObject.findFirstByOid(Event.class, eventOid);
            if (event == null) {
                event = new Event();
                event.setOid(eventOid);
            }
            // Marked downloaded only after the copy and reload succeed. After a failure,
            // Event.isDownloaded stays false for this oid.
            event.setIsDownloaded(true);
            event.save();
            delegate.processDidComplete(this, "unpacked " + eventOid);
        } catch (IOException e) {
            delegate.processDidError(this, "failed to unpack " + assetName, e);
        }
    }

    private void copyAsset(Context context, String assetName, File destination, BundledEventUnpackDelegate delegate) throws IOException {
        File folder = destination.getParentFile();
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            throw new IOException("cannot make folder " + folder);
        }
        delegate.processDidUpdateToPercentComplete(this, 0);
        try (InputStream in = context.getAssets().open(assetName, AssetManager.ACCESS_STREAMING);
             OutputStream out = new FileOutputStream(destination)) {
            // available() gives the asset's size where the asset store knows it; otherwise the
            // progress goes from 0 straight to done.
            long size = in.available();
            long copied = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                copied += read;
                if (size > 0) {
                    // Worked example: 4096 bytes copied of 8192 gives 50. The product is a long,
                    // and min caps the result at 100 if available() reported less than the full
                    // size.
                    delegate.processDidUpdateToPercentComplete(this, (int) Math.min(100, copied * 100 / size));
                }
            }
        }
    }
}
