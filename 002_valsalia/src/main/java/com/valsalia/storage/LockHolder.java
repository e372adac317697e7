/*
 * Makes a locked resource that, when it is still locked after an unlock, either re-registers
 * itself in its owner pool at once or waits through a process-wide LockWaiter. onLockWait turns a
 * timeout of 0 into the constructor's default, treats a negative timeout as "register now", and
 * sends a positive one to one of two static waiters, picked by the shared flag. Both waiters are
 * created lazily under one static monitor, so every instance with the same flag value reuses the
 * same waiter.
 */
package com.valsalia.storage;

import com.valsalia.global.LockWaiter;
import com.valsalia.global.Waitable;

import java.sql.SQLException;

public abstract class LockHolder
    extends LockedResource
    implements Waitable
{
    protected static final int STATE_IDLE = 1;
    protected static final int STATE_INITIALIZING = 2;
    protected static final int STATE_READY = 3;
    protected static final int STATE_CLOSING = 4;

    private static transient Object monitor = new Object();
    private static transient LockWaiter sharedWaiter = null;
    private static transient LockWaiter privateWaiter = null;

    // Defaut level of lock ownership.
    //
    protected static final int DEFAULT_LEVEL = 1;

    /*
     * Variables accessed by derived classes.
     */

    // Whether to use the shared waiter.
    //
    protected boolean shared = true;

    // Default timeout value for the method onLockWait().
    //
    private int defaultTimeout;

    /*
     * Constructor.
     */

    protected LockHolder(
        String key,
        String descr,
        int timeout,
        int level,
        int defaultTimeout
    ) throws SQLException
    {
        super( key, descr, timeout, level );
        this.defaultTimeout = defaultTimeout;
    }

    /*
     * Implementation of Waitable.
     */

    protected void onLockWait( int timeout ) throws SQLException
    {
        // 0 指定默认的超时时间.
        //
        if( timeout == 0 ) timeout = defaultTimeout;

        // 负数参数指示本方法将不等待.
        //
        if( timeout < 0 ) registerKey();
        // 如果是 +x, 则请求等待.
        //
        else
        {
            // The waiter is chosen and lazily created under the monitor, but waitFor is called
            // after the monitor is released, so other holders are not blocked while this one
            // waits.
            LockWaiter waiter = null;
            synchronized( monitor )
            {
                if( shared )
                {
                    if( sharedWaiter == null )
                        sharedWaiter = new LockWaiter();
                    waiter = sharedWaiter;
                }
                else
                {
                    if( privateWaiter == null )
                        privateWaiter = new LockWaiter();
                    waiter = privateWaiter;
                }
            }
            waiter.waitFor( this, DEFAULT_LEVEL, timeout, shared );
        }
    }

    public synchronized void onWaitFinished( int level )
    {
        // Re-registers only for DEFAULT_LEVEL while the resource is open and still locked; any
        // SQLException from registerKey is dropped because this method cannot throw it.
        if( canRelease(level) || level != DEFAULT_LEVEL ) return;
        try
        { registerKey(); }
        catch( SQLException e ) {}
    }

    public boolean canRelease( int level )
    {
        // At the default level, releasable once the lock is closed or no longer held; any other
        // level always counts as releasable.
        return level == DEFAULT_LEVEL?
            lock.isClosed() || ! isLocked() : true;
    }

}
