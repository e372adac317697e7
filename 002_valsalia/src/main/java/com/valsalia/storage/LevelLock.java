package com.valsalia.storage;

import java.sql.SQLException;

public abstract class LevelLock extends LockHolder {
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
    public abstract void setResourceMode( int mode ) throws SQLException;
}
