package com.valsalia.sql;

/**
 * The rows a statement fetched from a table: each row's record bytes, or its column values
 * (decoded when first asked for: loaded[row][column] tells which are), its row id, and a state a
 * table sets when it changes the row under the statement.
 */
public class FieldBuffer {
    public byte[][] records;
    public Object[][] values;
    public boolean[][] loaded;
    public byte[][] keys;
    /**
     * The leading 8 bytes of a row's image before the statement changed it.
     */
    public long[] longValues;
    public int position;
    public int recordLength;
    /**
     * Set when the rows were read under the statement's own lock, so no row check is needed.
     */
    public boolean locked;
    private final int[] states;

    public FieldBuffer(int rowCount, int columnCount, int recordLength) {
        this.recordLength = recordLength;
        records = new byte[rowCount][recordLength];
        values = new Object[rowCount][columnCount];
        loaded = new boolean[rowCount][columnCount];
        keys = new byte[rowCount][];
        longValues = new long[rowCount];
        states = new int[rowCount];
    }

    /**
     * Sets the state of a row; 1 when the buffer holds the row as it was before the statement
     * changed it.
     */
    public void setState(int row, int state) {
        states[row] = state;
    }

    public int getState(int row) {
        return states[row];
    }
}
