/*
 * Declares the database operations the storage code calls, so callers work through one interface
 * whatever SQLite implementation sits behind it; SQLCipherDatabase implements it, and
 * StorageManager returns these holders from its helpers.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * SQLiteDatabaseHolder is a wrapper class for SQLiteDatabase
 * It is needed because of encrypted sql cipher database that
 * uses different SQLite implementation.
 *
 *
 * @deprecated
 */
@Deprecated
public interface SQLiteDatabaseHolder {
    /**
     * Returns the wrapped database object untyped; callers must check its type before casting, as
     * StorageManager.getWritableDb does.
     */
    public Object get();

    public boolean isOpen();

    public boolean isReadOnly();

    public void close();

    public void execSQL(String sql);

    public void updatePassword(String newPassword);

    public void beginTransaction();

    public void setTransactionSuccessful();

    public void endTransaction();

    public boolean yieldIfContendedSafely();

    public boolean inTransaction();

    long insertOrThrow(String table, String nullColumnHack, ContentValues values);

    int delete(String table, String whereClause, String[] whereArgs);

    Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit);

    /**
     * The same query as the overload above, with no limit.
     */
    Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy);

    Cursor rawQuery(String sql, String[] selectionArgs);

    Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit);

    int update(String table, ContentValues values, String whereClause, String[] whereArgs);

    long insert(String table, String nullColumnHack, ContentValues values);

    /**
     * The conflict value is forwarded as given; SQLCipherDatabase returns 0 when it holds no
     * database.
     */
    long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm);

    public SQLiteQueryBuilderHolder getSQLiteQueryBuilder();
}
