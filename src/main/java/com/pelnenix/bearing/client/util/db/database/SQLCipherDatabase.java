/*
 * Wraps a SQLCipher database, which may be null, behind SQLiteDatabaseHolder. Each method checks
 * for a null database and then returns a fixed default: false, 0, null, or true for isReadOnly.
 * Write calls go through SQLiteInstrumentation when the held object is also an Android
 * SQLiteDatabase, and go to the database directly otherwise. Most errors propagate, but rawQuery,
 * the nine-argument query and update catch specific exceptions and return null or 0 instead.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.ThreadSafeToast;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.Arrays;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * SQLCipherDatabase is a class that is a SQLCipherDatabase wrapper
 *
 *
 */
public class SQLCipherDatabase implements SQLiteDatabaseHolder {

    /**
     * Set once by the constructor and may be null; every method below checks it before use.
     */
    private SQLiteDatabase db;

    public SQLCipherDatabase(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public Object get() {
        // Returns the wrapped object untyped; StorageManager.getWritableDb casts it back to the
        // SQLCipher type after an instanceof check.
        return db;
    }

    @Override
    public boolean isOpen() {
        boolean toReturn = false;
        if(db != null) {
            toReturn = db.isOpen();
        }
        return toReturn;
    }

    @Override
    public boolean isReadOnly() {
        // With no database held this reports read-only, while isOpen reports false.
        boolean toReturn = true;
        if(db != null) {
            toReturn = db.isReadOnly();
        }
        return toReturn;
    }

    @Override
    public void close() {
        if(db != null) {
            db.close();
        }

    }

    @Override
    public void execSQL(String sql) {
        if(db != null) {
            // Casting to Object lets the instanceof test compile whatever the relation between the
            // two types; the same test picks the route in the other write methods.
            if(!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                db.execSQL(sql);
            } else {
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, sql);
            }
        }
    }

    @Override
    public void updatePassword(String newPassword) {
        if(db != null) {
            // Passes the new password to changePassword; nothing happens without a database.
            db.changePassword(newPassword);
        }
    }

    @Override
    public void beginTransaction() {
        if(db != null) {
            db.beginTransaction();
        }
    }

    @Override
    public void setTransactionSuccessful() {
        if(db != null) {
            db.setTransactionSuccessful();
        }
    }

    @Override
    public void endTransaction() {
        if(db != null) {
            db.endTransaction();
        }
    }

    @Override
    public boolean yieldIfContendedSafely() {
        boolean toReturn = false;
        if(db != null) {
            toReturn = db.yieldIfContendedSafely();
        }
        return toReturn;
    }

    @Override
    public boolean inTransaction() {
        boolean toReturn = false;
        if(db != null) {
            toReturn = db.inTransaction();
        }
        return toReturn;
    }

    @Override
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        // Without a database this returns 0 and nothing is thrown; with one, failures from the
        // underlying insert propagate.
        long toReturn = 0;
        if(db != null) {
            if(!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                toReturn = db.insertOrThrow(table, nullColumnHack, values);
            } else {
                toReturn = SQLiteInstrumentation.insertOrThrow((android.database.sqlite.SQLiteDatabase) (Object) db, table, nullColumnHack, values);
            }
        }
        return toReturn;
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        int toReturn = 0;
        if(db != null) {
            if(!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                toReturn = db.delete(table, whereClause, whereArgs);
            } else {
                toReturn = SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) db, table, whereClause, whereArgs);
            }
        }
        return toReturn;
    }

    @Override
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        // The test is on this wrapper, which only implements SQLiteDatabaseHolder, so it is false
        // and the call goes to the nine-argument query with distinct set to false.
        if (!((Object) this instanceof android.database.sqlite.SQLiteDatabase)) {
            return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } else {
            return SQLiteInstrumentation.query((android.database.sqlite.SQLiteDatabase) (Object) this, false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }
    }

    @Override
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        if (!((Object) this instanceof android.database.sqlite.SQLiteDatabase)) {
            // Same routing as the overload above, with limit passed as null.
            return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
        } else {
            return SQLiteInstrumentation.query((android.database.sqlite.SQLiteDatabase) (Object) this, false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
        }
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        Cursor toReturn = null;
        if(db != null) {
            try {
                // A SQLiteException is shown to the user as a toast with its message and null is
                // returned, so callers must handle a null cursor; having no database also gives
                // null.
                toReturn = db.rawQuery(sql, selectionArgs);
            } catch(SQLiteException e) {
                new ThreadSafeToast(e.getMessage(), 0).show();
            }
        }
        return toReturn;
    }

    @Override
    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        // Only IllegalArgumentException is caught. It is logged with every argument, with arrays
        // spelled out by Arrays.toString and nulls printed as null, and then null is returned;
        // other exceptions propagate.
        try {
            if (db != null) {
                return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            }
        } catch (IllegalArgumentException e) {
            CCLogger.error(getClass().getSimpleName(), "query",
                    new StringBuilder().append("Illegal argument")
                            .append(" - distinct = ").append(distinct)
                            .append(", table = ").append(table)
                            .append(", columns = ").append(columns != null ? Arrays.toString(columns) : columns)
                            .append(", selection = ").append(selection)
                            .append(", selectionArgs = ").append(selectionArgs != null ? Arrays.toString(selectionArgs) : selectionArgs)
                            .append(", groupBy = ").append(groupBy)
                            .append(", having = ").append(having)
                            .append(", orderBy = ").append(orderBy)
                            .append(", limit = ").append(limit)
                            .toString(), e);
        }
        // Reached when no database is held or the query threw an illegal argument.
        return null;
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        int rowsUpdate = 0;
        if (db != null) {
            try {
                // A SQLiteException is logged with the table name and 0 is returned, the same as
                // when no database is held.
                rowsUpdate = !((Object) db instanceof android.database.sqlite.SQLiteDatabase) ? db.update(table, values, whereClause, whereArgs)
                        : SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) db, table, values, whereClause, whereArgs);
            } catch (SQLiteException e) {
                CCLogger.error(SQLCipherDatabase.class.getSimpleName(), "update", "Error updating database table " + table + ".  Error: ", e);
            }
        }
        return rowsUpdate;
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
        long toReturn = 0;
        if(db != null) {
            if(!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                toReturn = db.insert(table, nullColumnHack, values);
            } else {
                toReturn = SQLiteInstrumentation.insert((android.database.sqlite.SQLiteDatabase) (Object) db, table, nullColumnHack, values);
            }
        }
        return toReturn;
    }

    @Override
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorythm) {
        // The conflict value is passed on unchanged; without a database 0 is returned.
        long toReturn = 0;
        if(db != null) {
            if(!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
                toReturn = db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorythm);
            } else {
                toReturn = SQLiteInstrumentation.insertWithOnConflict((android.database.sqlite.SQLiteDatabase) (Object) db, table, nullColumnHack, values, conflictAlgorythm);
            }
        }
        return toReturn;
    }

    @Override
    public SQLiteQueryBuilderHolder getSQLiteQueryBuilder() {
        // A new builder is made on each call over the same database reference, which may be null.
        return new SQLCipherQueryBuilder(db);
    }

}
