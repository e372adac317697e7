package com.valsalia.cursor;

import java.time.LocalDate;

/**
 * Julian day numbers of the proleptic Gregorian calendar, e.g. 1721426 for 0001-01-01.
 */
public class JulianDay {
    /** The day number of 1970-01-01. */
    private static final long EPOCH_DAY = 2440588L;

    public static java.sql.Date toDate(long dayNumber) {
        return java.sql.Date.valueOf(LocalDate.ofEpochDay(dayNumber - EPOCH_DAY));
    }

    public static long toDayNumber(java.util.Date date) {
        return new java.sql.Date(date.getTime()).toLocalDate().toEpochDay() + EPOCH_DAY;
    }
}
