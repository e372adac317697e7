package com.valsalia.sql;

import com.valsalia.global.StringCodec;
import com.valsalia.storage.DataStore;
import com.valsalia.storage.RangeMap;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * A text value read in place from ranges of a data store and decoded in the given charset (the
 * VM's default when null). It is read-only.
 */
public class StoredClob implements Clob {
    private final StoredBlob bytes;
    private final String charset;

    public StoredClob(DataStore store, RangeMap ranges, String charset) {
        this.bytes = new StoredBlob(store, ranges);
        this.charset = charset;
    }

    private String text() throws SQLException {
        return StringCodec.decode(bytes.getBytes(1, (int) bytes.length()), charset);
    }

    public long length() throws SQLException {
        return text().length();
    }

    public String getSubString(long pos, int length) throws SQLException {
        String s = text();
        if (pos < 1 || length < 0 || pos - 1 > s.length()) {
            throw new SQLException("Invalid position " + pos + " or length " + length);
        }
        return s.substring((int) pos - 1, (int) Math.min(s.length(), pos - 1 + length));
    }

    public Reader getCharacterStream() throws SQLException {
        return new StringReader(text());
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        return new StringReader(getSubString(pos, (int) length));
    }

    public InputStream getAsciiStream() {
        return bytes.getBinaryStream();
    }

    public long position(String pattern, long start) throws SQLException {
        int i = text().indexOf(pattern, (int) Math.max(0, start - 1));
        return i < 0 ? -1 : i + 1;
    }

    public long position(Clob pattern, long start) throws SQLException {
        return position(pattern.getSubString(1, (int) pattern.length()), start);
    }

    public int setString(long pos, String str) throws SQLException {
        throw StoredBlob.readOnly();
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException {
        throw StoredBlob.readOnly();
    }

    public OutputStream setAsciiStream(long pos) throws SQLException {
        throw StoredBlob.readOnly();
    }

    public Writer setCharacterStream(long pos) throws SQLException {
        throw StoredBlob.readOnly();
    }

    public void truncate(long len) throws SQLException {
        throw StoredBlob.readOnly();
    }

    public void free() {
    }
}
