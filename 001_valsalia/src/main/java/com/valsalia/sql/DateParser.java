package com.valsalia.sql;

import com.valsalia.global.SQLState;
import com.valsalia.sql.common.Column;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/**
 * Reads a date, time or timestamp stored as text, by the column's format or else the default
 * pattern for its type.
 */
public final class DateParser {
    private static final FormatContext DEFAULTS = new FormatContext();

    private DateParser() {
    }

    /**
     * Returns a java.sql.Date, Time or Timestamp by the column's type.
     */
    public static Object parse(String text, Column column, String charset) throws SQLException {
        int type = column.getType();
        Object format = column.getColumnFormat();
        String pattern = format instanceof String ? (String) format : DEFAULTS.formatFor(type);
        ParsePosition position = new ParsePosition(0);
        java.util.Date date = new SimpleDateFormat(pattern).parse(text.trim(), position);
        if (date == null) {
            throw SQLState.SQLException("Can't convert '" + text + "' to a value of pattern " + pattern + ".", 139264);
        }
        switch (type) {
            case Types.DATE:
                return new java.sql.Date(date.getTime());
            case Types.TIME:
                return new Time(date.getTime());
            default:
                return new Timestamp(date.getTime());
        }
    }
}
