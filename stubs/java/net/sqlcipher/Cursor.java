// Stand-in for SQLCipher for Android (net.sqlcipher), whose native library cannot load on a JVM.
// Built over the platform's android.database.sqlite: no encryption.
package net.sqlcipher;

/**
 * The cursor type of SQLCipher: every cursor the stand-in's SQLiteDatabase returns is one.
 */
public interface Cursor extends android.database.Cursor {
}
