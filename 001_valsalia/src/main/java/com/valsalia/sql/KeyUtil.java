package com.valsalia.sql;

import java.sql.SQLException;

/**
 * Helpers of the optimizer and of the tables statements open.
 */
public final class KeyUtil {
    private KeyUtil() {
    }

    /**
     * The table a path starts at: a column path is {table, ..., column}, and the path of a
     * condition that spans several tables (or none) starts at -1.
     */
    public static int tableOf(int[] path) {
        return path == null || path.length == 0 ? -1 : path[0];
    }

    /**
     * Gives back a table or view a statement opened; nothing when there is none. KeyUtil.close and
     * TableSupport.close are this method.
     */
    public static void release(SessionContext table, int timeout) throws SQLException {
        if (table != null) table.close(timeout);
    }
}
