package com.valsalia.storage;

import java.sql.SQLException;

/**
 * A pooled resource that callers lock while they use it.
 */
public interface Lockable {
    /** Takes the lock at the given level; fails when it is not free within the resource's timeout. */
    void acquire(int level) throws SQLException;

    /** Frees the given level. */
    void unlock(int level, int timeout) throws SQLException;

    boolean isLocked();

    boolean isClosed();

    void forceRelease();

    void close() throws SQLException;
}
