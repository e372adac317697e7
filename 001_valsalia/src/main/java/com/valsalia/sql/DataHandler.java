package com.valsalia.sql;

/**
 * Row accessor over a TableObject: setRow supplies the values of one row, by column position.
 */
public class DataHandler implements ColumnContainer {
    final TableObject table;
    private Object[] values;

    public DataHandler(TableObject table) {
        this.table = table;
    }

    public void setRow(int row, Object[] values) {
        this.values = values;
    }

    public Object getValue(int position) {
        return values == null || position < 0 || position >= values.length ? null : values[position];
    }
}
