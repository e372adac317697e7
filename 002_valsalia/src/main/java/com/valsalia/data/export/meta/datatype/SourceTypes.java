package com.valsalia.data.export.meta.datatype;

/**
 * The data types of a type mapping's source side.
 */
public final class SourceTypes {

    private SourceTypes() {
    }

    public static final DataType BIT = new DataType("BIT");
    public static final DataType BOOLEAN = new DataType("BOOLEAN");
    public static final DataType TINYINT = new DataType("TINYINT");
    public static final DataType SMALLINT = new DataType("SMALLINT");
    public static final DataType INTEGER = new DataType("INTEGER");
    public static final DataType BIGINT = new DataType("BIGINT");
    public static final DataType DOUBLE = new DataType("DOUBLE");
    public static final DataType DECIMAL = new DataType("DECIMAL");
    public static final DataType NUMERIC = new DataType("NUMERIC");
    public static final DataType FLAG = new DataType("FLAG");
    public static final DataType CHAR = new DataType("CHAR");
    public static final DataType VARCHAR = new DataType("VARCHAR");
    public static final DataType LONGVARCHAR = new DataType("LONGVARCHAR");
    public static final DataType CLOB = new DataType("CLOB");
    public static final DataType DATE = new DataType("DATE");
    public static final DataType TIME = new DataType("TIME");
    public static final DataType TIMESTAMP = new DataType("TIMESTAMP");
    public static final DataType DATETIME = new DataType("DATETIME");
    public static final DataType TIME_WITH_ZONE = new DataType("TIME WITH TIME ZONE");
    public static final DataType TIMESTAMP_WITH_ZONE = new DataType("TIMESTAMP WITH TIME ZONE");
    public static final DataType BINARY = new DataType("BINARY");
    public static final DataType VARBINARY = new DataType("VARBINARY");
    public static final DataType LONGVARBINARY = new DataType("LONGVARBINARY");
    public static final DataType BLOB = new DataType("BLOB");
    public static final DataType JAVA_OBJECT = new DataType("JAVA_OBJECT");
    public static final DataType ROW_ID = new DataType("ROWID");
    public static final DataType GUID = new DataType("GUID");
}
