package com.valsalia.sql.common;

import java.util.Properties;

/**
 * Driver context handed to every connection: the driver's shared one holds the defaults, and each
 * connection keeps its own, whose properties fall back to the driver's.
 */
public class ConnectionInfo {
    public final Properties properties;
    /** Charset of table and column names; null for the platform default. */
    public final String tableEncoding;

    public ConnectionInfo(Properties properties, String tableEncoding) {
        this.properties = properties;
        this.tableEncoding = tableEncoding;
    }
}
