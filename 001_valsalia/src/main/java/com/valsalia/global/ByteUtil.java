package com.valsalia.global;

import java.lang.reflect.Array;

/**
 * Helpers for byte, int and Object arrays.
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    /**
     * @return a new array of the same type and newLength elements, holding count elements of a
     *         from index from at its start
     */
    public static Object[] resizeObjects(Object[] a, int from, int count, int newLength) {
        Object[] n = (Object[]) Array.newInstance(a.getClass().getComponentType(), newLength);
        System.arraycopy(a, from, n, 0, Math.min(count, newLength));
        return n;
    }

    /**
     * Marks the table rows named by the first value of rows[from] .. rows[from+count-1]: the flag
     * of such a row is set and its map entry gets the position of the list row.
     */
    public static void markRows(int[][] rows, int from, int count, int[] rowMap, boolean[] flags) {
        for (int i = from; i < from + count; i++) {
            int row = rows[i][0];
            rowMap[row] = i;
            flags[row] = true;
        }
    }
}
