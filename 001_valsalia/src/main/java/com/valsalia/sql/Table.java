package com.valsalia.sql;

import com.valsalia.sql.common.Column;

import java.sql.SQLException;

/**
 * A table as a row source reads it: whether it is still open, its name, and the fields of a
 * record it stores.
 */
public interface Table {
    boolean isClosed();

    String getName();

    /**
     * Whether the record, length bytes long, is a live row of the table.
     */
    boolean matches(byte[] record, int length) throws SQLException;

    Object readField(byte[] record, int length, Column column, int sequence, String charset) throws SQLException;

    int columnCount();

    /**
     * The row number past the last row.
     */
    int getEnd() throws SQLException;

    int countRows(boolean exact, int batchSize) throws SQLException;

    /**
     * Reads count rows from row into state.values (the record bytes); a result of 0 or less means
     * no live row is there.
     */
    int fetchRow(Object transaction, int row, int count, CursorState state, int mode) throws SQLException;
}
