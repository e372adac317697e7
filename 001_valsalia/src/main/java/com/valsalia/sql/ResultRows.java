package com.valsalia.sql;

/**
 * The rows an index search found, in index order: ascending (order 80 or 90) or descending (81 or
 * 91).
 */
public abstract class ResultRows {
    public final String charset;
    public final int order;

    protected ResultRows(String charset, int order) {
        this.charset = charset;
        this.order = order;
    }

    public abstract int size();

    /**
     * The row found at position i: a record, a row reference or a number, by the kind of list.
     */
    public abstract Object get(int i);
}
