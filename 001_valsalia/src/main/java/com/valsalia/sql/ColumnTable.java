package com.valsalia.sql;

import com.valsalia.sql.common.Column;

import java.sql.SQLException;

/**
 * A row source that describes its own columns.
 */
public interface ColumnTable {
    String getName();

    int columnCount();

    Column getColumn(int position) throws SQLException;

    /**
     * The number of rows; exact asks for a count rather than an estimate.
     */
    int countRows(boolean exact) throws SQLException;
}
