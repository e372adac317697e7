package com.valsalia.global;

/**
 * A growable list of long values.
 */
public class LongList {
    private long[] values;
    private int count;

    public LongList(int capacity) {
        values = new long[Math.max(capacity, 1)];
    }

    public void add(long value) {
        if (count == values.length) {
            values = java.util.Arrays.copyOf(values, count * 2);
        }
        values[count++] = value;
    }

    public long get(int index) {
        if (index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return values[index];
    }

    public void set(int index, long value) {
        if (index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        values[index] = value;
    }

    public int size() {
        return count;
    }
}
