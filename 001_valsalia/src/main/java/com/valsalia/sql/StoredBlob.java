package com.valsalia.sql;

import com.valsalia.storage.DataStore;
import com.valsalia.storage.RangeMap;
import com.valsalia.storage.StoreInputStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * A binary value read in place from ranges of a data store, such as a large memo or blob field of
 * a table file. It is read-only.
 */
public class StoredBlob implements Blob {
    private final DataStore store;
    private final RangeMap ranges;

    public StoredBlob(DataStore store, RangeMap ranges) {
        this.store = store;
        this.ranges = ranges;
    }

    public long length() {
        return ranges.getTotalLength();
    }

    public byte[] getBytes(long pos, int length) throws SQLException {
        if (pos < 1 || length < 0) {
            throw new SQLException("Invalid position " + pos + " or length " + length);
        }
        byte[] b = new byte[(int) Math.max(0, Math.min(length, length() - pos + 1))];
        ranges.readRange(pos - 1, b, 0, b.length, store);
        return b;
    }

    public InputStream getBinaryStream() {
        return new StoreInputStream(store, ranges);
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        if (pos < 1 || length < 0 || pos - 1 + length > length()) {
            throw new SQLException("Invalid position " + pos + " or length " + length);
        }
        RangeMap part = new RangeMap();
        part.copyRanges(ranges, pos - 1, length);
        return new StoreInputStream(store, part);
    }

    public long position(byte[] pattern, long start) throws SQLException {
        return indexOf(getBytes(1, (int) length()), pattern, start);
    }

    public long position(Blob pattern, long start) throws SQLException {
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    /**
     * The 1-based position of pattern in data from start on, or -1.
     */
    static long indexOf(byte[] data, byte[] pattern, long start) {
        search:
        for (int i = (int) Math.max(0, start - 1); i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue search;
                }
            }
            return i + 1;
        }
        return -1;
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        throw readOnly();
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        throw readOnly();
    }

    public OutputStream setBinaryStream(long pos) throws SQLException {
        throw readOnly();
    }

    public void truncate(long len) throws SQLException {
        throw readOnly();
    }

    public void free() {
    }

    static SQLException readOnly() {
        return new SQLFeatureNotSupportedException("A stored value is read-only");
    }
}
