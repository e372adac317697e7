package com.valsalia.storage;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * A resource named by key that holds a ResourceLock from construction on. Subclasses supply the
 * pool that owns it.
 */
public abstract class LockedResource implements Lockable
{
    /*
     * Public interface.
     */

    // Get description of the resource.
    //
    public String getDescription() { return description; }

    // Append the key of the resource to specifed string buffer.
    //
    public StringBuffer appendKey( StringBuffer buffer )
    { return buffer.append(key); }

    /*
     * Child should supply the methods. 
     */

    // Get the type name of the resource.
    //
    protected String getTypeName() { return "object"; }

    /*
     * Members.
     */

    // Description of the resource.
    //
    private String description = null;

    /*
     * Variables accessed by derived classes.
     */

    // The key.
    //
    protected String key = null;

    // The lock.
    //
    protected ResourceLock lock = null;

    /*
     * Constructor. 
     */

    public LockedResource(
        String key,
        String descr,
        int timeout,
        int level
    ) throws SQLException
    {
        // Class initialization.
        //
        this.key = key;
        this.description = descr;
        // The lock must exist before acquire(), because checkOpen() reads it.
        this.lock = new ResourceLock( level );

        // Acquire the lock.
        //
        acquire( timeout );
    }

    /*
     * Implementation of Lockable.
     */

    protected void finalize() throws SQLException { close(); }

    /**
     * Ensure that this resource is still open, else throw a SQLException. 
     */
    public void checkOpen() throws SQLException
    {
        // Code 393216 is also what MappedFile raises for a closed file.
        if( lock.isClosed() )
            throw SQLState.SQLException(
                "Failed to access " + getTypeName() + " "
                + description + " for it has been closed.",
                393216
            );
    }

    /**
     * Requests the lock of the resource. 
     */
    public void acquire( int timeout ) throws SQLException
    {
        // Ensure that this resource is still open.
        //
        checkOpen();

        // Acquire the lock.
        //
        try
        {
            lock.acquire( timeout );
        }
        catch( InterruptedException e )
        {
            // Interruption is reported as an SQLException with code 721152, the same code used for
            // a failed region lock.
            throw SQLState.SQLException(
                "Failed to acquire " + getTypeName() + " " + description,
                e, 721152
            );
        }
    }

    /**
     * Releases the given level of the lock; if the resource is
     * still locked afterwards, calls onLockWait.
     */
    public synchronized void unlock( int level, int timeout )
        throws SQLException
    {
        // The instance is synchronized so that the release and the following isLocked() check see
        // the same lock state.
        if( lock != null )
        {
            // Release only the given level. If other holders keep the resource locked,
            // onLockWait() decides whether to wait.
            lock.release( level );

            // If this resource is still locked?
            //
            if( lock.isLocked() ) onLockWait( timeout );
        }
    }

    /**
     * Called when this resource is still locked after an unlock.
     */
    protected void onLockWait( int timeout ) throws SQLException
    { registerKey(); }

    /**
     * Register this resource under its key in the owner pool.
     */
    protected void registerKey() throws SQLException
    { getOwner().put( key, this ); }

    /**
     * Get the owner of the resource.
     */
    protected abstract ObjectPool getOwner();

    /**
     * Whether this resource is still open.
     */
    public boolean isClosed() { return lock.isClosed(); }

    /**
     * Removes this resource from its owner pool.
     */
    public void close() throws SQLException
    { getOwner().remove(this); }

    /**
     * Force the lock to be released.
     */
    public synchronized void forceRelease()
    { lock.forceRelease(); }

    /* 
     * Whether this resource is locked by certain clients.
     */
    public boolean isLocked() { return lock.isLocked(); }

    /**
     * Get the owner of the lock.
     */
    public Object getLockOwner() { return null; }

    /**
     * Change the level of the lock.
     */
    public void changeLockLevel( int targetLevel, int timeout )
        throws SQLException
    {
        checkOpen();
        try
        {
            // The closed check runs first, so a closed resource fails with code 393216 rather than
            // with a lock error.
            lock.changeLevel( targetLevel, timeout );
        }
        catch( InterruptedException e )
        {
            throw SQLState.SQLException(
                "Failed to change lock level",
                e, 721152
            );
        }
    }
}
