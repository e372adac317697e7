package com.valsalia.storage;

import java.sql.SQLException;

/**
 * A DataStore that forwards every operation to inner. Subclasses may shift region offsets through
 * translateOffset().
 */
public abstract class DelegatingCursor extends DataStore
{
    /*
     * Member data.
     */

    // The inner store.
    //
    protected DataStore inner = null;

    /**
     * Returns inner.toString().
     */
    public String toString() { return inner.toString(); }

    /**
     * Constructs a new data store that delegate whatever
     * operations to the given inner store.
     */
    public DelegatingCursor( DataStore inner ) throws SQLException 
    { this.inner = inner; }

    /**
     * Locks the resources of the inner store.
     */
    protected void lock() throws SQLException { inner.lock(); }

    /**
     * Unlocks the resources of the inner store.
     */
    protected void unlock() { inner.unlock(); }

    /**
     * Closes this store, chaining the given exception to any
     * exception thrown while closing.
     */
    protected SQLException closeWithChain( SQLException e )
    {
        // close() is virtual, so a subclass close runs here.
        try
        { close(); }
        catch( SQLException ex )
        { ex.setNextException(e); e = ex; }
        // An error from closing becomes the head of the chain, with the original exception
        // attached behind it.
        return e;
    }

    /**
     * Called by the garbage collector on an object when
     * garbage collection determines that there are no more references to the
     * object.
     * @exception SQLException
     */
    protected void finalize() throws SQLException
    {
        super.finalize();

        // The reference is dropped only after the superclass finalizer has run.
        inner = null;
    }

    /**
     * Closes the inner store.
     */
    protected void close() throws SQLException
    {
        try
        { inner.close(); }
        catch( SQLException e )
        { throw e; }
    }

    /**
     * Returns if the mode is supported.
     */
    public boolean isModeSupported( int mode ) throws SQLException
    { return inner.isModeSupported( mode ); }

    /**
     * Sets the access mode of the inner store.
     */
    public void setAccessMode( int mode ) throws SQLException
    { inner.setAccessMode( mode ); }

    /**
     * Gets the length of the inner store.
     */
    protected long length() throws SQLException { return inner.length(); }

    /**
     * Truncates the inner store.
     */
    protected void truncate( long len ) throws SQLException
    { inner.truncate( len ); }

    /**
     * Gets the posistion offset.
     */
    protected long translateOffset( long fileOffset )
    { return fileOffset; }

    /**
     * Locks specified region using the corresponding region
     * locking method of the inner store.
     */
    public DataLock lockRegion(
        Object lockObject,
        long start, long len,
        boolean shared, int timeout
    ) throws SQLException
    {
        // Only the start is translated; the length passes through unchanged. By default the
        // translation is the identity.
        start = translateOffset( start );
        return inner.lockRegion( lockObject, start, len, shared, timeout );
    }

    /**
     * Returns if a region has been locked.
     */
    public boolean isRegionLocked( long start, long len, boolean shared )
        throws SQLException
    {
        start = translateOffset( start );
        return inner.isRegionLocked( start, len, shared );
    }

    /**
     * Unlocks the specified region of the inner store.
     */
    protected void unlockRegion( long start, long len ) throws SQLException
    {
        start = translateOffset( start );
        inner.unlockRegion( start, len );
    }
}
