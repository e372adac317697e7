package com.valsalia.data.export.meta.database;

/**
 * The kind of a database: it picks the type set, the metadata reader, the connection properties
 * and the converter.
 */
public enum DataType {
    /** Any database read through plain JDBC metadata, with the generic JDBC types. */
    GENERIC, ORACLE, DB2, SYBASE, EXCEL;

    /** The default export target, which takes the generic JDBC types. */
    public static final DataType DEFAULT = EXCEL;
}
