// Stand-in for SQLCipher for Android (net.sqlcipher), whose native library cannot load on a JVM.
// Built over the platform's android.database.sqlite: no encryption.
package net.sqlcipher;

/**
 * An SQL error reported by SQLCipher. Unchecked, as in SQLCipher.
 */
public class SQLException extends RuntimeException {

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
