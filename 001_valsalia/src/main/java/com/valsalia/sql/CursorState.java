package com.valsalia.sql;

/**
 * Where a row fetch leaves its result: values holds the record read.
 */
public class CursorState {
    public final int mode;
    public final int columnCount;
    public final int end;
    public Object values;

    public CursorState(int mode, int columnCount, int end) {
        this.mode = mode;
        this.columnCount = columnCount;
        this.end = end;
    }
}
