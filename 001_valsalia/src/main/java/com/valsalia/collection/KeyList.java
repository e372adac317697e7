package com.valsalia.collection;

import com.valsalia.cursor.IntRowList;

/**
 * RowHandle's names for an IntRowList of {key length, column position} rows.
 */
public class KeyList extends IntRowList {
    public KeyList(int capacity) {
        super(capacity);
    }

    public void add(int[] row) {
        append(row);
    }

    public int[] get(int index) {
        return getRow(index);
    }
}
