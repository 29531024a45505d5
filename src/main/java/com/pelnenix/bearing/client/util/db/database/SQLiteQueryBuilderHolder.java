package com.pelnenix.bearing.client.util.db.database;

import android.database.Cursor;

import java.util.Map;

/**
 * Builds and runs a SELECT on one database, as the platform's SQLiteQueryBuilder does, whatever
 * SQLite implementation holds that database.
 */
public interface SQLiteQueryBuilderHolder {

    /**
     * Sets what goes after FROM: a table, a view or a join.
     */
    void setTables(String tables);

    /**
     * Maps the column names callers ask for to the SQL that produces them.
     */
    void setProjectionMap(Map<String, String> projectionMap);

    /**
     * Adds a fixed part to the WHERE clause, joined to the selection with AND.
     */
    void appendWhere(CharSequence inWhere);

    /**
     * The same as the query with a limit, with no LIMIT clause.
     */
    Cursor query(String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder);

    /**
     * limit is the text that follows LIMIT; null leaves the clause out. selectionArgs fill the ?
     * placeholders in the order they appear in the built SQL.
     */
    Cursor query(String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit);
}
