package com.valsalia.sql.common;

import java.sql.Timestamp;

/**
 * A date-and-time column value.
 */
public class DateTimeValue extends Timestamp {
    public DateTimeValue(java.util.Date date) {
        super(date.getTime());
        if (date instanceof Timestamp) {
            setNanos(((Timestamp) date).getNanos());
        }
    }
}
