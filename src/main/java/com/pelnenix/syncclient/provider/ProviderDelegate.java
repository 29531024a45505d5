package com.pelnenix.syncclient.provider;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Hands the sync client the database it writes to.
 */
public interface ProviderDelegate {

    /**
     * @return the selected event's open database, or null when there is none
     */
    SQLiteDatabase getWritableDb();
}
