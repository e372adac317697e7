package com.valsalia.engine;

import com.valsalia.global.SQLState;
import com.valsalia.global.ValueConverter;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Comparison operators on values, by the engine's operator codes: 28 greater, 29 less, 30 greater
 * or equal, 31 less or equal, 32 and 33 not equal, 34 equal.
 */
public final class Operators {
    private Operators() {
    }

    /**
     * Applies a comparison operator to two values; the result is Boolean, or null when either
     * value is null.
     */
    public static Object evaluate(int operator, Object a, Object b, int mode, String charset) throws SQLException {
        if (a == null || b == null) {
            return null;
        }
        int cmp = compare(a, b, charset);
        switch (operator) {
            case 28:
                return cmp > 0;
            case 29:
                return cmp < 0;
            case 30:
                return cmp >= 0;
            case 31:
                return cmp <= 0;
            case 32:
            case 33:
                return cmp != 0;
            case 34:
                return cmp == 0;
            default:
                throw SQLState.SQLException("Unknown comparison operator " + operator, 139264);
        }
    }

    /**
     * Numbers compare by value, byte arrays as unsigned bytes, dates by time (text beside a date
     * is read as one), other values of one class by their natural order and anything else as text.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b, String charset) throws SQLException {
        if (a instanceof Number && b instanceof Number) {
            return ValueConverter.toBigDecimal(a, charset).compareTo(ValueConverter.toBigDecimal(b, charset));
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return java.util.Arrays.compareUnsigned((byte[]) a, (byte[]) b);
        }
        if (a instanceof String && b instanceof java.util.Date) {
            return -compare(b, a, charset);
        }
        if (a instanceof java.util.Date && b instanceof String) {
            b = a instanceof java.sql.Time ? ValueConverter.toTime(b, charset) : ValueConverter.toTimestamp(b, charset);
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return ValueConverter.toText(a, charset).compareTo(ValueConverter.toText(b, charset));
    }

    /**
     * The key expression of a composite index: the column names joined with '+'.
     */
    public static String joinNames(String[] names) {
        return String.join("+", names);
    }
}
