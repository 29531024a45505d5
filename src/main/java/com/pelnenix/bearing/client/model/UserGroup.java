package com.pelnenix.bearing.client.model;

import android.content.ContentValues;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The groups the signed-in user belongs to in the selected event, kept in the event database's
 * user_groups table (one row per group oid). Group restrictions are checked against it.
 */
public class UserGroup {

    private static final String TAG = UserGroup.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_USER_SYNC;

    private static final String TABLE = "user_groups";
    private static final String OID = "oid";

    /**
     * Makes the user_groups table of the selected event hold exactly the given group oids (none
     * for null).
     *
     * @return true when the stored groups changed
     */
    public static boolean updateUserGroupOids(List<String> groupOids) {
        // A set drops repeated oids and ignores order, so the same groups in another order or with
        // repeats count as no change.
        final Set<String> newOids = new HashSet<String>();
        if (groupOids != null) {
            newOids.addAll(groupOids);
        }

        final DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
        if (!queryHelper.isTableExists(TABLE, DBContextType.EVENT)) {
            // No selected event, or its database keeps no groups.
            return false;
        }
        // The stored oids are read first so that an unchanged group list does not rewrite the
        // table.
        Set<String> storedOids = new HashSet<String>();
        for (ContentValues row : queryHelper.resultsForQuery("SELECT " + OID + " FROM " + TABLE, DBContextType.EVENT)) {
            storedOids.add(row.getAsString(OID));
        }
        // Set equality: {a, b} equals {b, a}.
        if (storedOids.equals(newOids)) {
            return false;
        }

        // The table is rewritten, not patched: all rows are deleted, then one row is inserted per
        // new oid. A DatabaseException makes the callback return false.
        boolean changed = queryHelper.executeInTransaction(DBContextType.EVENT, new DBTransaction() {
            @Override
            public boolean runWithDb(SQLiteDatabaseHolder db) {
                try {
                    // Clearing first means an oid that was dropped from the list does not stay
                    // behind.
                    queryHelper.deleteAll(DBContextType.EVENT, TABLE);
                    for (String oid : newOids) {
                        ContentValues row = new ContentValues();
                        row.put(OID, oid);
                        queryHelper.insertOrThrow(DBContextType.EVENT, TABLE, null, row);
                    }
                    return true;
                } catch (DatabaseException e) {
                    CCLogger.error(TAG, "updateUserGroupOids", String.format("Error storing user groups %s. Error message = %s",
                            newOids, e.getLocalizedMessage()), e);
                    return false;
                }
            }
        });
        if (DEBUG) {
            CCLogger.log(TAG, "updateUserGroupOids", String.format("groups %s -> %s, changed = %s", storedOids, newOids, changed));
        }
        // False also when the table is missing or the groups are unchanged.
        return changed;
    }
}
