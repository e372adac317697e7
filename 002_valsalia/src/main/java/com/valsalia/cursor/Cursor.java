package com.valsalia.cursor;

import java.sql.SQLException;

/*
 * Base cursor interface.
 */

public interface Cursor {
    /**
     * Reset the cursor.
     */
    void reset() throws SQLException;

    /**
     * Mark the cursor.
     */
    void mark() throws SQLException;

    /**
     * Get the current position of the cursor.
     */
    int position() throws SQLException;

    /**
     * Get the size of the cursor.
     */
    int size();

    /**
     * Skip the specified number of elements.
     */
    boolean skip(int num) throws SQLException;
}
