package com.valsalia.cursor;

import java.sql.SQLException;

/*
 * Blob cursor interface.
 */

public interface BlobCursor extends Cursor {
    /**
     * Get all data from this cursor.
     */
    byte[] getData() throws SQLException;

    /**
     * Get the count of this cursor.
     */
    int getCount() throws SQLException;
}
