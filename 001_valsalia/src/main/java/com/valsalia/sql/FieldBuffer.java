package com.valsalia.sql;

/**
 * Rows fetched from a table: each row's record bytes and its column values, decoded when first
 * asked for (loaded[row][column] tells which are).
 */
public class FieldBuffer {
    public byte[][] records;
    public boolean[][] loaded;
    public Object[][] values;

    public FieldBuffer(int rowCount, int columnCount) {
        records = new byte[rowCount][];
        loaded = new boolean[rowCount][columnCount];
        values = new Object[rowCount][columnCount];
    }
}
