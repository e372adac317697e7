package com.valsalia.global;

/**
 * RowHandle's name for the ObjectVector of its sinks.
 */
public class FileTable extends ObjectVector {
    public FileTable() {
    }

    public FileTable(int capacity) {
        super(capacity);
    }

    /**
     * Appends the elements of a from index from on.
     */
    public void addAll(Object[] a, int from) {
        insertAll(size(), a, from, a.length - from);
    }
}
