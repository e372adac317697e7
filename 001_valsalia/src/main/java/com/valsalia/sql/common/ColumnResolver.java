package com.valsalia.sql.common;

import com.valsalia.sql.ColumnContainer;

/**
 * The scope of one table's columns, in which the column expressions of an index definition are
 * resolved.
 */
public class ColumnResolver implements ColumnContainer {
    private final Column[] columns;

    public ColumnResolver(Column[] columns) {
        this.columns = columns;
    }
}
