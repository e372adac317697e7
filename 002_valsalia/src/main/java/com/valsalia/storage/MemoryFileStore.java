/*
 * Serves a data store from memory blocks: seek sets a cursor that read and write use and move
 * forward, and truncate and length go straight to the blocks. Region locks are kept in a range
 * lock table that belongs to this store. close drops the blocks and the table, so later lock calls
 * report the store as closed.
 */
package com.valsalia.storage;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * An in-memory data store backed by memory blocks.
 */
class MemoryFileStore extends AbstractDataFile {

    private MemoryBlocks storage = null;

    /**
     * Cursor for read and write. read moves it only by a positive count, and write always moves it
     * by len.
     */
    private long position = 0;

    private RangeLockTable lockTable = null;

    /**
     * Constructor.
     *
     * @see DataStoreFactory#openBase(DataSource, int, int, OpenOptions, int)
     */
    public MemoryFileStore(String name, MemoryBlocks blocks, int mode, int timeout) throws SQLException {
        super(name, mode, timeout);
        this.storage = blocks;
        lockTable = new RangeLockTable();
    }

    /**
     * Drops the references to the blocks and the lock table.
     */
    protected void close() throws SQLException {
        // After this, read, write, truncate and length hit the null storage, while the region lock
        // methods check for null and throw a closed error.
        handle = null;
        storage = null;
        lockTable = null;
    }

    /**
     * Records the new access mode.
     */
    public void setAccessMode(int m) throws SQLException {
        if (accessMode == m) {
            return;
        }
        lock();
        accessMode = m;
        unlock();
    }

    public void seek(long pos) throws SQLException {
        position = pos;
    }

    public int read(byte[] b, int off, int len) throws SQLException {
        int c = storage.read(position, b, off, len);
        if (c > 0) {
            position += c;
        }
        return c;
    }

    public void write(byte[] b, int off, int len) throws SQLException {
        storage.write(position, b, off, len);
        position += len;
    }

    protected void truncate(long len) throws SQLException {
        storage.setLength(len);
    }

    protected long length() throws SQLException {
        return storage.length();
    }

    // ============================ File Range Lock ===============================

    /**
     * Lock on a region of the data source
     */
    public DataLock lockRegion(Object owner, long start, long len, boolean shared, int timeoutms) throws SQLException {
        synchronized (monitor) {
            // The closed check runs under monitor, but tryLock runs outside it. If close clears
            // lockTable in between, the NullPointerException below becomes the same closed error.
            if (storage == null) {
                throw SQLState.SQLException("Failed to access file " + name + " for it has been closed.", 393216);
            }
        }
        try {
            // Only the start offset goes into the table, so len and shared affect only the
            // returned RegionLock and the error message.
            if (!lockTable.tryLock(start, timeoutms)) {
                throw SQLState.SQLException("Failed to lock the data region[" + start + "," + (start + len) + "] of " + name,
                                            721152);
            }
            return new RegionLock(owner, this, start, len, shared);
        } catch (NullPointerException e) {
            throw SQLState.SQLException("Failed to access file " + name + " for it has been closed.", 393216);
        }
    }

    protected void unlockRegion(long start, long size) throws SQLException {
        synchronized (monitor) {
            if (storage == null) {
                throw SQLState.SQLException("Failed to access file " + name + " for it has been closed.", 393216);
            }
            lockTable.unlock(start);
        }
    }

    public boolean isRegionLocked(long position, long size, boolean shared) throws SQLException {
        synchronized (monitor) {
            if (storage == null) {
                throw SQLState.SQLException("Failed to access file " + name + " for it has been closed.", 393216);
            }
            return lockTable.isLocked(position);
        }
    }
}
