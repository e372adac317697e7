package com.valsalia.sql;

/**
 * A search on one index: the positions of the tested columns within the index key and the values
 * they are tested against. The subclasses add the operators and the values encoded as index keys.
 */
public abstract class Filter {
    public int[] columnIndexes;
    public Object[] values;

    protected Filter(int[] columnIndexes, Object[] values) {
        this.columnIndexes = columnIndexes;
        this.values = values;
    }
}
