package com.pelnenix.bearing.client.util.db;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;

/**
 * Work done on one database inside a single transaction. Subclasses put the work in runWithDb;
 * it commits only when runWithDb returns true.
 */
public abstract class DBTransaction {

    private static final String TAG = DBTransaction.class.getSimpleName();

    /**
     * Runs runWithDb inside a transaction on db. With no database nothing runs and the answer is
     * false. An exception from runWithDb rolls the transaction back and is passed on.
     *
     * @return what runWithDb returned
     */
    public boolean run(SQLiteDatabaseHolder db) {
        if (db == null) {
            CCLogger.warn(TAG, "run", "no database to run the transaction on");
            // Callers cannot tell this false from a rollback.
            return false;
        }
        boolean success;
        db.beginTransaction();
        try {
            // If runWithDb throws, the success mark is skipped, so the finally ends the
            // transaction rolled back.
            success = runWithDb(db);
            if (success) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * The work of the transaction.
     *
     * @return true to commit, false to roll back
     */
    public abstract boolean runWithDb(SQLiteDatabaseHolder db);
}
