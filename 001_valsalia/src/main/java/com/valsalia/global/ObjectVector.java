package com.valsalia.global;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A growable list of objects, used untyped.
 */
public class ObjectVector extends ArrayList<Object> {

    public ObjectVector() {
        super();
    }

    public ObjectVector(int capacity) {
        super(capacity);
    }

    /** @return n new lists, each with the given initial capacity */
    public static ObjectVector[] newArray(int n, int capacity) {
        ObjectVector[] a = new ObjectVector[n];
        for (int i = 0; i < n; i++) {
            a[i] = new ObjectVector(capacity);
        }
        return a;
    }

    /** Inserts len elements of src from off at index at. */
    public void insertAll(int at, Object[] src, int off, int len) {
        addAll(at, Arrays.asList(src).subList(off, off + len));
    }

    /** Copies the elements into a, which must be big enough. */
    public void copyInto(Object[] a) {
        toArray(a);
    }

    /**
     * Sorts the rows (Object[] elements) by the given columns, ascending.
     */
    public void sortByColumns(int[] columns, String charset) {
        ObjectVector keys = new ObjectVector(size());
        for (Object row : this) {
            Object[] key = new Object[columns.length];
            for (int k = 0; k < columns.length; k++) {
                key[k] = ((Object[]) row)[columns[k]];
            }
            keys.add(key);
        }
        sort(this, new boolean[columns.length], keys, charset);
    }

    /**
     * Sorts rows by the key rows at the same positions (Object[] each): by key column 0, then 1,
     * and so on, descending where desc says so. Nulls come first; byte arrays compare unsigned,
     * byte by byte; values of different classes compare by their text.
     *
     * @return rows, sorted in place
     */
    public static ObjectVector sort(ObjectVector rows, boolean[] desc, ObjectVector keys, String charset) {
        Integer[] order = new Integer[rows.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> {
            Object[] ka = (Object[]) keys.get(a);
            Object[] kb = (Object[]) keys.get(b);
            for (int k = 0; k < desc.length; k++) {
                int c = compareValues(ka[k], kb[k]);
                if (c != 0) {
                    return desc[k] ? -c : c;
                }
            }
            return 0;
        });
        Object[] sorted = new Object[order.length];
        for (int i = 0; i < order.length; i++) {
            sorted[i] = rows.get(order[i]);
        }
        for (int i = 0; i < sorted.length; i++) {
            rows.set(i, sorted[i]);
        }
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.compareUnsigned((byte[]) a, (byte[]) b);
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
