package com.valsalia.sql;

/**
 * A search with one operator over the leading columns of an index, compared as whole keys.
 */
public class SingleKeyFilter extends Filter {
    public int operator;
    /**
     * The encoded keys; the IN and BETWEEN operators take several, the others one.
     */
    public byte[][] keys;

    public SingleKeyFilter(int operator, int[] columnIndexes, Object[] values) {
        super(columnIndexes, values);
        this.operator = operator;
    }
}
