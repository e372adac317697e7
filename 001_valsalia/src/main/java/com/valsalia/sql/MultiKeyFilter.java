package com.valsalia.sql;

/**
 * A search with an operator per index column; keys[i] holds the encoded keys of column i.
 */
public class MultiKeyFilter extends Filter {
    public int[] operators;
    public byte[][][] keys;

    public MultiKeyFilter(int[] operators, int[] columnIndexes, Object[] values) {
        super(columnIndexes, values);
        this.operators = operators;
        this.keys = new byte[columnIndexes.length][][];
    }
}
