package com.valsalia.data;

import com.valsalia.global.ByteUtil;
import com.valsalia.sql.DataHandler;
import com.valsalia.sql.IndexHandler;
import com.valsalia.sql.QueryHandler;
import com.valsalia.sql.TableRowSource;
import com.valsalia.sql.common.Column;
import com.valsalia.sql.common.CursorSource;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Reads, sizes and orders the values temporary indexes are keyed on.
 */
public final class ValueUtil {
    private ValueUtil() {
    }

    /**
     * The value of target on the row its accessor is on: a bound ValueHolder reads its column, any
     * other target is its own value.
     */
    public static Object convert(Object target, int mode, String encoding) throws SQLException {
        if (!(target instanceof ValueHolder)) return target;
        ValueHolder holder = (ValueHolder) target;
        Object accessor = holder.getAccessor();
        if (accessor instanceof TableRowSource) return ((TableRowSource) accessor).readColumn((Column) holder.getColumn(), 0, encoding);
        if (accessor instanceof DataHandler) return ((DataHandler) accessor).getValue(holder.getPosition());
        if (accessor instanceof QueryHandler) return ((QueryHandler) accessor).getValue(String.valueOf(holder.getValue()));
        if (accessor instanceof IndexHandler) return ((IndexHandler) accessor).readColumn((Column) holder.getColumn(), encoding);
        return holder.getValue();
    }

    /**
     * The number a value stands for: a number's value, the byte width of a column or of a streamed
     * value; dflt for anything else.
     */
    public static int toInt(Object value, int dflt) throws SQLException {
        if (value instanceof ValueHolder) value = ((ValueHolder) value).getColumn();
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof Column) return ((Column) value).getLength();
        if (value instanceof StreamValue) return ((StreamValue) value).length(1);
        return dflt;
    }

    /**
     * The java.sql.Types code of a value; a column's own type for a column, LONGVARBINARY for a
     * streamed value.
     */
    public static int typeOf(Object value) {
        if (value instanceof ValueHolder) value = ((ValueHolder) value).getColumn();
        if (value instanceof Column) return ((Column) value).getType();
        if (value instanceof StreamValue) return Types.LONGVARBINARY;
        return CursorSource.typeOf(value);
    }

    /**
     * Orders two key values: null first, numbers by value, dates by time, bytes unsigned, text and
     * other comparable values naturally; values of unrelated classes by class name.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            if (isIntegral(a) && isIntegral(b)) return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
        if (a instanceof byte[] && b instanceof byte[]) return ByteUtil.compare((byte[]) a, (byte[]) b);
        if (a.getClass() == b.getClass() && a instanceof Comparable) return ((Comparable) a).compareTo(b);
        return a.getClass().getName().compareTo(b.getClass().getName());
    }

    private static boolean isIntegral(Object n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }
}
