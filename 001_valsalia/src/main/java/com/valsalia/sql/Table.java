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
}
