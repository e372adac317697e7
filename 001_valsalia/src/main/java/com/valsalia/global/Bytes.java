package com.valsalia.global;

import java.nio.ByteBuffer;

/**
 * The B-tree pages' (sql.IndexNode) names for ByteUtil's key forms.
 */
public final class Bytes {
    private Bytes() {
    }

    public static byte[] subArray(byte[] b, int off, int len) {
        return ByteUtil.subArray(b, off, len);
    }

    public static int compare(byte[] b, int off, int len, byte[] key) {
        return ByteUtil.compareKey(b, off, len, key);
    }

    public static int compareKeys(byte[] a, byte[] b) {
        return ByteUtil.compare(a, b);
    }

    public static int compareAt(byte[] b, int pos, byte[] key) {
        return ByteUtil.compareKey(b, pos, key.length, key);
    }

    public static void arrayCopy(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        ByteUtil.copy(src, srcOff, dst, dstOff, len);
    }

    public static void clear(byte[] b, int off, int len) {
        ByteUtil.clear(b, off, len);
    }

    public static byte[] trim(byte[] b, byte pad) {
        return ByteUtil.trimTrailing(b, pad);
    }

    /**
     * A copy of b that is equal to another key of the same bytes.
     */
    public static ByteBuffer wrap(byte[] b) {
        return ByteBuffer.wrap(b.clone());
    }

    public static void copyPadded(byte[] src, byte[] dst, int off, int len) {
        ByteUtil.copyPadded(src, dst, off, len);
    }

    /**
     * Searches entries of size bytes from .. to-1 of a page (see ByteUtil.binarySearch).
     */
    public static int binarySearch(byte[] page, int from, int to, int size, byte[] key) {
        return ByteUtil.binarySearch(page, from, to, i -> i * size, key);
    }

    public static int searchUnique(byte[] page, int from, int to, int size, byte[] key) {
        return binarySearch(page, from, to, size, key);
    }

    public static int searchDuplicate(byte[] page, int from, int to, int size, byte[] key) {
        return binarySearch(page, from, to, size, key);
    }
}
