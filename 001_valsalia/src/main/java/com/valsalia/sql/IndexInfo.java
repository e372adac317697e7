package com.valsalia.sql;

/**
 * The conditions the optimizer hands to one index, by table column: whether a column has one, its
 * operator and its value. Subclasses map key positions to table columns.
 */
public abstract class IndexInfo {
    public boolean[] matched;
    /**
     * The operator of each column's condition.
     */
    public int[] columnIndexes;
    public Object[] values;

    protected IndexInfo(int columnCount) {
        matched = new boolean[columnCount];
        columnIndexes = new int[columnCount];
        values = new Object[columnCount];
    }

    /**
     * The table column at key position i.
     */
    protected abstract int getOffset(int i);

    protected abstract String getName();

    /**
     * The size of the index key.
     */
    protected abstract int getSize();
}
