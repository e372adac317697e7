package com.valsalia.sql;

/**
 * A pending row image a statement keeps under an isolation level above read uncommitted: the row
 * id and the row before and after the change (null before an insert, null after a delete).
 */
public class RowChange {
    public final byte[] rowId;
    public final Object oldRow;
    public final Object newRow;

    public RowChange(byte[] rowId, Object oldRow, Object newRow) {
        this.rowId = rowId;
        this.oldRow = oldRow;
        this.newRow = newRow;
    }
}
