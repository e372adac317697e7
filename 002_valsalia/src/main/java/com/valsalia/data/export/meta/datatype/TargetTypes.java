package com.valsalia.data.export.meta.datatype;

/**
 * The data types of a type mapping's target side.
 */
public final class TargetTypes {

    private TargetTypes() {
    }

    public static final DataType LOGICAL = new DataType("LOGICAL");
    public static final DataType SHORT_INTEGER = new DataType("SHORT INTEGER");
    public static final DataType NUMERIC = new DataType("NUMERIC");
    public static final DataType CHARACTER = new DataType("CHARACTER");
    public static final DataType VARCHAR = new DataType("VARCHAR");
    public static final DataType MEMO = new DataType("MEMO");
    public static final DataType DATE = new DataType("DATE");
    public static final DataType TIMESTAMP = new DataType("TIMESTAMP");
    public static final DataType BINARY = new DataType("BINARY");
    public static final DataType VARBINARY = new DataType("VARBINARY");
    public static final DataType BLOB = new DataType("BLOB");
    public static final DataType GENERAL = new DataType("GENERAL");
    public static final DataType OBJECT = new DataType("OBJECT");
}
