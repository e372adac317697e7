package com.valsalia.cursor;

import java.sql.SQLException;

/*
 * Byte cursor interface.
 */

public interface ByteCursor extends Cursor {
    /**
     * Read a block of bytes.
     * @param index the index of the value to read
     */
    byte[] readBytes(int index) throws SQLException;

    /**
     * Write a block of bytes.
     * @param value the block of bytes to write
     */
    void writeBytes(byte[] value, int size, String tmp) throws SQLException;

    /**
     * Clear the cursor.
     */
    void clear();
}
