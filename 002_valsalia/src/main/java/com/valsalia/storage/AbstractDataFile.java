package com.valsalia.storage;

import com.valsalia.global.SQLState;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base of the stores that own their content: a named file or memory block opened in an access
 * mode, locked for one thread at a time.
 */
abstract class AbstractDataFile extends DataStore {
    protected String name;
    protected int accessMode;
    protected Object handle;
    /** Guards the open state; lockObject is the same object. */
    protected final Object monitor = new Object();
    protected final Object lockObject = monitor;
    protected byte[] scratch;

    private final ReentrantLock threadLock = new ReentrantLock();
    private final int timeout;

    protected AbstractDataFile(String name, int mode, int timeout) {
        this.name = name;
        this.accessMode = mode;
        this.timeout = timeout;
    }

    protected void lock() throws SQLException {
        try {
            if (threadLock.tryLock(Math.max(timeout, 0), TimeUnit.MILLISECONDS)) {
                return;
            }
        } catch (InterruptedException e) {
            // reported as a timeout below
        }
        throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + timeout + " msecs to lock " + name + ".", 721152);
    }

    protected void unlock() {
        threadLock.unlock();
    }

    public boolean isModeSupported(int m) {
        return true;
    }

    public String toString() {
        return name;
    }
}
