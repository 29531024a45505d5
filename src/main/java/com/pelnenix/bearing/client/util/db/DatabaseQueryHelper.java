/*
 * Runs SQL reads, writes and schema changes against the database that StorageManager returns for a
 * context type, with overloads that default to the EVENT context. Each database method looks up
 * the writable holder and does nothing when it is null, which gives a null cursor, an id of -1 or
 * a row count of 0. Otherwise it calls through SQLiteInstrumentation when the holder is also a
 * platform SQLiteDatabase, and calls the holder's own method when it is not. SQL exceptions are
 * rethrown as DatabaseException, which must be unchecked because cursorForRawQuery throws it
 * without declaring it. Cursors from the cursor and query methods belong to the caller and must be
 * closed, while resultsForQuery copies rows out and closes its own cursor.
 */
package com.pelnenix.bearing.client.util.db;

import static com.pelnenix.util.DebugConstants.DEBUG_DB_ON_MAIN_THREAD;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.CursorIndexOutOfBoundsException;
import net.sqlcipher.SQLException;

@Deprecated
public class DatabaseQueryHelper {

	public final static String TAG = DatabaseQueryHelper.class.getSimpleName();
    /**
     * Gates the verbose argument and result logging in query and createFeedItemTable.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_SQL;

    public List<ContentValues> resultsForQuery(String query) {
        // Defaults to the EVENT context, no bind arguments and no row limit.
        return resultsForQuery(query, DBContextType.EVENT);
    }

    public List<ContentValues> resultsForQuery(String query, DBContextType contextType) {
        return resultsForQuery(query, null, contextType);
    }

	public List<ContentValues> resultsForQuery(String query, String[] searchQuery, DBContextType contextType) {
		// A limit of -1 means every row is read.
		return resultsForQuery(query, searchQuery, contextType, -1);
	}

	public List<ContentValues> resultsForQuery(String query, String[] searchQuery, DBContextType contextType, int limit) {
        if (DEBUG_DB_ON_MAIN_THREAD) {
            CCLogger.logDbOnMainThread(TAG, "resultsForQuery");
        }

        Cursor resultSet = null;
        ArrayList<ContentValues> results = new ArrayList<ContentValues>();

        try {
            // A failure here is a DatabaseException and is handled by the catch below, so the
            // caller gets an empty list rather than an exception.
            resultSet = cursorForRawQuery(query, searchQuery, contextType);

            if (resultSet != null) {
                while (true) {
                    // The limit is checked before moveToNext, so the cursor is not moved past the
                    // last row taken. With a limit of 2, the third pass fails the size check and
                    // breaks without reading a row. Any negative limit reads until the cursor runs
                    // out.
                    if ((limit < 0 || results.size() < limit) && resultSet.moveToNext()) {
                        ContentValues row = new ContentValues();
                        cursorRowToContentValues(resultSet, row);

                        // Rows that came back empty are dropped and don't count toward the limit,
                        // for instance when cursorRowToContentValues returned early on an unusable
                        // cursor.
                        if (row.size() > 0) {
                            results.add(row);
                        }
                    } else {
                        break;
                    }
                };
            }
        } catch (DatabaseException e) {
            // A conversion error on a later row is caught here too, so the rows already collected
            // are still returned as a partial result.
            CCLogger.error(TAG, "resultsForQuery: ", e.getLocalizedMessage(), e);
            ErrorTracker.logSilentException(this.getClass(), e);

        } finally {
            if (resultSet != null) {
                // The cursor is always closed here because only ContentValues copies leave this
                // method.
                resultSet.close();
            }
        }

        return results;
    }

	/**
	 * Builds a query with no HAVING clause from the given pieces, with limit passed as text. The
	 * returned cursor is open and owned by the caller.
	 */
	public Cursor cursorForQuery(String table, String[] columns, String selection, String[] args, String groupBy, String orderBy, String limit, DBContextType contextType) throws DatabaseException {
        if (DEBUG_DB_ON_MAIN_THREAD) {
            CCLogger.logDbOnMainThread(TAG, "cursorForQuery");
        }
		SQLiteDatabaseHolder database = StorageManager.getInstance().getWritableDatabaseForDBContext(contextType);
		Cursor cursor = null;

        try {
            if (database != null) {
				// The cast through Object lets the instanceof test compile against the holder
				// type; a holder that is not a platform SQLiteDatabase is queried directly.
				if((Object) database instanceof SQLiteDatabase) {
					cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) database, table, columns, selection, args, groupBy, null, orderBy, limit);
				} else {
					cursor = database.query(table, columns, selection, args, groupBy, null, orderBy, limit);
				}
			}
        }
		catch(SQLException | SQLiteException e) {
            // Both SQLCipher and platform SQLite errors become one DatabaseException, so callers
            // handle a single exception type.
            throw new DatabaseException(e.getLocalizedMessage(),e);
        }
		return cursor;
	}

    /* Always close the returned Cursor */
	public Cursor cursorForRawQuery(String query, String[] searchQuery, DBContextType contextType) {
        if (DEBUG_DB_ON_MAIN_THREAD) {
            CCLogger.logDbOnMainThread(TAG, "cursorForRawQuery");
        }
		SQLiteDatabaseHolder database = StorageManager.getInstance().getWritableDatabaseForDBContext(contextType);
		Cursor cursor = null;
        try {
			if (database != null) {
				if((Object) database instanceof SQLiteDatabase) {
					cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) database, query, searchQuery);
				} else {
					cursor = database.rawQuery(query, searchQuery);
				}
			}
        }
        catch(SQLException | SQLiteException e) {
            throw new DatabaseException(e.getLocalizedMessage(),e);
        }
		return cursor;
	}

    public Cursor cursorForRawQuery(String query) {
        return cursorForRawQuery(query, null, DBContextType.EVENT);
    }

    public Cursor cursorForRawQuery(String query, DBContextType contextType) {
        return cursorForRawQuery(query, null, contextType);
    }

    public Cursor cursorForRawQuery(String query, String[] searchQuery) {
        return cursorForRawQuery(query, searchQuery, DBContextType.EVENT);
    }

	public QueryJSONArray jsonResultsForQuery(String query) {
        return jsonResultsForQuery(query, DBContextType.EVENT);
    }

    public QueryJSONArray jsonResultsForQuery(String query, DBContextType contextType) {
        // Only builds the QueryJSONArray from the query and context; no cursor is opened in this
        // method.
        return new QueryJSONArray(query, contextType);
	}

	public boolean executeInTransaction(DBContextType contextType, DBTransaction databaseTransaction) {
		// The holder is passed on without a null check, so the transaction's run gets null when no
		// database is available for the context. Its boolean result is returned unchanged.
		SQLiteDatabaseHolder database = StorageManager.getInstance().getWritableDatabaseForDBContext(contextType);
		return databaseTransaction.run(database);
	}

	public Cursor query(DBContextType type, boolean distinct, String table, String[] columns,
	                    String selection, String[] selectionArgs, String groupBy,
	                    String having, String orderBy, String limit) throws DatabaseException {
        // With DEBUG off, String.format never runs and the Arrays.toString calls never build their
        // strings.
        if (DEBUG) {
            CCLogger.log(TAG, "query", String.format("contextType = %s, distinct = %s, table = %s, " +
                            "columns = %s, selection = %s, selectionArgs = %s, groupBy = %s, having = %s, orderBy = %s, limit = %s",
                    type, distinct, table, Arrays.toString(columns), selection, Arrays.toString(selectionArgs),
                    groupBy, having, orderBy, limit));
        }
		SQLiteDatabaseHolder database = StorageManager.getInstance().getWritableDatabaseForDBContext(type);
		Cursor cursor = null;
        try {
            if (database != null) {
				if((Object) database instanceof SQLiteDatabase) {
					cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) database, distinct, table, columns, selection,
							selectionArgs, groupBy, having, orderBy, limit);
				} else {
					cursor = database.query(distinct, table, columns, selection,
							selectionArgs, groupBy, having, orderBy, limit);
				}
            }
        }
        catch(SQLException | android.database.SQLException e) {
            throw new DatabaseException(e.getLocalizedMessage(),e);
        }
        if (DEBUG) {
            // The count is logged as the text "NULL" when no database was found and no cursor was
            // made.
            Object count = cursor != null ? cursor.getCount() : "NULL";
            CCLogger.log(TAG, "query", String.format("contextType = %s, table = %s, cursor = %s, cursor count = %s, distinct = %s, " +
                            "columns = %s, selection = %s, selectionArgs = %s, groupBy = %s, having = %s, orderBy = %s, limit = %s",
                    type, table, cursor, count, distinct, Arrays.toString(columns), selection, Arrays.toString(selectionArgs),
                    groupBy, having, orderBy, limit));
        }
		return cursor;
	}

	/**
	 * Matches the DBContextType overload except that the holder is looked up by DBContext, and it
	 * also reports database use on the main thread.
	 */
	public Cursor query(DBContext context, boolean distinct, String table, String[] columns,
	                    String selection, String[] selectionArgs, String groupBy,
	                    String having, String orderBy, String limit) throws DatabaseException {
		if (DEBUG) {
			CCLogger.log(TAG, "query", String.format("contextType = %s, distinct = %s, table = %s, " +
							"columns = %s, selection = %s, selectionArgs = %s, groupBy = %s, having = %s, orderBy = %s, limit = %s",
					context, distinct, table, Arrays.toString(columns), selection, Arrays.toString(selectionArgs),
					groupBy, having, orderBy, limit));
		}
		if (DEBUG_DB_ON_MAIN_THREAD) {
			CCLogger.logDbOnMainThread(TAG, "query");
		}
		SQLiteDatabaseHolder database = StorageManager.getInstance().getWritableDatabaseForDBContext(context);
		Cursor cursor = null;
		try {
			if (database != null) {
				if((Object) database instanceof SQLiteDatabase) {
					cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) database, distinct, table, columns, selection,
							selectionArgs, groupBy, having, orderBy, limit);
				} else {
					cursor = database.query(distinct, table, columns, selection,
							selectionArgs, groupBy, having, orderBy, limit);
				}
			}
		}
		catch(SQLException | android.database.SQLException e) {
			throw new DatabaseException(e.getLocalizedMessage(),e);
		}
		if (DEBUG) {
			Object count = cursor != null ? cursor.getCount() : "NULL";
			CCLogger.log(TAG, "query", String.format("contextType = %s, table = %s, cursor = %s, cursor count = %s, distinct = %s, " +
							"columns = %s, selection = %s, selectionArgs = %s, groupBy = %s, having = %s, orderBy = %s, limit = %s",
					context, table, cursor, count, distinct, Arrays.toString(columns), selection, Arrays.toString(selectionArgs),
					groupBy, having, orderBy, limit));
		}
		return cursor;
	}

	public Cursor query(DBContextType type, String table, String[] columns,
	                              String selection, String[] selectionArgs, String groupBy,
	                              String having, String orderBy) throws DatabaseException {
        // Passes distinct as false and limit as null, which means no LIMIT clause.
        return query(type, false, table, columns, selection, selectionArgs, groupBy, having,
                orderBy, null);
	}

    /**
     * conflictAlgorythm is handed straight to insertWithOnConflict. The result is the new row id,
     * or -1 when there is no database.
     */
    public long insertWithOnConflict(DBContextType contextType, String table, String nullColumnHack,
                                     ContentValues values, int conflictAlgorythm) throws DatabaseException {
		SQLiteDatabaseHolder database = StorageManager.getInstance().getWritableDatabaseForDBContext(contextType);
        long id = -1;
        try {
			if(database != null) {
				if((Object) database instanceof SQLiteDatabase) {
					id = SQLiteInstrumentation.insertWithOnConflict((SQLiteDatabase) (Object) database, table, nullColumnHack, values, conflictAlgorythm);
				}
				else {
					id = database.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorythm);
				}
			}
        }
        catch(SQLException | SQLiteException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        }

        return id;
	}

	public long insertOrThrow(DBContextType contextType, String table, String nullColumnHack, ContentValues values) throws DatabaseException {
        if (DEBUG_DB_ON_MAIN_THREAD) {
            CCLogger.logDbOnMainThread(TAG, "insertOrThrow");
        }

        SQLiteDatabaseHolder database = StorageManager.getInstance().getWritableDatabaseForDBContext(contextType);
        // Stays -1 when the database is null, the same value the platform uses for a failed
        // insert.
        long id = -1;
        try {
            if (database != null) {
				if((Object) database instanceof SQLiteDatabase) {
					id = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) database, table, nullColumnHack, values);
				}
				else {
					id = database.insertOrThrow(table, nullColumnHack, values);
				}
			}
        } catch (SQLException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        }

        return id;
    }

	/**
	 * Helper for building a simple IN where clause.
	 */

	private String buildWhereClause(String parameter, int clauseCount) {
		// With no values, no IN clause is built.
		if(clauseCount == 0) {
			return "";
		}
		StringBuilder list = new StringBuilder(parameter).append(" IN (");
		for(int i = 0; i <clauseCount; i++) {
			list.append("?,");
		}
		// Every placeholder adds two characters, so the length minus one drops only the trailing
		// comma. For example, with parameter "id" and a count of 3 the result is "id IN (?,?,?)".
		return list.toString().substring(0,list.toString().length()-1) + ")";
	}

	public int delete(DBContextType contextType, String tableName, String parameter, List<String> clauseParts) throws DatabaseException {
		// An empty list would give an empty where clause, and that could delete every row, so the
		// call is logged and skipped with 0 rows.
		if(clauseParts.isEmpty()) {
			CCLogger.warn(TAG, "delete: ","called to delete without where filter. ignoring.");
			return 0;
		}
		// Each list entry becomes the bind value for one placeholder, in list order.
		return delete(contextType, tableName, buildWhereClause(parameter, clauseParts.size()),
				clauseParts.toArray(new String[clauseParts.size()]));
	}

	/**
	 * Deletes all records in the referenced table.
	 */
	public int deleteAll(DBContextType contextType, String tableName) {
		// The (String[]) cast picks the array overload over the List one. A null where clause
		// deletes every row in the table.
		return delete(contextType, tableName, null, (String[]) null);
	}

	/**
	 * Returns the number of rows deleted, or 0 when there is no database for the context.
	 */
	public int delete(DBContextType contextType, String table, String whereClause, String[] whereArgs) throws DatabaseException {
        if (DEBUG_DB_ON_MAIN_THREAD) {
            CCLogger.logDbOnMainThread(TAG, "query");
        }

		SQLiteDatabaseHolder database = StorageManager.getInstance().getWritableDatabaseForDBContext(contextType);
		int rows = 0;
        try {
            if (database != null) {
				if((Object) database instanceof SQLiteDatabase) {
					rows = SQLiteInstrumentation.delete((SQLiteDatabase) (Object) database, table,whereClause,whereArgs);
				}
				else {
					rows = database.delete(table, whereClause, whereArgs);
				}
			}
        }
        catch(SQLException | SQLiteException e) {
            throw new DatabaseException(e.getLocalizedMessage(),e);
        }

		return rows;
	}

	/**
	 * values holds the column values to write, and the result is the number of rows matched by the
	 * where clause.
	 */
	public int update(DBContextType contextType, String table, ContentValues values, String whereClause, String[] whereArgs) throws DatabaseException {
        if (DEBUG_DB_ON_MAIN_THREAD) {
            CCLogger.logDbOnMainThread(TAG, "update");
        }

		SQLiteDatabaseHolder database = StorageManager.getInstance().getWritableDatabaseForDBContext(contextType);
		int rows = 0;
		try {
            if (database != null) {
				if((Object) database instanceof SQLiteDatabase) {
					rows = SQLiteInstrumentation.update((SQLiteDatabase) (Object) database, table, values, whereClause, whereArgs);
				}
				else {
					rows = database.update(table, values, whereClause, whereArgs);
				}
			}
        }
        catch(SQLException | SQLiteException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        }
		return rows;
	}

    public void execSQL(String statement) {
        // Runs in the EVENT context. Any exception from the statement reaches the caller as an
        // unchecked DatabaseException.
        execSQL(DBContextType.EVENT, statement);
    }

    public void execSQL(DBContextType contextType, String statement) throws SQLException {
        if (DEBUG_DB_ON_MAIN_THREAD) {
            CCLogger.logDbOnMainThread(TAG, "execSQL");
        }

        SQLiteDatabaseHolder database = StorageManager.getInstance().getWritableDatabaseForDBContext(contextType);
        try {
            if (database != null) {
				if((Object) database instanceof SQLiteDatabase) {
					SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) database, statement);
				}
				else {
					database.execSQL(statement);
				}
			}
        }
        catch(SQLException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Copies the cursor's current row into values, which the caller must supply.
     */
    public static void cursorRowToContentValues(Cursor cursor, ContentValues values) throws DatabaseException {
		// On an unusable cursor the method logs and returns with values unchanged, and it throws
		// nothing.
		if (cursor == null || cursor.isClosed() || cursor.getCount() == 0) {
			CCLogger.error(TAG, "cursorRowToContentValues: cursor null or invalid. cursor=" + cursor);
			return;
		}

        try {
			// A SQLCipher cursor is copied with SQLCipher's own DatabaseUtils; any other cursor
			// uses the platform DatabaseUtils.
			if (cursor instanceof net.sqlcipher.Cursor) {
				net.sqlcipher.Cursor sqlcipherCursor = (net.sqlcipher.Cursor)cursor;
				net.sqlcipher.DatabaseUtils.cursorRowToContentValues(sqlcipherCursor, values);
			}
			else {
				android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
			}
        } catch (SQLException e) {
            throw new DatabaseException(e.getLocalizedMessage(), e);
        } catch (CursorIndexOutOfBoundsException | IllegalStateException se) {
			CCLogger.warn(TAG, "cursorRowToContentValues: attempting to load list while cursor is invalid. e=", se.getLocalizedMessage());
			throw new DatabaseException(String.format("%s", se.getLocalizedMessage()), se);
		}
    }

    public void createFeedItemTable(String tableName) {
        // The table name is joined into the SQL text, not bound, because SQLite cannot bind
        // identifiers.
        String DROP_FEED_TABLE = "DROP TABLE IF EXISTS " + tableName;

        // The drop must run first because the CREATE below has no IF NOT EXISTS and would fail on
        // an existing table. Any rows already in the table are lost.
        execSQL(DBContextType.EVENT, DROP_FEED_TABLE);

        String CREATE_FEED_TABLE =
                "CREATE TABLE " + tableName + " (pk INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "`oid` varchar(255) NOT NULL, "
                        + "`verb` varchar(20) NOT NULL, "
                        + "`published` datetime, "
                        + "`actor` text, "
                        + "`object` text, "
                        + "`target` text, "
                        + "`created_at` datetime, "
                        + "`updated_at` datetime, "
                        + "`updated_by` varchar(255), "
                        + "`last_sync` datetime)";

        if (DEBUG) {
            CCLogger.log(TAG, "createFeedItemTable", "creating feed_items table");
        }

        // pk is autoincrement, and only oid and verb are NOT NULL.
        execSQL(DBContextType.EVENT, CREATE_FEED_TABLE);
    }

    public void alterContactsTable() {
        String TABLE_NAME = "contacts";
        String COLUMN_NAME = "is_linkedin_connection";
        String DATA_TYPE = "boolean DEFAULT ('f')";

        // Adds the column with a default of 'f' only when it is missing; existing rows get the
        // default.
        alterTable(TABLE_NAME, COLUMN_NAME, DATA_TYPE);
    }

	public void alterAttendeesTable() {
		String TABLE_NAME = "attendees";
		String COLUMN_NAME = "ident";
		String DATA_TYPE = "varchar(255)";

		// Adds ident only when the attendees table lacks it.
		alterTable(TABLE_NAME, COLUMN_NAME, DATA_TYPE);
	}

	/**
	 * Reads the table's columns, then runs ALTER TABLE only if columnName is not among them, so
	 * calling it more than once adds the column once. It uses the EVENT context through
	 * cursorForRawQuery(String) and execSQL(String).
	 */
	private void alterTable(String tableName, String columnName, String dataType) {
		final String PRAGMA = "PRAGMA table_info(`" + tableName + "`)";

		boolean columnAdded = false;
		Cursor pragma = null;
		try {
			pragma = cursorForRawQuery(PRAGMA);

			// In SQLite's table_info output, index 1 is the column name. A missing table returns
			// no rows, which counts as the column being absent.
			if (pragma != null && pragma.moveToFirst()) {
				do {
					String col = pragma.getString(1);
					if (columnName.equals(col)) {
						columnAdded = true;
						// The first match is enough, so the scan stops there.
						break;
					}
				} while (pragma.moveToNext());
			}
		} finally {
			// The cursor is closed even if reading it throws, before any ALTER runs.
			if (pragma != null) {
				pragma.close();
			}
		}

		if (!columnAdded) {
			CCLogger.warn(TAG, "alterTable", "Adding missing column '" + columnName + "' - the event may be out of date and likely needs to be rebuilt.");

			// dataType is added to the statement text unchanged, so it can carry a DEFAULT clause
			// as alterContactsTable's does.
			String ALTER_TABLE = "ALTER TABLE " + tableName + " ADD COLUMN `" + columnName + "` " + dataType;
			if((Object) this instanceof SQLiteDatabase) {
				SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) this, ALTER_TABLE);
			}
			else {
				execSQL(ALTER_TABLE);
			}
		}
	}

	public boolean isTableExists(String table, DBContextType contextType) {
        String QUERY = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
        // The query goes through the helper held by StorageManager, not this instance. The table
        // name is bound as a value, and String.valueOf turns a null name into the text "null".
        List<ContentValues> resultsForQuery = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(QUERY, new String[]{String.valueOf(table)}, contextType);

		// At least one matching sqlite_master row means the table exists.
		return resultsForQuery != null && resultsForQuery.size() > 0;
	}

	public static String getBoundedLikeStatement() {
		// Pairs with getBoundedLikeValue: '|' is the escape character, so an escaped % or _
		// matches literally.
		return " LIKE ? ESCAPE '|'";
	}

	public static String getBoundedLikeValue(String string) {
		// Wraps the escaped text in % so it matches anywhere in the column. For example, "5%_a"
		// becomes "%5|%|_a%".
		return "%" + escapeForLike(string) + "%";
	}

	private static String escapeForLike(String string) {
		// The pipe is doubled first so that the pipes added for % and _ are not doubled again. In
		// the other order, "%" would become "|%" and then "||%".
		return string
				.replace("|", "||")
				.replace("%", "|%")
				.replace("_", "|_");
	}

    /**
     * Takes the short SQLite flags and the full word. A one-character value is true only for "1",
     * "t" or "T", so "0", "f" and "x" are false. Longer values use Boolean.parseBoolean, which is
     * true only for "true" in any case, so "yes" is false. An empty string gives false, and a null
     * argument throws NullPointerException at length().
     */
    public static boolean convertStringToBoolean(String stringBool){
        boolean toReturn = false;
        if(stringBool.length()==1) {
            if(stringBool.equalsIgnoreCase("1") ||
                    stringBool.equalsIgnoreCase("t")) toReturn = true;
            else toReturn =  false;
        } else {
            if(Boolean.parseBoolean(stringBool)) toReturn = true;
        }
        return toReturn;
    }

}
