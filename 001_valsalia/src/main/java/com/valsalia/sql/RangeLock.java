package com.valsalia.sql;

import com.valsalia.storage.DataLock;

/**
 * A lock on a range of a table's rows for an owner; a row is a range of length 1. The table that
 * creates it keeps it among its row locks (BaseTable.lockRow) and frees it by dropping it there,
 * so unlocking has nothing more to free.
 */
public class RangeLock extends DataLock {
    public RangeLock(Object owner, long start, long length, boolean shared) {
        super(owner, start, length, shared);
    }

    protected void unlock() {
    }
}
