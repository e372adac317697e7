package com.valsalia.storage;

import java.sql.SQLException;

public abstract class LevelLock extends LockHolder {
    // The access mode the resource is open in.
    //
    protected int accessMode;

    // Whether the subclass is still loading the resource.
    //
    protected boolean initializing = true;

    // 指定一个默认的操作超时值.
    //
    protected int timeout;

    /**
     * 构造一个新的 LevelLock.
     */
    protected LevelLock(
        String key,
        String descr,
        int timeout,
        int level,
        int defaultTimeout
    ) throws SQLException {
        super( key, descr, timeout, level, defaultTimeout );
        // This keeps the constructor's timeout for later operations. It is separate from
        // defaultTimeout, which onLockWait() uses.
        this.timeout = timeout;
    }

    /**
     * 设置资源的访问模式.
     */
    public abstract void setAccessMode( int mode ) throws SQLException;

    public String getDatabaseName() { return getDescription(); }

    /**
     * Whether the resource can be switched to the given access mode.
     */
    public boolean isAccessible( int mode ) throws SQLException
    { return accessMode != mode; }

    /**
     * Closes what the resource holds open; called as its pool drops it.
     */
    public void closeDatabase() throws SQLException {}

    public void close() throws SQLException
    {
        try { closeDatabase(); }
        finally { super.close(); }
    }

    /**
     * Frees the given lock level, leaving the resource in its pool.
     */
    public void returnToPool( int level, int policy ) throws SQLException
    { unlock( level, policy ); }
}
