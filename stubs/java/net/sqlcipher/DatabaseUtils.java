// Stand-in for SQLCipher for Android (net.sqlcipher), whose native library cannot load on a JVM.
// Built over the platform's android.database.sqlite: no encryption.
package net.sqlcipher;

import android.content.ContentValues;

/**
 * Cursor helpers of SQLCipher.
 */
public class DatabaseUtils {

    /**
     * Copies the cursor's current row into values: blob columns as bytes, every other column as
     * its string value (null for SQL NULL).
     */
    public static void cursorRowToContentValues(Cursor cursor, ContentValues values) {
        String[] columns = cursor.getColumnNames();
        for (int i = 0; i < columns.length; i++) {
            if (cursor.getType(i) == android.database.Cursor.FIELD_TYPE_BLOB) {
                values.put(columns[i], cursor.getBlob(i));
            } else {
                values.put(columns[i], cursor.getString(i));
            }
        }
    }
}
