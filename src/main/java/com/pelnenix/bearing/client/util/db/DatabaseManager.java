package com.pelnenix.bearing.client.util.db;

import android.content.Context;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes the app database (tumbleweed.sqlite3) from the schema bundled in the app's assets.
 * <p>
 * The schema asset is "tumbleweed.sql", plain SQL in UTF-8. A statement ends on the line whose
 * text ends with ';' (a line holding only ';' also ends one); lines starting with "--" and blank
 * lines are skipped; text after the last ';' counts as one more statement. Each statement is run
 * as it is, without the final ';', all in one transaction.
 */
public class DatabaseManager {

    private static final String TAG = DatabaseManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SQL;
    static final String SCHEMA_ASSET = "tumbleweed.sql";

    /**
     * Replaces the app database with a new one made from the bundled schema. The delegate hears
     * the percentage of statements run, then processDidComplete; on a failure it hears
     * processDidError and the app database is left empty.
     *
     * @return true when the new database was made
     */
    public boolean inflateAndMigrateBundledAppDb(ILongRunningProcessDelegate delegate) {
        Context context = ApplicationDelegate.getContext();
        List<String> statements;
        try {
            statements = readStatements(context);
        } catch (IOException e) {
            CCLogger.error(TAG, "inflateAndMigrateBundledAppDb", "cannot read the schema asset " + SCHEMA_ASSET, e);
            delegate.processDidError(this, "cannot read the app database schema", e);
            return false;
        }

        StorageManager storageManager = StorageManager.getInstance();
        // The delete, recreate and fill all run under the app database's mutex, so other holders
        // of that mutex never see the database half made.
        synchronized (StorageManager.getMutexObject(DBContextType.APP)) {
            storageManager.forceReloadAppDatabase();
            // The journal, WAL and shared-memory files go too, so nothing left from the old
            // database is applied to the new file.
            deleteDatabaseFiles(context.getDatabasePath(DataMigrationManager.APP_DB_NAME));

            // The app database is created when missing, so this gives a new empty file.
            SQLiteDatabaseHolder db = storageManager.getAppDatabaseOpenHelper().getWritableDatabase();
            // By this point the old files are already deleted.
            if (!db.isOpen()) {
                delegate.processDidError(this, "cannot open the app database", null);
                return false;
            }
            delegate.processDidUpdateToPercentComplete(this, 0);
            db.beginTransaction();
            try {
                for (int i = 0; i < statements.size(); i++) {
                    db.execSQL(statements.get(i));
                    // Integer percentage of statements run: after 3 of 8 it is 300 / 8 = 37, and
                    // after the last it is 100. With no statements the loop never divides, and an
                    // empty database is committed.
                    delegate.processDidUpdateToPercentComplete(this, (i + 1) * 100 / statements.size());
                }
                db.setTransactionSuccessful();
            } catch (RuntimeException e) {
                CCLogger.error(TAG, "inflateAndMigrateBundledAppDb", "failed to make the app database", e);
                delegate.processDidError(this, "failed to make the app database", e);
                return false;
            } finally {
                // Also runs on the returns above.
                db.endTransaction();
                // Callers reopen it through StorageManager and see the new tables.
                storageManager.forceReloadAppDatabase();
            }
        }
        if (DEBUG) {
            CCLogger.log(TAG, "inflateAndMigrateBundledAppDb", String.format("app database made with %s statements", statements.size()));
        }
        // Completion is reported after the lock is released.
        delegate.processDidComplete(this, "app database made");
        return true;
    }

    private static List<String> readStatements(Context context) throws IOException {
        List<String> statements = new ArrayList<>();
        StringBuilder statement = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(SCHEMA_ASSET), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                // "--" counts only at the start of a trimmed line; a comment after code stays in
                // the statement.
                if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                    continue;
                }
                // Only a ';' at the end of a line splits; one inside a line does not. "CREATE
                // TABLE a (x);" gives "CREATE TABLE a (x)".
                if (trimmed.endsWith(";")) {
                    statement.append(trimmed, 0, trimmed.length() - 1);
                    addStatement(statements, statement);
                } else {
                    // The lines of one statement are joined with line breaks.
                    statement.append(trimmed).append('\n');
                }
            }
        }
        // Text after the last ';' becomes one more statement.
        addStatement(statements, statement);
        return statements;
    }

    private static void addStatement(List<String> statements, StringBuilder statement) {
        String sql = statement.toString().trim();
        if (!sql.isEmpty()) {
            statements.add(sql);
        }
        // Reset even when the text was empty, so a lone ';' adds no statement.
        statement.setLength(0);
    }

    private static void deleteDatabaseFiles(File database) {
        for (String suffix : new String[] {"", "-journal", "-wal", "-shm"}) {
            File file = new File(database.getPath() + suffix);
            // A file that cannot be deleted is only logged; the rest are still deleted.
            if (file.exists() && !file.delete()) {
                CCLogger.warn(TAG, "deleteDatabaseFiles", "failed to delete " + file);
            }
        }
    }
}
