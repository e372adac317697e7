package com.valsalia.sql;

import com.valsalia.sql.common.Column;

/**
 * A column as one statement accesses it: the scope it reads from, its position there, the table
 * column behind it with its default value, and the charset of its text.
 */
public class TypedColumn implements Cloneable {
    protected ColumnContainer source;
    protected int index;
    protected ColumnContainer owner;
    protected int columnNo;
    protected Object defaultValue;
    protected Column definition;
    protected String charset;

    protected TypedColumn() {
    }

    protected TypedColumn(ColumnContainer source, int index, ColumnContainer owner, int columnNo,
            Object defaultValue, Column definition, String charset) {
        this.source = source;
        this.index = index;
        this.owner = owner;
        this.columnNo = columnNo;
        this.defaultValue = defaultValue;
        this.definition = definition;
        this.charset = charset;
    }

    /**
     * Takes over the state of another accessor; a clone starts from it.
     */
    public void copyState(TypedColumn other) {
        source = other.source;
        index = other.index;
        owner = other.owner;
        columnNo = other.columnNo;
        defaultValue = other.defaultValue;
        definition = other.definition;
        charset = other.charset;
    }
}
