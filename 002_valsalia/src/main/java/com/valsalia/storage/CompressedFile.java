/*
 * Keeps compressed files in a static pool keyed by source path and block size, and each file holds
 * an archive reader handle that a small state machine opens. acquire takes a file from the pool
 * and reports a null result as a timeout, and releaseHandle gives the file back. The constructor
 * blocks in awaitInitialized until the handle is open. Closing returns the state to idle, so the
 * handle can be opened again.
 */
package com.valsalia.storage;

import com.valsalia.archive.ArchiveReader;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * A pooled compressed file whose content is reached through a compression engine.
 */
public class CompressedFile extends LevelLock {

    // no handle open
    protected static final int STATE_IDLE = 1;

    // the handle is being opened, other callers wait
    protected static final int STATE_INITIALIZING = 2;
    // the handle is open and may be used
    protected static final int STATE_READY = 3;
    // the handle is being closed
    protected static final int STATE_CLOSING = 4;
    private int blockSize;

    /*
     * Shared pool of compressed files
     */
    private static transient ObjectPool pool = new ObjectPool(new PoolFactory());
    private static int poolCapacity = 6;


    protected String getTypeName() {
        return "compress file";
    }

    /**
     * Container of compressed content
     */
    public DataSource source = null;
    public ArchiveReader handle = null;
    /**
     * Goes from IDLE to INITIALIZING to READY in awaitInitialized, and through CLOSING back to
     * IDLE in closeHandleNow.
     */
    private int state = STATE_IDLE;

    /*
     * Initial creation of the data store
     */
    protected CompressedFile(String name, DataSource ds, int mode, int block, OpenOptions options) throws SQLException {
        super(name, ds.getLocation(), mode, options.timeout, options.poolPolicy);
        blockSize = block;
        source = ds;
        awaitInitialized(options);
    }

    protected ObjectPool getOwner() {
        return pool;
    }

    protected static final void clearPool() {
        pool.clear();
    }

    /*
     * Takes the compressed file of the source from the pool,
     * failing when none is available within the options' timeout.
     */
    public static final CompressedFile acquire(DataSource source) throws SQLException {
        int block = 4096; // 4Kb
        int limit = poolCapacity;
        // The block size is appended as one char, so the same path with a different block size
        // gives a different key.
        String key = source.getPath() + (char) block;
        Object poolable = pool.acquire(key, block, source, limit, source.getOptions());
        // A null from the pool is reported as a timeout, and the message carries the options'
        // timeout value.
        if (poolable == null) {
            int timeout = source.getOptions().timeout;
            throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + timeout + " msecs to open a database of " + source.getLocation() + ".", 721152);
        }
        return (CompressedFile) poolable;
    }

    public static final void releaseHandle(CompressedFile file, OpenOptions options) throws SQLException {
        if (file != null) {
            file.returnToPool(poolCapacity, options.poolPolicy);
        }
    }


    /**
     * 关闭压缩引擎句柄，由池统一管理
     */
    public void closeDatabase() throws SQLException {
        try {
            closeHandleNow();
        } finally {
            handle = null;
        }
    }

    private synchronized void closeHandleNow() throws SQLException {
        try {
            state = STATE_CLOSING;
            if (handle != null) {
                try {
                    handle.close2();
                } finally {
                    handle = null;
                }
            }
        } finally {
            state = STATE_IDLE;
        }
    }

    protected synchronized void awaitInitialized(OpenOptions options) throws SQLException {
        checkOpen();
        int interval = 20;
        int waited = 0;
        // In state IDLE this call opens the handle itself and then leaves the loop. In any other
        // state it sleeps in 20 ms steps until the state is READY. An interrupted sleep adds
        // nothing to waited.
        while (state != STATE_READY) {
            if (state == STATE_IDLE) {
                state = STATE_INITIALIZING;
                try {
                    openHandle(options);
                    state = STATE_READY;
                } finally {
                    // If openHandle throws, the state goes back to IDLE, so a later call can try
                    // again instead of waiting on INITIALIZING.
                    if (state != STATE_READY) {
                        state = STATE_IDLE;
                    }
                }
                break;
            }
            int timeout = options.timeout;
            // The wait never ends sooner than 5000 ms. With a 1000 ms timeout the loop still gives
            // up only once waited passes 5000, which is after 251 sleeps.
            if (timeout < 5000) {
                timeout = 5000;
            }
            try {
                Thread.sleep(interval);
                waited += interval;
            } catch (InterruptedException e) {
                ;
            }
            if (waited > timeout) {
                throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + timeout + " msecs to initialize a database of " + getDatabaseName() + ".", 721152);
            }
        }
    }

    public synchronized void setAccessMode(int m) throws SQLException {
        checkOpen();
        // RandomAccessFileStore maps modes 0 to 3 to "rw", and this file refuses all of them. Any
        // other value is stored.
        switch (m) {
            case 0:
            case 1:
            case 2:
            case 3:
                throw SQLState.SQLException("Failed to upgrade the access mode of database " + getDatabaseName() + " from \"r\" to \"rw\"", 393216);
            default:
                accessMode = m;
        }
    }

    protected void openHandle(OpenOptions options) throws SQLException {
        handle = ArchiveReader.open(source);
    }
}
