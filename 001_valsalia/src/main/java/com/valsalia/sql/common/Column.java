package com.valsalia.sql.common;

import java.sql.DatabaseMetaData;

/**
 * A column definition: name, JDBC type, byte size, precision, scale, nullability, default value
 * and auto-increment flag. The drivers' field classes (ParadoxColumn, AccessColumn) and the column
 * of a parsed CREATE TABLE (sql.ColumnSpec) extend it.
 */
public class Column {
    private String name;
    private int type;
    private String typeName;
    private int size;
    private int precision;
    private int scale;
    private int digits;
    private int nullable = DatabaseMetaData.columnNullableUnknown;
    private boolean autoIncrement;
    private boolean unique;
    private int accessMode;
    private Object defaultValue;
    private Object format;

    public Column() {
    }

    /**
     * A column of a result: its label, JDBC type, nullability, display size, precision and scale.
     */
    public Column(String name, int type, int nullable, int size, int precision, int scale) {
        this.name = name;
        this.type = type;
        this.nullable = nullable;
        this.size = size;
        this.precision = precision;
        this.scale = scale;
    }

    /**
     * Copies every property of the given column.
     */
    public void copyFrom(Column c) {
        name = c.name;
        type = c.type;
        typeName = c.typeName;
        size = c.size;
        precision = c.precision;
        scale = c.scale;
        digits = c.digits;
        nullable = c.nullable;
        autoIncrement = c.autoIncrement;
        unique = c.unique;
        accessMode = c.accessMode;
        defaultValue = c.defaultValue;
        format = c.format;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name to show for the column.
     */
    public String getDisplayName() {
        return getName();
    }

    /**
     * The java.sql.Types code, or one of the drivers' own codes above 1111.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The declared type name, or the name of the type code when none was declared.
     */
    public String getTypeName() {
        return typeName != null ? typeName : SqlTypeNames.getName(type, false);
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Size of a value in bytes (for text, in characters).
     */
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    /**
     * Number of digits the stored form holds (a BCD field holds 34), apart from the declared
     * precision.
     */
    public void setDigits(int digits) {
        this.digits = digits;
    }

    /**
     * One of DatabaseMetaData.columnNoNulls, columnNullable and columnNullableUnknown.
     */
    public int getNullable() {
        return nullable;
    }

    public void setNullable(int nullable) {
        this.nullable = nullable;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public void setAccessMode(int accessMode) {
        this.accessMode = accessMode;
    }

    /**
     * Sets the default value; null clears it.
     */
    public void setValue(Object value) {
        defaultValue = value;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public boolean hasDefaultValue() {
        return defaultValue != null;
    }

    /**
     * The value format (a date pattern, for instance), or null for the default one.
     */
    public Object getColumnFormat() {
        return format;
    }

    public void setColumnFormat(Object format) {
        this.format = format;
    }
}
