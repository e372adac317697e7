package com.valsalia.storage;

import java.sql.SQLException;

/**
 * A lock on the region [position, position + length) of a store, held for owner.
 */
public abstract class DataLock {
    protected final Object owner;
    protected final long position;
    protected final long length;
    protected final boolean shared;

    protected DataLock(Object owner, long position, long length, boolean shared) {
        this.owner = owner;
        this.position = position;
        this.length = length;
        this.shared = shared;
    }

    /** Frees the region. */
    protected abstract void unlock() throws SQLException;

    /** Frees the region of lock, if there is one. */
    public static void release(DataLock lock) throws SQLException {
        if (lock != null) {
            lock.unlock();
        }
    }
}
