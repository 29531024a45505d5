// Stand-in for SQLCipher for Android (net.sqlcipher), whose native library cannot load on a JVM.
// Built over the platform's android.database.sqlite: no encryption.
package net.sqlcipher;

/**
 * Makes a platform cursor a SQLCipher cursor: reads outside the rows throw SQLCipher's
 * CursorIndexOutOfBoundsException, as SQLCipher's own cursors do.
 */
public class CursorWrapper extends android.database.CursorWrapper implements Cursor {

    public CursorWrapper(android.database.Cursor cursor) {
        super(cursor);
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        try {
            return super.getBlob(columnIndex);
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            throw outOfBounds(e);
        }
    }

    @Override
    public String getString(int columnIndex) {
        try {
            return super.getString(columnIndex);
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            throw outOfBounds(e);
        }
    }

    @Override
    public void copyStringToBuffer(int columnIndex, android.database.CharArrayBuffer buffer) {
        try {
            super.copyStringToBuffer(columnIndex, buffer);
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            throw outOfBounds(e);
        }
    }

    @Override
    public short getShort(int columnIndex) {
        try {
            return super.getShort(columnIndex);
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            throw outOfBounds(e);
        }
    }

    @Override
    public int getInt(int columnIndex) {
        try {
            return super.getInt(columnIndex);
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            throw outOfBounds(e);
        }
    }

    @Override
    public long getLong(int columnIndex) {
        try {
            return super.getLong(columnIndex);
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            throw outOfBounds(e);
        }
    }

    @Override
    public float getFloat(int columnIndex) {
        try {
            return super.getFloat(columnIndex);
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            throw outOfBounds(e);
        }
    }

    @Override
    public double getDouble(int columnIndex) {
        try {
            return super.getDouble(columnIndex);
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            throw outOfBounds(e);
        }
    }

    @Override
    public int getType(int columnIndex) {
        try {
            return super.getType(columnIndex);
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            throw outOfBounds(e);
        }
    }

    @Override
    public boolean isNull(int columnIndex) {
        try {
            return super.isNull(columnIndex);
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            throw outOfBounds(e);
        }
    }

    private static CursorIndexOutOfBoundsException outOfBounds(android.database.CursorIndexOutOfBoundsException e) {
        CursorIndexOutOfBoundsException toThrow = new CursorIndexOutOfBoundsException(e.getMessage());
        toThrow.initCause(e);
        return toThrow;
    }
}
