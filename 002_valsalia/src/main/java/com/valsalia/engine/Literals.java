package com.valsalia.engine;

import com.valsalia.global.ValueConverter;

import java.sql.SQLException;

/**
 * Brings the literal of a condition into the form its operator compares with: each element of
 * the list for IN (36) and BETWEEN (37), the bytes of the text for equality (34), which an index
 * compares as a prefix of its keys,
 * the value itself otherwise.
 */
public final class Literals {
    private Literals() {
    }

    public static Object convert(int operator, Object value, int mode, String charset) throws SQLException {
        switch (operator) {
            case 34:
                return ValueConverter.toBytes(value, charset);
            case 36:
            case 37:
                Object[] list = (Object[]) value;
                Object[] result = new Object[list.length];
                for (int i = 0; i < list.length; i++) {
                    result[i] = ValueConverter.convert(list[i], mode, charset);
                }
                return result;
            default:
                return ValueConverter.convert(value, mode, charset);
        }
    }
}
