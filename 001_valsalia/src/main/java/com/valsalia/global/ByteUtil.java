package com.valsalia.global;

import java.lang.reflect.Array;

/**
 * Helpers for byte, char, int and Object arrays. Byte comparisons are unsigned.
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    /** @return a new array holding len bytes of b from off */
    public static byte[] subArray(byte[] b, int off, int len) {
        byte[] n = new byte[len];
        System.arraycopy(b, off, n, 0, len);
        return n;
    }

    /** Copies all of src into dst at off. */
    public static void copy(byte[] src, byte[] dst, int off) {
        System.arraycopy(src, 0, dst, off, src.length);
    }

    /** Copies len bytes of src from srcOff into dst at dstOff; the ranges may overlap. */
    public static void copy(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        System.arraycopy(src, srcOff, dst, dstOff, len);
    }

    public static byte[] copy(byte[] b) {
        return b.clone();
    }

    public static <T> T[] copy(T[] a) {
        return a.clone();
    }

    /** Sets len bytes of b from off to zero. */
    public static void clear(byte[] b, int off, int len) {
        java.util.Arrays.fill(b, off, off + len, (byte) 0);
    }

    /**
     * @return a new array of newLength bytes holding count bytes of a from index from at its
     *         start, zero-padded
     */
    public static byte[] resizeBytes(byte[] a, int from, int count, int newLength) {
        byte[] n = new byte[newLength];
        System.arraycopy(a, from, n, 0, Math.min(count, newLength));
        return n;
    }

    /** As resizeBytes, for int arrays. */
    public static int[] resizeInts(int[] a, int from, int count, int newLength) {
        int[] n = new int[newLength];
        System.arraycopy(a, from, n, 0, Math.min(count, newLength));
        return n;
    }

    /** As resizeBytes; the new array has the runtime type of a. */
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

    /** @return the bytes of b from off up to the first stop byte, or up to len bytes */
    public static byte[] copyUntil(byte[] b, int off, int len, byte stop) {
        int end = indexOf(b, off, len, stop);
        return subArray(b, off, (end < 0 ? off + len : end) - off);
    }

    /** @return the chars of c up to the first stop char */
    public static char[] trimAt(char[] c, char stop) {
        for (int i = 0; i < c.length; i++) {
            if (c[i] == stop) {
                return java.util.Arrays.copyOf(c, i);
            }
        }
        return c;
    }

    /** @return b without its trailing pad bytes; Constants.EMPTY_BYTES when nothing is left */
    public static byte[] trimTrailing(byte[] b, byte pad) {
        int n = b.length;
        while (n > 0 && b[n - 1] == pad) {
            n--;
        }
        return n == b.length ? b : n == 0 ? Constants.EMPTY_BYTES : subArray(b, 0, n);
    }

    /** @return c without its trailing pad chars; Constants.EMPTY_CHARS when nothing is left */
    public static char[] trimTrailing(char[] c, char pad) {
        int n = c.length;
        while (n > 0 && c[n - 1] == pad) {
            n--;
        }
        return n == c.length ? c : n == 0 ? Constants.EMPTY_CHARS : java.util.Arrays.copyOf(c, n);
    }

    /** @return the index of the first v in b[off .. off+len), or -1 */
    public static int indexOf(byte[] b, int off, int len, byte v) {
        for (int i = off; i < off + len; i++) {
            if (b[i] == v) {
                return i;
            }
        }
        return -1;
    }

    /** @return the index of the first v in a, or -1 */
    public static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    /** @return the index of the first element equal to v, or -1 */
    public static int indexOf(Object[] a, Object v) {
        for (int i = 0; i < a.length; i++) {
            if (v == null ? a[i] == null : v.equals(a[i])) {
                return i;
            }
        }
        return -1;
    }

    /** @return the sum of the lengths of the inner arrays */
    public static int totalLength(Object[][] a) {
        int n = 0;
        for (Object[] x : a) {
            n += x == null ? 0 : x.length;
        }
        return n;
    }

    /** Copies src to dst at off as a field of len bytes: cut to len, or zero-padded up to it. */
    public static void copyPadded(byte[] src, byte[] dst, int off, int len) {
        int n = Math.min(src.length, len);
        System.arraycopy(src, 0, dst, off, n);
        clear(dst, off + n, len - n);
    }

    /** Compares a and b element by element, then by length. */
    public static int compare(byte[] a, byte[] b) {
        return compare(a, 0, a.length, b, 0, b.length);
    }

    /** Compares the first len bytes of a with len bytes of b from off. */
    public static int compare(byte[] a, byte[] b, int off, int len) {
        return compare(a, 0, len, b, off, len);
    }

    /** Compares a[aOff .. aOff+aLen) with b[bOff .. bOff+bLen): element by element, then by length. */
    public static int compare(byte[] a, int aOff, int aLen, byte[] b, int bOff, int bLen) {
        int n = Math.min(aLen, bLen);
        for (int i = 0; i < n; i++) {
            int d = (a[aOff + i] & 0xFF) - (b[bOff + i] & 0xFF);
            if (d != 0) {
                return d;
            }
        }
        return aLen - bLen;
    }

    /**
     * Compares b[off .. off+len) with key. When the shorter one is a prefix of the other, the
     * result is Integer.MAX_VALUE, and 0 when both are the same length. A null in an index column
     * is its flag byte alone: b null (flag 0x00, ascending) sorts before every value, len 0 (flag
     * 0xFF, descending) after; a null key equals it and sorts on the other side of a value, whose
     * flag b[off - 1] is 0x7F when ascending.
     */
    public static int compareKey(byte[] b, int off, int len, byte[] key) {
        if (b == null || key == null || len == 0 && key.length > 0) {
            boolean nullEntry = b == null || len == 0;
            return nullEntry ? (key == null ? 0 : b == null ? -1 : 1) : b[off - 1] == 0x7F ? 1 : -1;
        }
        int n = Math.min(len, key.length);
        int d = compare(b, off, n, key, 0, n);
        return d != 0 ? d : len == key.length ? 0 : Integer.MAX_VALUE;
    }

    /**
     * Searches entries from .. to-1 of a page, sorted ascending, for the first one that equals
     * key or starts with it (see compareKey).
     *
     * @return its index, or -1 - the index where key would go
     */
    public static int binarySearch(byte[] page, int from, int to, OffsetProvider p, byte[] key) {
        return search(page, from, to, p, key, 1);
    }

    /** As binarySearch, for entries sorted descending. */
    public static int binarySearchDesc(byte[] page, int from, int to, OffsetProvider p, byte[] key) {
        return search(page, from, to, p, key, -1);
    }

    private static int search(byte[] page, int from, int to, OffsetProvider p, byte[] key, int order) {
        int lo = from, hi = to;
        boolean found = false;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            int start = p.getOffset(mid);
            int cmp = compareKey(page, start, p.getOffset(mid + 1) - start, key);
            if (cmp == 0 || cmp == Integer.MAX_VALUE) {
                found = true;
                hi = mid;
            } else if (cmp * order < 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return found ? lo : -1 - lo;
    }

    /** Sorts arrays by their bytes, unsigned. */
    public static void sort(byte[][] a) {
        java.util.Arrays.sort(a, ByteUtil::compare);
    }

    /** Sorts keys[from .. to) ascending and moves items[i] along with keys[i]. */
    public static void sortByKeys(int[] keys, Object[] items, int from, int to) {
        for (int i = from + 1; i < to; i++) {
            int k = keys[i];
            Object item = items[i];
            int j = i - 1;
            for (; j >= from && keys[j] > k; j--) {
                keys[j + 1] = keys[j];
                items[j + 1] = items[j];
            }
            keys[j + 1] = k;
            items[j + 1] = item;
        }
    }

    /** @return the bytes as two hex digits each, e.g. "0A1B" */
    public static String toHex(byte[] b) {
        if (b == null) {
            return "null";
        }
        StringBuilder s = new StringBuilder(b.length * 2);
        for (byte x : b) {
            s.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        }
        return s.toString().toUpperCase();
    }
}
