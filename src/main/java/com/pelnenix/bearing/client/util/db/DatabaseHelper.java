package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.util.Base64;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.database.SQLCipherDatabase;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;
import java.security.SecureRandom;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Opens one SQLCipher database file and keeps the open handle. The app database is created when
 * missing; an event database is only opened once its file is in place. A database that has no
 * password yet is given a new random one on first open (kept through setDatabasePassword).
 */
public abstract class DatabaseHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SQL;

    private final Context context;
    private final String dbName;
    /**
     * Read and written only inside the synchronized methods.
     */
    private SQLiteDatabaseHolder database;

    public DatabaseHelper(Context context, String dbName) {
        this.context = context;
        this.dbName = dbName;
    }

    /**
     * @return whether this is the app database or an event database
     */
    public abstract DBContext.DBContextType getDBContextType();

    /**
     * @return the file name of the database, null when it cannot be named
     */
    public abstract String getDBName();

    /**
     * @return the password of the database, null when it has none yet
     */
    protected abstract String getDatabasePassword();

    /**
     * Keeps the password newly given to the database.
     */
    protected abstract void setDatabasePassword(String password);

    /**
     * @return the database file; by default the name given at construction in the app's
     * databases folder
     */
    protected File getDatabaseFile() {
        return context.getDatabasePath(dbName);
    }

    /**
     * Opens the database, or returns the handle already open. When the file cannot be opened (an
     * event database not in place, or an open error) the holder returned has no database: its
     * operations do nothing and answer null, 0 or false. Such a holder is not kept, so a later
     * call tries again.
     */
    public synchronized SQLiteDatabaseHolder getWritableDatabase() {
        // A handle closed elsewhere is not returned; the file is opened again.
        if (database != null && database.isOpen()) {
            return database;
        }
        File file = getDatabaseFile();
        // openOrCreateDatabase below would make an empty file where the event's downloaded one
        // belongs.
        if (getDBContextType() == DBContext.DBContextType.EVENT && !file.exists()) {
            CCLogger.warn(TAG, "getWritableDatabase", "no database file " + file);
            return new SQLCipherDatabase(null);
        }
        try {
            // Read before opening: without a stored password the file is opened with "" and given
            // a new one below.
            String password = getDatabasePassword();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, password == null ? "" : password);
            SQLCipherDatabase holder = new SQLCipherDatabase(db);
            if (password == null) {
                password = newPassword();
                // Set on the file before it is kept, so a throw from updatePassword stores no
                // password.
                holder.updatePassword(password);
                setDatabasePassword(password);
            }
            if (DEBUG) {
                CCLogger.log(TAG, "getWritableDatabase", "opened " + file);
            }
            // Only a successful open is kept.
            database = holder;
        } catch (SQLiteException e) {
            CCLogger.error(TAG, "getWritableDatabase", "failed to open " + file, e);
            // Nothing is cached, so the next call tries again.
            return new SQLCipherDatabase(null);
        }
        return database;
    }

    /**
     * Closes the open handle, if any. The next getWritableDatabase opens the file again.
     */
    public synchronized void close() {
        if (database != null) {
            database.close();
            // Cleared so that the next call reopens instead of returning the closed handle.
            database = null;
        }
    }

    private static String newPassword() {
        // 32 random bytes give 44 Base64 characters; NO_WRAP keeps a line break out of the
        // password.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
