package com.valsalia.sql;

/**
 * The options a table converts and locks its rows with: the value formats, the session that
 * logged changes belong to and the lock timeout in milliseconds.
 */
public class ConversionOptions extends FormatContext {
    public Object session;
    public int timeout;
}
