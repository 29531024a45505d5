package com.pelnenix.bearing.client.eventguide.sync.usersync;

import android.text.TextUtils;

import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CollectionUtility;
import com.pelnenix.util.DebugConstants;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the server objects of a user aggregate that are newer than the stored rows with the same
 * oid: an object is kept when no row has its oid, or the row's updated_at is earlier than the
 * object's (its created_at when it has no updated_at). An object without either date is kept.
 */
public class LastUpdatePredicate implements CollectionUtility.Predicate<SyncObject> {

    private static final String TAG = LastUpdatePredicate.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    /**
     * updated_at of the stored rows by oid; a row without updated_at maps to null.
     */
    private final Map<String, Date> storedUpdatedAt = new HashMap<String, Date>();

    /**
     * Reads the updated_at of the stored rows of the class's table that have one of the oids.
     *
     * @param cls  the model class of the objects to filter
     * @param oids the oids of the server objects
     */
    public LastUpdatePredicate(Class<? extends SyncObject> cls, List<String> oids) {
        // Without oids the map stays empty, and apply keeps every non-null object.
        if (oids == null || oids.isEmpty()) {
            return;
        }
        // One placeholder per oid: 3 oids give "oid IN (?,?,?)". The oids are bound as arguments.
        String placeholders = TextUtils.join(",", Collections.nCopies(oids.size(), "?"));
        List<? extends SyncObject> stored = SyncObject.findByCriteria(cls, "oid IN (" + placeholders + ")",
                oids.toArray(new String[oids.size()]));
        for (SyncObject row : stored) {
            // A null updated_at is stored too, so containsKey still finds the row.
            storedUpdatedAt.put(row.getOid(), row.getUpdatedAt());
        }
        if (DEBUG) {
            CCLogger.log(TAG, "LastUpdatePredicate", String.format("%s: %s of %s oids stored", cls.getSimpleName(), stored.size(), oids.size()));
        }
    }

    /**
     * @return true when the server object is to be saved
     */
    @Override
    public boolean apply(SyncObject item) {
        if (item == null) {
            return false;
        }
        // containsKey is used rather than get, because a stored row without updated_at maps to
        // null.
        if (!storedUpdatedAt.containsKey(item.getOid())) {
            return true;
        }
        Date local = storedUpdatedAt.get(item.getOid());
        Date server = item.getUpdatedAt() != null ? item.getUpdatedAt() : item.getCreatedAt();
        // Equal dates give false, so the stored row wins a tie. Example: stored 10:00 and server
        // 10:00 means the server object is not saved.
        return local == null || server == null || local.before(server);
    }
}
