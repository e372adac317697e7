package com.valsalia.global;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Converts the values that JDBC callers hand in (and that the drivers read) between the Java
 * types. A failed conversion is an SQLException.
 */
public final class ValueConverter {

    private ValueConverter() {
    }

    /**
     * Turns a value into the form the drivers keep: streams, readers, Blobs and Clobs are read
     * out, char arrays and Characters become Strings and a plain java.util.Date a Timestamp.
     * Other values come back as they are.
     */
    public static Object convert(Object v, int mode, String charset) throws SQLException {
        if (v instanceof Blob || v instanceof InputStream) {
            return toBytes(v, charset);
        }
        if (v instanceof Clob || v instanceof Reader || v instanceof char[] || v instanceof Character) {
            return toText(v, charset);
        }
        if (v != null && v.getClass() == java.util.Date.class) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        return v;
    }

    /** Converts a value to the Java class of a java.sql.Types code; null stays null. */
    public static Object convert(int sqlType, Object v, int mode, String charset) throws SQLException {
        if (v == null) {
            return null;
        }
        switch (sqlType) {
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.CLOB:
            case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.NCLOB:
                return toText(v, charset);
            case Types.BIT: case Types.BOOLEAN:
                return Boolean.valueOf(toBoolean(v));
            case Types.TINYINT: case Types.SMALLINT:
                return Short.valueOf(toShort(v, charset));
            case Types.INTEGER:
                return Integer.valueOf(toInt(v, charset));
            case Types.BIGINT:
                return Long.valueOf(toBigDecimal(v, charset).longValue());
            case Types.REAL:
                return Float.valueOf(toFloat(v, charset));
            case Types.FLOAT: case Types.DOUBLE:
                return Double.valueOf(toDouble(v, charset));
            case Types.NUMERIC: case Types.DECIMAL:
                return toBigDecimal(v, charset);
            case Types.DATE:
                return toDate(v, charset);
            case Types.TIME:
                return toTime(v, charset);
            case Types.TIMESTAMP:
                return toTimestamp(v, charset);
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                return toBytes(v, charset);
            default:
                return convert(v, mode, charset);
        }
    }

    /** @return the value as text; bytes are decoded with the charset */
    public static String toText(Object v, String charset) throws SQLException {
        try {
            if (v == null || v instanceof String) {
                return (String) v;
            }
            if (v instanceof byte[]) {
                return StringCodec.decode((byte[]) v, charset);
            }
            if (v instanceof char[]) {
                return new String((char[]) v);
            }
            if (v instanceof Clob) {
                Clob c = (Clob) v;
                return c.getSubString(1, (int) c.length());
            }
            if (v instanceof Reader) {
                StringBuilder s = new StringBuilder();
                char[] buf = new char[4096];
                for (int n; (n = ((Reader) v).read(buf)) > 0;) {
                    s.append(buf, 0, n);
                }
                return s.toString();
            }
            if (v instanceof InputStream || v instanceof Blob) {
                return StringCodec.decode(toBytes(v, charset), charset);
            }
            return v.toString();
        } catch (IOException e) {
            throw SQLState.SQLException(null, e, 139264);
        }
    }

    public static char[] toChars(Object v, String charset) throws SQLException {
        String s = toText(v, charset);
        return s == null ? null : s.toCharArray();
    }

    /** @return the value as bytes; text is encoded with the charset */
    public static byte[] toBytes(Object v, String charset) throws SQLException {
        try {
            if (v == null || v instanceof byte[]) {
                return (byte[]) v;
            }
            if (v instanceof Blob) {
                Blob b = (Blob) v;
                return b.getBytes(1, (int) b.length());
            }
            if (v instanceof InputStream) {
                return ((InputStream) v).readAllBytes();
            }
            return StringCodec.encode(toText(v, charset), charset);
        } catch (IOException e) {
            throw SQLState.SQLException(null, e, 139264);
        }
    }

    /** @return byte arrays as they are, other values in Java serialized form */
    public static byte[] serialize(Serializable v, int bufferSize) throws SQLException {
        if (v instanceof byte[]) {
            return (byte[]) v;
        }
        DataBuffer out = new DataBuffer(bufferSize);
        try (ObjectOutputStream os = new ObjectOutputStream(out)) {
            os.writeObject(v);
        } catch (IOException e) {
            throw SQLState.SQLException(null, e, 139264);
        }
        return out.toByteArray();
    }

    /** true for Boolean.TRUE, a non-zero number, or the text "true" or of a non-zero number. */
    public static boolean toBoolean(Object v) throws SQLException {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = toText(v, null).trim();
        return s.equalsIgnoreCase("true") || (!s.equalsIgnoreCase("false") && toBigDecimal(s, null).signum() != 0);
    }

    /** @return the number a value stands for; null stays null */
    public static BigDecimal toBigDecimal(Object v, String charset) throws SQLException {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof java.util.Date) {
            return BigDecimal.valueOf(((java.util.Date) v).getTime());
        }
        String s = toText(v, charset).trim();
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw SQLState.SQLException("Can't convert '" + s + "' to a number.", 139264);
        }
    }

    /** Numbers keep their own precision; null gives 0. */
    public static double toDouble(Object v, String charset) throws SQLException {
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return ((Number) v).doubleValue();
        }
        BigDecimal d = toBigDecimal(v, charset);
        return d == null ? 0 : d.doubleValue();
    }

    public static float toFloat(Object v, String charset) throws SQLException {
        return (float) toDouble(v, charset);
    }

    /** Drops any fraction; null gives 0. */
    public static int toInt(Object v, String charset) throws SQLException {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).intValue();
        }
        BigDecimal d = toBigDecimal(v, charset);
        return d == null ? 0 : d.intValue();
    }

    public static short toShort(Object v, String charset) throws SQLException {
        return (short) toInt(v, charset);
    }

    /** Text in JDBC escape form (yyyy-mm-dd, or a timestamp); numbers are milliseconds. */
    public static java.sql.Date toDate(Object v, String charset) throws SQLException {
        Timestamp t = toTimestamp(v, charset);
        return t == null ? null : new java.sql.Date(t.getTime());
    }

    /** Text in JDBC escape form (hh:mm:ss, or a timestamp); numbers are milliseconds. */
    public static Time toTime(Object v, String charset) throws SQLException {
        if (v instanceof String && ((String) v).trim().length() <= 8) {
            try {
                return Time.valueOf(((String) v).trim());
            } catch (IllegalArgumentException e) {
                throw SQLState.SQLException("Can't convert '" + v + "' to a time.", 139264);
            }
        }
        Timestamp t = toTimestamp(v, charset);
        return t == null ? null : new Time(t.getTime());
    }

    /** Text in JDBC escape form (yyyy-mm-dd[ hh:mm:ss[.f...]]); numbers are milliseconds. */
    public static Timestamp toTimestamp(Object v, String charset) throws SQLException {
        if (v == null || v instanceof Timestamp) {
            return (Timestamp) v;
        }
        if (v instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof Number) {
            return new Timestamp(((Number) v).longValue());
        }
        String s = toText(v, charset).trim();
        try {
            return s.length() <= 10 ? new Timestamp(java.sql.Date.valueOf(s).getTime()) : Timestamp.valueOf(s);
        } catch (IllegalArgumentException e) {
            throw SQLState.SQLException("Can't convert '" + s + "' to a date.", 139264);
        }
    }
}
