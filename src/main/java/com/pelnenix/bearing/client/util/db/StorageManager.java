/*
 * Hands out database helpers and writable database handles for one shared app database and for
 * per-event databases, through a process-wide singleton that holds the helpers. Event helpers are
 * cached by event oid in a map and created on demand, while the app helper is a single field built
 * lazily. Each kind is guarded by its own static mutex, and closing either one drops it so the
 * next request builds a fresh helper. Lookups without an explicit context use the static active
 * event oid, so they return null until setEventDatabaseOid has set one.
 */
package com.pelnenix.bearing.client.util.db;

import android.os.Looper;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.DBContext.AppDb;
import com.pelnenix.bearing.client.util.db.DBContext.EventDb;
import com.pelnenix.bearing.client.util.db.database.SQLCipherDatabase;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.syncclient.provider.ProviderDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Storage Manager allows for organizational layer for both AppDatabase and
 * EventDatabase access.
 *
 */
public class StorageManager implements ProviderDelegate {

    public final static String TAG = StorageManager.class.getSimpleName();
    /**
     * Guards eventDatabases; getWritableDb and the DBContext writable lookup hold it for the whole
     * helper lookup and database fetch.
     */
    private final static Object EVENT_DB_MUTEX = new Object();
    /**
     * Guards appDatabaseHelper. With an AppDb context, getWritableDatabaseForDBContext(DBContext)
     * takes it while EVENT_DB_MUTEX is already held, so the lock order there is event, then app.
     */
    private final static Object APP_DB_MUTEX = new Object();
    /**
     * Gates the debug-only log lines in the close methods and in initAssetFileSystem.
     */
    private final static boolean DEBUG = DebugConstants.DEBUG_SQL;
    private static volatile StorageManager instance = null;

    private DatabaseHelper appDatabaseHelper;
    private DatabaseQueryHelper queryHelper;

    /**
     * Keyed by event oid, with at most one helper per event database. Access goes through
     * EVENT_DB_MUTEX, except the debug log's read in closeEventDatabase.
     */
    private final Map<String, DatabaseHelper> eventDatabases = new HashMap<String, DatabaseHelper>();
    /**
     * Oid of the event whose database the no-context lookups use; null means no event is active,
     * and those lookups then yield null.
     */
    protected static String activeEventOid;

    private StorageManager() {
    }

    /**
     * Synchronized on the class, so concurrent first calls still build only one instance.
     */
    public static synchronized StorageManager getInstance() {
        if(instance == null)
            instance = new StorageManager();
        return instance;
    }

    public static Object getMutexObject(DBContextType dbContextType) {
        Object toReturn;
        // Any type other than APP, null included, maps to the event mutex.
        if(dbContextType == DBContextType.APP) {
            toReturn = APP_DB_MUTEX;
        } else {
            toReturn = EVENT_DB_MUTEX;
        }
        return toReturn;
    }

    public static String getEventDBName() {
        return getEventDBName(null);
    }

    public static String getEventDBName(String eventId) {
        // A null argument falls back to the active event oid; for oid e1 the name is e1.sqlite3,
        // and with neither set the result is null.
        eventId = eventId == null ? activeEventOid : eventId;
        return eventId == null ? null : eventId + ".sqlite3";
    }

    public static String getEventDBSourceName(String eventId) {
        // For oid e1 this gives database-e1.db; unlike getEventDBName it does not fall back to the
        // active oid.
        return eventId == null ? null : "database-" + eventId + ".db";
    }

    public static void setEventDatabaseOid(String oid) {
        activeEventOid = oid;
    }

    public static String getEventDatabaseOid() {
        return activeEventOid;
    }

    public DatabaseQueryHelper getDatabaseQueryHelper() {
        // Built on the first call and reused afterwards; no lock is taken.
        if(queryHelper == null) {
            queryHelper = new DatabaseQueryHelper();
        }
        return queryHelper;
    }

    @Override
    public SQLiteDatabase getWritableDb() {
        // Gives the provider layer the raw SQLCipher database, or null when no event is active, no
        // helper could be made, or the holder is not a SQLCipherDatabase.
        uiThreadCheck();
        SQLiteDatabase db = null;
        synchronized(getMutexObject(DBContextType.EVENT)) {
            DatabaseHelper eventDbHelper = getDatabaseOpenHelper(DBContextType.EVENT);
            // The two instanceof tests guard the cast: first the holder type, then the object it
            // wraps.
            if(eventDbHelper != null && eventDbHelper.getWritableDatabase() instanceof SQLCipherDatabase) {
                if(eventDbHelper.getWritableDatabase().get() instanceof SQLiteDatabase)
                    db = (SQLiteDatabase) eventDbHelper.getWritableDatabase().get();
            }
        }
        return db;
    }

    protected SQLiteDatabaseHolder getWritableDatabaseForDBContext(DBContext dbContext) {
        uiThreadCheck();
        SQLiteDatabaseHolder db = null;
        // The event mutex is held for every context, AppDb included, whose helper lookup then also
        // takes APP_DB_MUTEX inside it.
        synchronized(getMutexObject(DBContextType.EVENT)) {
            DatabaseHelper dbHelper = getDatabaseOpenHelper(dbContext);
            if(dbHelper != null) db = dbHelper.getWritableDatabase();
        }
        return db;
    }

    protected SQLiteDatabaseHolder getWritableDatabaseForDBContext(DBContextType dbContextType) {
        // Unlike the DBContext overload, this one does not check the UI thread and holds no lock
        // around getWritableDatabase; only the helper lookup locks. Any type but EVENT, null
        // included, goes to the app database.
        SQLiteDatabaseHolder db = null;
        if(DBContextType.EVENT.equals(dbContextType)) {
            DatabaseHelper dbHelper = getDatabaseOpenHelper(dbContextType);
            if(dbHelper != null) db = dbHelper.getWritableDatabase();
        } else {
            db = getAppDatabaseOpenHelper().getWritableDatabase();
        }
        return db;
    }

    public SQLiteDatabaseHolder getWritableDatabase() {
        uiThreadCheck();
        // The event path resolves through the active event oid, so this returns null when none is
        // set.
        return getWritableDatabaseForDBContext(DBContextType.EVENT);
    }

    protected DatabaseHelper getAppDatabaseOpenHelper() {
        //cannot create multiple SQLiteOpenHelper instances in the same process with the same db name
        synchronized(APP_DB_MUTEX) {
            // Closing the app database nulls this field, so the next call here builds a new
            // helper.
            if(appDatabaseHelper == null) {
                appDatabaseHelper = new AppDatabaseOpenHelper(ApplicationDelegate.getContext());
            }
            return appDatabaseHelper;
        }
    }

    public DatabaseHelper getEventDatabaseOpenHelper(DBContext dbContext) {
        // dbContext must not be null, since getEventOid is called on it directly; a null oid
        // returns null without locking.
        DatabaseHelper toReturn = null;
        String eventId = null;

        if (dbContext.getEventOid() != null) {
            eventId = dbContext.getEventOid();
        }

        if(eventId != null) {
            //only want to instantiate an instance when needed
            //cannot create multiple SQLiteOpenHelper instances in the same process with the same db name
            synchronized(EVENT_DB_MUTEX) {
                // One helper per oid. The first call for oid e1 creates and stores it, and later
                // calls return the stored one until a close removes it.
                if(eventDatabases.get(eventId) == null) {
                    EventDatabaseOpenHelper eventDatabaseHelper = new EventDatabaseOpenHelper(ApplicationDelegate.getContext(), eventId);
                    // A helper with no database name is not stored, so a later call for the same
                    // oid tries again.
                    if(eventDatabaseHelper.getDBName() == null) {
                        //cannot open this database.  Do not want to hold resources on it.
                        CCLogger.warn(TAG, "getEventDatabaseOpenHelper: ", "attempted to open event database without event");
                        return toReturn;
                    }
                    eventDatabases.put(eventId, eventDatabaseHelper);
                }
                toReturn = eventDatabases.get(eventId);
            }
        }
        return toReturn;
    }

    protected DatabaseHelper getDatabaseOpenHelper(DBContextType dbContextType) {

        DatabaseHelper databaseHelper = null;

        if(DBContextType.APP == dbContextType) {
            databaseHelper = getAppDatabaseOpenHelper();
        } else {
            // Builds a fresh EventDb from the active oid on each call and yields null when none is
            // set.
            DBContext dbContext = getCurrentDbContext();
            databaseHelper = dbContext == null ? null : getDatabaseOpenHelper(dbContext);
        }
        return databaseHelper;
    }

    protected DatabaseHelper getDatabaseOpenHelper(DBContext dbContext) {
        DatabaseHelper toReturn;
        // Only AppDb selects the app helper; any other context goes to the event cache keyed by
        // its oid.
        if(dbContext instanceof AppDb) {
            toReturn = getAppDatabaseOpenHelper();
        } else {
            toReturn = getEventDatabaseOpenHelper(dbContext);
        }
        return toReturn;
    }

    public void closeEventDatabase(String eventOId) {
        // A null oid is logged and goes no further.
        if (eventOId == null) {
            CCLogger.warn(TAG, "event oid is null");
        }
        else{
            DBContext dbContext = new EventDb(eventOId);
            closeEventDatabase(dbContext);
        }
    }

    public void closeEventDatabase(DBContext databaseConfiguration) {
        if (DEBUG) {
            CCLogger.log(TAG, "closeEventDatabase", String.format("event oid = %s, _eventDatabaseHelper is open : %s ", getEventDatabaseOid(), eventDatabases.get(databaseConfiguration.getEventOid()) != null));
        }

        // The lookup, the close and the remove happen under one lock.
        synchronized(getMutexObject(DBContextType.EVENT)) {
            // Removing the entry after closing it means the next getEventDatabaseOpenHelper for
            // this oid creates a new helper; an oid with no entry does nothing.
            if(eventDatabases.get(databaseConfiguration.getEventOid()) != null) {
                eventDatabases.get(databaseConfiguration.getEventOid()).close();
                eventDatabases.remove(databaseConfiguration.getEventOid());
            }
        }
    }

    public void closeAppDatabase() {
        if(DEBUG) {
            CCLogger.log(String.format("%s:closeAppDatabase", getClass().getSimpleName()));
        }
        synchronized(getMutexObject(DBContextType.APP)) {
            // Nulling the field lets getAppDatabaseOpenHelper build a new helper on the next
            // request; with nothing open the call does nothing.
            if(appDatabaseHelper != null) {
                appDatabaseHelper.close();
                appDatabaseHelper = null;
            }
        }
    }

    public void forceReloadDatabase(DBContext databaseConfiguration) {
        String eventId = databaseConfiguration.getEventOid();
        // The event helper for the context's oid is closed and dropped first, then the app helper,
        // each under its own lock and never nested; the app helper is dropped even when the oid is
        // null.
        if(eventId != null) {
            synchronized(EVENT_DB_MUTEX) {
                if(eventDatabases.get(eventId) != null) {
                    eventDatabases.get(eventId).close();
                    eventDatabases.remove(eventId);
                }
            }
        }
        forceReloadAppDatabase();
    }

    public void forceReloadAppDatabase() {
        synchronized(APP_DB_MUTEX) {
            if(appDatabaseHelper != null) {
                appDatabaseHelper.close();
                appDatabaseHelper = null;
            }
        }
    }

    //this will prevent images from showing up on the "Album" for this app
    //in gallery apps.
    public static void initAssetFileSystem() {
        // Creates the asset directory if it is missing and puts an empty .nomedia file in it;
        // failures are logged and reported, never thrown to the caller.
        String assetPath = FileManager.getAssetAbsolutePath();
        try {
            File assetPathFile = new File(assetPath);
            if(!assetPathFile.exists()) {
                // A failed mkdirs is only logged; the file creation below still runs, and any
                // exception it raises lands in the catch.
                if (!assetPathFile.mkdirs()) {
                    CCLogger.error("StorageManager failed to make asset file path directory");
                }
            }
            // The name is joined by plain concatenation, so the file lands inside the directory
            // only when the asset path ends with a separator.
            File file = new File(assetPath + ".nomedia");
            // createNewFile returns false when the file already exists, so the log line appears
            // only on first creation.
            if (file.createNewFile() && DEBUG) {
                CCLogger.log("----------created .nomedia file to prevent media indexing----------");
            }
        } catch (Exception e) {
            CCLogger.error(TAG, "initAssetFileSystem",
                    String.format("Error - failed to create .nomedia file. assetPath = %s Error message = %s", assetPath, e.getLocalizedMessage())
                    , e);

            ErrorTracker.logSilentException(StorageManager.class, e);
        }
    }

    private DBContext getCurrentDbContext() {
        return activeEventOid == null ? null : new EventDb(activeEventOid);
    }

    /**@return true if executing a query on the UI thread
     */
    public static boolean uiThreadCheck() {
        // Only logs, with a Throwable to capture the stack; the access goes ahead either way, and
        // callers in this class ignore the return value.
        if (isOnUIThread()) {
            CCLogger.error(TAG, "query: ",
                    String.format("database access from UI thread.  This is known to cause lockups.  In the future this will throw an exception."),
                    new Throwable("Database access from UI thread"));
            return true;
        }
        return false;
    }

    private static boolean isOnUIThread() {

        // Compares the current thread by identity with the main looper's thread.
        return (Looper.getMainLooper().getThread() == Thread.currentThread());
    }
}
