package com.valsalia.sql;

/**
 * The side of a statement that tables write their changes through: its transaction, and the
 * pending row images it keeps until the commit.
 */
public interface TransRecord {
    Transaction getTransaction();

    /**
     * Keeps the image of a changed row, pending until the commit.
     */
    void addChange(RowChange change);

    /**
     * A new row id for a pending insert.
     */
    byte[] saveRecord();

    /**
     * The row as this statement sees it: its pending image when it has one, else the row given.
     */
    <T> T mergeRecord(byte[] rowId, T row);

    /**
     * Drops the pending image a logged change left.
     */
    void undo(ChangeRecord change);
}
