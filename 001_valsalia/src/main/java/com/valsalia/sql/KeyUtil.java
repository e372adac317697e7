package com.valsalia.sql;

/**
 * Helpers of the optimizer.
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
}
