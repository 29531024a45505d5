package com.pelnenix.bearing.client.util.db.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Query builder over a SQLCipher database. The SQL text is built by the platform's
 * SQLiteQueryBuilder; it runs on the SQLCipher handle with the selection values bound.
 */
public class SQLCipherQueryBuilder implements SQLiteQueryBuilderHolder {

    private static final String TAG = SQLCipherQueryBuilder.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SQL;

    /**
     * May be null (no database open); every query then answers null.
     */
    private final SQLiteDatabase db;
    /**
     * Used only to build SQL text. It never runs a query, so it works over a SQLCipher handle.
     */
    private final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

    public SQLCipherQueryBuilder(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public void setTables(String tables) {
        builder.setTables(tables);
    }

    @Override
    public void setProjectionMap(Map<String, String> projectionMap) {
        builder.setProjectionMap(projectionMap);
    }

    @Override
    public void appendWhere(CharSequence inWhere) {
        builder.appendWhere(inWhere);
    }

    @Override
    public Cursor query(String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder) {
        return query(projection, selection, selectionArgs, groupBy, having, sortOrder, null);
    }

    /**
     * @return the rows, or null when there is no database
     */
    @Override
    public Cursor query(String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) {
        if (db == null) {
            return null;
        }
        // selectionArgs are not passed to buildQuery; rawQuery binds them. The built WHERE puts
        // the appendWhere text first and the selection after it, so the arguments fill the ? of
        // both parts, in that order.
        String sql = builder.buildQuery(projection, selection, groupBy, having, sortOrder, limit);
        if (DEBUG) {
            // The logged SQL shows ? placeholders, not the bound values.
            CCLogger.log(TAG, "query", sql);
        }
        return db.rawQuery(sql, selectionArgs);
    }
}
