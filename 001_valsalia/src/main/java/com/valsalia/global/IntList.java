package com.valsalia.global;

import java.util.Arrays;

/**
 * A growable list of int values.
 */
public class IntList {
    private int[] values;
    private int count;

    public IntList() {
        this(10);
    }

    public IntList(int capacity) {
        values = new int[Math.max(capacity, 1)];
    }

    public void add(int v) {
        insert(count, v);
    }

    /** Inserts v at pos, moving the values after it up. */
    public void insert(int pos, int v) {
        if (pos < 0 || pos > count) {
            throw new ArrayIndexOutOfBoundsException(pos);
        }
        if (count == values.length) {
            values = Arrays.copyOf(values, count * 2);
        }
        System.arraycopy(values, pos, values, pos + 1, count - pos);
        values[pos] = v;
        count++;
    }

    public int get(int index) {
        return values[check(index)];
    }

    public void set(int index, int v) {
        values[check(index)] = v;
    }

    /** @return the last value */
    public int last() {
        return get(count - 1);
    }

    /** Removes the value at index. */
    public void remove(int index) {
        check(index);
        System.arraycopy(values, index + 1, values, index, count - index - 1);
        count--;
    }

    /** Removes the first occurrence of v, if any. */
    public void removeValue(int v) {
        int i = indexOf(v);
        if (i >= 0) {
            remove(i);
        }
    }

    /** @return the index of the first v, or -1 */
    public int indexOf(int v) {
        for (int i = 0; i < count; i++) {
            if (values[i] == v) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(int v) {
        return indexOf(v) >= 0;
    }

    public int size() {
        return count;
    }

    public void sort() {
        Arrays.sort(values, 0, count);
    }

    public void reverse() {
        for (int i = 0, j = count - 1; i < j; i++, j--) {
            int t = values[i];
            values[i] = values[j];
            values[j] = t;
        }
    }

    public int[] toArray() {
        return Arrays.copyOf(values, count);
    }

    private int check(int index) {
        if (index < 0 || index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return index;
    }
}
