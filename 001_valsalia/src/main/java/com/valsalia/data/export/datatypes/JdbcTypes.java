/*
 * Holds integer type codes as plain constants that the SqlType definitions in OracleTypes take as
 * their JDBC type code. The class holds only static final values, so each use is a compile-time
 * constant and no instance is ever needed.
 */
package com.valsalia.data.export.datatypes;

/**
 * JDBC and vendor specific type codes.
 * 
 */

class JdbcTypes {

    public static final int BIT = -7;

    public static final int TINYINT = -6;

    public static final int SMALLINT = 5;

    public static final int INTEGER = 4;

    public static final int BIGINT = -5;

    public static final int FLOAT = 6;

    public static final int REAL = 7;

    public static final int DOUBLE = 8;

    public static final int NUMERIC = 2;

    public static final int DECIMAL = 3;

    public static final int CHAR = 1;

    public static final int VARCHAR = 12;

    public static final int LONGVARCHAR = -1;

    public static final int DATE = 91;

    public static final int TIME = 92;

    public static final int TIMESTAMP = 93;

    public static final int ORACLE_TIMESTAMP_BASE = -100;

    public static final int TIMESTAMP_WITH_TIME_ZONE_CODE = -101;

    public static final int TIMESTAMP_WITH_LOCAL_TIME_ZONE_CODE = -102;

    public static final int INTERVAL_YEAR_TO_MONTH = -103;

    public static final int INTERVAL_DAY_TO_SECOND = -104;

    public static final int BINARY = -2;

    public static final int VARBINARY = -3;

    public static final int LONGVARBINARY = -4;

    public static final int ROWID = -8;

    public static final int CURSOR = -10;

    public static final int BLOB = 2004;

    public static final int CLOB = 2005;

    public static final int BFILE = -13;

    public static final int STRUCT = 2002;

    public static final int ARRAY = 2003;

    public static final int REF = 2006;

    public static final int DATALINK = 2007;

    public static final int JDBC_2008 = 2008;

    public static final int JAVA_OBJECT = 2000;

    public static final int ORACLE_TYPE_14 = -14;

    public static final int BINARY_FLOAT = 100;

    public static final int BINARY_DOUBLE = 101;

    public static final int NULL_TYPE = 0;

    /**
     * NUMERIC_ALIAS holds the same value as NUMERIC (2), so any comparison by value cannot tell
     * the two apart.
     */
    public static final int NUMERIC_ALIAS = 2;

    /**
     * BINARY_ALIAS holds the same value as BINARY (-2), so the two are interchangeable wherever
     * codes are compared.
     */
    public static final int BINARY_ALIAS = -2;

    /**
     * OTHER holds 1111, the same value as java.sql.Types.OTHER that TypeSpec.UNKNOWN uses, and
     * OracleTypes gives it to UROWID.
     */
    public static final int OTHER = 1111;

    public static final int CUSTOM = 999;

    public static final int DISTINCT = 70;

    public static final int BOOLEAN = 16;
}
