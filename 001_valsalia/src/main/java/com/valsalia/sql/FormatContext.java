package com.valsalia.sql;

import java.sql.Types;

/**
 * The value formats of a connection: the patterns that date, time and timestamp columns get when
 * they declare none.
 */
public class FormatContext {
    public String dateFormat = "yyyy-MM-dd";
    public String timeFormat = "HH:mm:ss";
    public String timestampFormat = "yyyy-MM-dd HH:mm:ss";

    /**
     * The pattern for a date, time or timestamp type; null for any other type.
     */
    public String formatFor(int type) {
        switch (type) {
            case Types.DATE:
                return dateFormat;
            case Types.TIME:
                return timeFormat;
            case Types.TIMESTAMP:
                return timestampFormat;
            default:
                return null;
        }
    }
}
