package com.pelnenix.bearing.client.util.db;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;

/**
 * Decides whether the app database must be made again from the bundled schema.
 */
public class DataMigrationManager {

    /**
     * The version of the app database that the bundled schema makes.
     */
    public static final int BUNDLED_APP_DB_VERSION = 1165;
    /**
     * Package-private so that DatabaseManager recreates the very file checked here.
     */
    static final String APP_DB_NAME = "tumbleweed.sqlite3";

    private static DataMigrationManager instance;

    private DataMigrationManager() {
    }

    /**
     * Synchronized so that concurrent first calls make only one instance.
     */
    public static synchronized DataMigrationManager getInstance() {
        if (instance == null) {
            instance = new DataMigrationManager();
        }
        return instance;
    }

    /**
     * @return true when there is no app database file, or the one there is older than the
     * bundled version
     */
    public boolean databaseRecopyNeeded() {
        boolean fileMissing = !ApplicationDelegate.getContext().getDatabasePath(APP_DB_NAME).exists();
        // A stored version equal to or above the bundled one keeps the existing file.
        return fileMissing || PreferencesHelper.getAppDbVersion() < BUNDLED_APP_DB_VERSION;
    }
}
