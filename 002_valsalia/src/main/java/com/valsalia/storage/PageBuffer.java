package com.valsalia.storage;

import java.sql.SQLException;

/**
 * An append-only page store. It keeps pageCount pages in memory and spills them to a temporary
 * store once the buffer fills.
 */
public class PageBuffer
{
    /**
     * Get count of the pages added.
     */
    protected transient int count;

    public int getBlockCount() { return count; }

    /*
     * Members.
     */

    private OpenOptions options;

    // The temporary storeage object.
    //
    private DataStore store = null;

    // Page size.
    //
    private int pageSize;

    // The buffer storing blocks.
    //
    private byte[] buffer;

    // Page capacity.
    //
    private int pageCount;

    // Amount of the data written.
    //
    private int used = 0;

    // Whether the buffer has been changed and need to write to disk.
    //
    private boolean dirty = false;

    // Start position of data in the buffer.
    //
    private int bufferStart = 0;

    /*
     * Constructor.
     */

    /**
     * Constructs a new PageBuffer with the same parameters as another
     * PageBuffer.
     */
    public PageBuffer( PageBuffer other )
    { this( other.pageSize, other.options, other.pageCount ); }

    /**
     * Constructs a new PageBuffer.
     */
    public PageBuffer( int pageSize, OpenOptions options, int pageCount )
    {
        this.pageSize = pageSize;
        this.options = options;
        this.pageCount = pageCount;
        // With pageSize 4096 and pageCount 8, the buffer is 32768 bytes.
        buffer = new byte[ pageSize*pageCount ];
    }

    /*
     * Operate pages.
     */

    /**
     * Add a block without offset to this buffer.
     */
    public void addBlock( byte[] block ) throws SQLException
    { addBlock( block, 0 ); }

    /**
     * Add a block to this buffer.
     */
    private void addBlock( byte[] block, int offset ) throws SQLException
    {
        // If the buffer in memory is full, flush
        // the contents of the buffer to the temporary store.
        //
        if( used == buffer.length )
        {
            // The buffer is written out before it is reused. It then holds pages starting at page
            // number count.
            flush();
            used = 0;
            bufferStart = count;
        }

        // Add the block to the end of the buffer.
        //
        System.arraycopy( block, offset, buffer, used, pageSize );
        // Exactly pageSize bytes are taken from every block, so a block must hold at least
        // offset+pageSize bytes.
        used += pageSize;
        dirty = true;
        count++;
    }

    /**
     * Flush the cotents of this buffer.
     */
    private void flush() throws SQLException
    {
        // The temporary store is opened only at the first flush of changed data, so small buffers
        // never reach it.
        if( dirty )
        {
            // If no store has been opened, creates a new one.
            //
            if( store == null )
            { store = DataStoreFactory.openTemp( "Nimbus", options ); }

            // Write data to the temporary store.
            //
            store.writeAt( bufferStart*pageSize, buffer, 0, used );
            // Pages sit at pageNum*pageSize in the store: with bufferStart 8 and pageSize 4096,
            // the write lands at 32768.
            dirty = false;
        }
    }

    /**
     * Read a block to the specified target.
     */
    public void read( int pageNum, byte[] target ) throws SQLException
    { readPage( pageNum, 0, target, 0, target.length ); }

    /**
     * Read a page to the specified target.
     */
    private void readPage(
        int pageNum, int offset, byte[] target, int start, int len
    ) throws SQLException
    {
        // Make sure page is in memory cache.
        //
        if( store == null )
            System.arraycopy(
                buffer, pageNum*pageSize+offset, target, start, len
            );
        else
        {
            // Once a store exists, pending pages are written first, because the buffer may be
            // reloaded for reading. Before that, every page is still in the buffer from page 0 on.
            flush();
            // The buffer covers pages bufferStart up to bufferStart+used/pageSize-1. With
            // bufferStart 8 and used 16384, that is pages 8 to 11.
            if( bufferStart > pageNum
                || bufferStart + used/pageSize <= pageNum )
            {
                // Refill the buffer starting at pageNum. used becomes the number of bytes actually
                // read.
                used = store.readAt(
                    pageNum*pageSize, buffer, 0, buffer.length
                );
                bufferStart = pageNum;
            }
            System.arraycopy(
                buffer,
                (pageNum-bufferStart)*pageSize+offset,
                target, start, len
            );
        }
    }

    /**
     * Release this class.
     */
    protected void finalize() { release(); }

    /**
     * Release the resources this class holded.
     */
    public void release()
    {
        // Errors while releasing the store are ignored, since release() also runs from finalize().
        if( store != null )
        {
            try
            { store.release(); }
            catch( SQLException sge ) {}
            store = null;
        }
        options = null;
        buffer = null;
    }
}
