package com.valsalia.sql.common;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Time;
import java.sql.Types;

/**
 * The JDBC type of a value.
 */
public final class CursorSource {
    private CursorSource() {
    }

    /**
     * Returns the java.sql.Types code of a value's class: Types.NULL for null, Types.OTHER for a
     * class without a code.
     */
    public static int typeOf(Object value) {
        if (value == null) return Types.NULL;
        if (value instanceof String) return Types.VARCHAR;
        if (value instanceof Double) return Types.DOUBLE;
        if (value instanceof Integer) return Types.INTEGER;
        if (value instanceof Long) return Types.BIGINT;
        if (value instanceof Short) return Types.SMALLINT;
        if (value instanceof Byte) return Types.TINYINT;
        if (value instanceof Float) return Types.REAL;
        if (value instanceof BigDecimal) return Types.NUMERIC;
        if (value instanceof Boolean) return Types.BIT;
        if (value instanceof java.sql.Date) return Types.DATE;
        if (value instanceof Time) return Types.TIME;
        if (value instanceof java.util.Date) return Types.TIMESTAMP;
        if (value instanceof byte[]) return Types.VARBINARY;
        if (value instanceof Blob) return Types.BLOB;
        if (value instanceof Clob) return Types.CLOB;
        return Types.OTHER;
    }
}
