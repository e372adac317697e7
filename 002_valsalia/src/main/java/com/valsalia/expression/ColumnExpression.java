package com.valsalia.expression;

import com.valsalia.sql.common.Column;

/**
 * An expression that names a column, and the table column it is bound to.
 */
public class ColumnExpression {
    private String columnName;
    private Column column;

    public ColumnExpression(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void bind(Column column) {
        this.column = column;
    }

    public String toString() {
        return columnName;
    }
}
