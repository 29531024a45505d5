// Stand-in for SQLCipher for Android (net.sqlcipher), whose native library cannot load on a JVM.
// Built over the platform's android.database.sqlite: no encryption.
package net.sqlcipher;

/**
 * Thrown by a SQLCipher cursor read outside its rows.
 */
public class CursorIndexOutOfBoundsException extends IndexOutOfBoundsException {

    public CursorIndexOutOfBoundsException(String message) {
        super(message);
    }
}
