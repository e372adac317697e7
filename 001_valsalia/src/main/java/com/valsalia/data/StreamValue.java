package com.valsalia.data;

import com.valsalia.global.StringCodec;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * A streamed value (text, bytes, a Blob or a Clob) under the name of the expression it came from.
 */
public class StreamValue {
    private final String name;
    private final Object value;

    public StreamValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    /**
     * The value's length: in bytes with mode 1, else in characters for text.
     */
    public int length(int mode) throws SQLException {
        if (value instanceof byte[]) return ((byte[]) value).length;
        if (value instanceof Blob) return (int) ((Blob) value).length();
        if (value instanceof Clob) {
            Clob c = (Clob) value;
            return mode == 1 ? StringCodec.encode(c.getSubString(1, (int) c.length()), null).length : (int) c.length();
        }
        String s = value == null ? "" : value.toString();
        return mode == 1 ? StringCodec.encode(s, null).length : s.length();
    }

    public String toString() {
        return name;
    }
}
