package com.valsalia.storage;

import com.valsalia.global.SQLState;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * A store whose content is enciphered, marked by a label at its start. This package reads and
 * writes no enciphered content: opening such a store is refused.
 */
class CipherDataStore extends DelegatingCursor {
    private static final byte[] LABEL = {'C', 'I', 'P', 'H', 'E', 'R', 'E', 'D'};

    CipherDataStore(DataStore store, byte[] key) throws SQLException {
        super(store);
        throw SQLState.SQLException("Failed to open " + store + ": enciphered data is not supported.", 40960);
    }

    /** Whether the store starts with the cipher label. */
    static boolean isEncrypted(DataStore store) throws SQLException {
        byte[] b = new byte[LABEL.length];
        return store.readAt(0, b) == b.length && Arrays.equals(b, LABEL);
    }

    static byte[] getLabel(OpenOptions.Cipher cipher) {
        return LABEL.clone();
    }

    public void seek(long pos) throws SQLException {
        inner.seek(pos + LABEL.length);
    }

    public int read(byte[] b, int off, int len) throws SQLException {
        return inner.read(b, off, len);
    }

    public void write(byte[] b, int off, int len) throws SQLException {
        inner.write(b, off, len);
    }
}
