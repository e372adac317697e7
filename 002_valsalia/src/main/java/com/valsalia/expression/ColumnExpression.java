package com.valsalia.expression;

/**
 * An expression that names a column.
 */
public class ColumnExpression {
    private String columnName;

    public ColumnExpression(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String toString() {
        return columnName;
    }
}
