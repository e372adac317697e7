package com.valsalia.cursor;

import com.valsalia.global.ByteCodec;
import com.valsalia.global.ByteUtil;

import java.sql.SQLException;

/*
 * Block list.
 */

public class IntRowList implements ByteCursor {
    // Block count.
    //
    private transient int count;
    // Row list.
    //
    private transient int[][] rows;
    // Cursor position.
    //
    private transient int cursorPos = -1;

    /**
     * Get row count in this class.
     */
    public int size() {
        return count;
    }

    /**
     * Get the rows of this class.
     */
    public int[][] getRows() {
        return rows;
    }

    /**
     * Constrouct a new cursor.
     * @param capacity the capacity of this cursor
     */
    public IntRowList(int capacity) {
        rows = new int[capacity][];
    }

    /*
     * Conctructor of the class.
     */

    public IntRowList(IntRowList other) {
	    // Locking the source keeps its count and rows consistent while they are copied. Only the
	    // row references are copied, so both lists share the same int[] rows.
	    synchronized (other) {
	        count = other.count;
	        rows = new int[count][];
	        System.arraycopy(other.rows, 0, rows, 0, count);
	    }
    }

    /**
     * Get a row for the specified index.
     * @param index the index of the row
     */
    public synchronized int[] getRow(int index) {
        return rows[index];
    }

    /**
     * Write a block of bytes.
     */
    public void writeBytes(byte[] value, int size, String tmp) throws SQLException {
        // The size and tmp arguments are not used. Each call appends a one-column row.
        append( new int[]{ByteCodec.toInt(value)} );
    }

    /**
     * Add this pair.
     */
    public void addPair(int a, int b) {
        append( new int[]{a, b} );
    }

    /**
     * Add this row.
     * @param row the row to add
     */
    public synchronized void append( int[] row ) {
        ensureCapacity( count+1 );
        rows[count++] = row;
    }

    /**
     * Remove all the records in this list.
     */
    public synchronized void removeAll()
    {
        // Only count is reset. Later appends overwrite the old slots.
        count = 0;
    }

    /** Remove record at the specified index. */
    public synchronized int[] removeRow( int i )
    {
        int[] old = rows[i];
        int n = count-i-1;
        // Shift every row after i down by one. With count 5 and i 1, n is 3.
        if( n > 0 ) System.arraycopy( rows, i+1, rows, i, n );
        // Clear the vacated last slot so the list no longer refers to it.
        rows[--count] = null;
        return old;
    }

    /**
     * Ensure some new capacity
     */
    private void ensureCapacity( int cap )
    {
        int capacity = rows.length;
        if( cap > capacity ) {
            // Grow by half plus one: a capacity of 10 becomes 16, and 0 becomes 1. If that is
            // still short, use cap itself.
            capacity = ((capacity*3)>>1)+1;
            if( capacity < cap ) capacity = cap;
            rows = (int[][])ByteUtil.resizeObjects(rows, 0, count, capacity);
        }
    }

    /*
     * Implementations of ByteCursor.
     */

    /**
     * @see Cursor#reset().
     */
    public void reset() {
        cursorPos = -1;
    }

    /**
     * @see Cursor#mark().
     */
    public void mark() throws SQLException {
        // Marking moves the cursor past the last row.
        cursorPos = size();
    }

    /**
     * @see Cursor#position().
     */
    public int position() throws SQLException {
        // Positions are 1-based: a cursor before the first row (-1) reports 0.
        return cursorPos+1;
    }

    /**
     * @see Cursor#skip(int).
     */
    public boolean skip(int num) {
        // Out-of-range moves clamp to -1 (before first) or size() (after last). The method returns
        // true only when the cursor lands on a row.
        cursorPos+=num;
        if(cursorPos<0 || cursorPos>=size()) {
            if(cursorPos<0) cursorPos=-1;
            else cursorPos=size();
            return false;
        } else {
            return true;
        }
    }

    /**
     * @see ByteCursor#readBytes(int).
     */
    public byte[] readBytes(int index) throws SQLException {
        // Reads the given column of the row under the cursor.
        return ByteCodec.intToBytes(getRow(cursorPos)[index]);
    }

    /**
     * @see ByteCursor#clear().
     */
    public void clear() {}

    /*
     * Extend interfaces.
     */

    /**
     * Get all the records of this column.
     */
    public synchronized int[] getColumn(int col) {
        int[] ret = new int[count];
        for( int i=0; i<count; i++ ) ret[i] = rows[i][col];
        return ret;
    }

    /**
     * Sort the rows by the given columns, in order, each descending where desc is true.
     */
    public synchronized void sort(final int[] columns, final boolean[] desc) {
        java.util.Arrays.sort(rows, 0, count, new java.util.Comparator<int[]>() {
            public int compare(int[] a, int[] b) {
                for (int i = 0; i < columns.length; i++) {
                    int c = Integer.compare(a[columns[i]], b[columns[i]]);
                    if (c != 0) return desc[i] ? -c : c;
                }
                return 0;
            }
        });
    }

    /**
     * Mark rows of the table by the specified rows.
     * @param rowMap the row map
     * @param flags the flags passed with the row map
     */
    public synchronized void markRows(int[] rowMap,boolean[] flags) {
        ByteUtil.markRows(rows, 0, count, rowMap, flags);
    }
}
