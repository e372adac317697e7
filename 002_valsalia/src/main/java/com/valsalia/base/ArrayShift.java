package com.valsalia.base;

/**
 * Moves bytes within one array; the ranges may overlap.
 */
public final class ArrayShift {
    private ArrayShift() {
    }

    public static void move(byte[] b, int from, int to, int len) {
        System.arraycopy(b, from, b, to, len);
    }
}
