package com.valsalia.storage;

import com.valsalia.global.SlotMap;

import java.sql.SQLException;

/**
 * Caches whole pages of inner, keyed by page number. Writes always go through to inner and update
 * any cached copies.
 */
class CachedStream extends DelegatingCursor
{
    private SlotMap pageCache;
    private int pageSize;

    /**
     * Reads may fill the cache up to this many pages. Writes add new pages only while it holds
     * fewer than 50.
     */
    private static final int MAX_PAGES = 350;

    /*
     * Implementation of DataStore.
     */

    private long position = -1;

    // Scratch buffer.
    //
    private byte[] pageBuffer;

    /**
     * Constructs a new CachedStream object that caches pages
     * of the inner store.
     */
    public CachedStream( DataStore dataStore, int pageSize )
        throws SQLException
    {
        super( dataStore );
        pageCache = new SlotMap(497);
        this.pageSize = pageSize;
        pageBuffer = new byte[ pageSize ];
    }

    protected void close() throws SQLException
    {
        // Free the resources of the inner store.
        super.close();

        // Free the resources in the page cache.
        //
        pageCache.clear();
    }

    public void writeTwoBuffersAt(
        long pos, byte[] b1, byte[] b2 ) throws SQLException
    {
        lock();
        try
        {
            seek( pos );

            // pageBuffer is a shared scratch area, so the combined write runs under lock(). For
            // example, 10 plus 20 bytes become one 30-byte write.
            if( b1.length + b2.length <= pageSize )
            {
                // If the two buffers can fit in one page, combine into one write.
                //
                System.arraycopy( b1, 0, pageBuffer, 0, b1.length );
                System.arraycopy( b2, 0, pageBuffer, b1.length, b2.length );
                write( pageBuffer, 0, b1.length + b2.length );
            }
            else
            {
                // Else, write two buffers successively.
                //
                write( b1, 0, b1.length );
                write( b2, 0, b2.length );
            }
        }
        finally
        { unlock(); }
    }

    public void seek( long pos ) throws SQLException
    { position = pos; }

    public int read(
        byte[] b, int offset, int len ) throws SQLException
    { int read = readPage( position, b, offset, len );
      // Only bytes actually read advance the position.
      if( read > 0 ) position+=read;
      return read; }

    public void write(
        byte[] b, int os, int len ) throws SQLException
    {
        int k = 0; int bo = os;

        // Difference between start of page and start pos
        int pageDiff = (int)(position%pageSize);
        // With pageSize 4096 and position 5000, pageDiff is 904, pagePos is 4096, and up to 3192
        // bytes finish that page.
        long pagePos = position - pageDiff;
        // Checks if writing first partial page.
        //
        if( pagePos != position )
        {
            k = pageSize-pageDiff;
            if( k > len ) k = len;
            int hash =(int)(pagePos/pageSize);
            Page sp = (Page)pageCache.get( hash );
            // Writes partial page if in cache.
            //
            if( sp != null )
                System.arraycopy( b, bo, sp.data, pageDiff, k );
            bo+=k;
            pagePos += pageSize;
        }
        // Updates the cached pages page by page.
        //
        while( k < len )
        {
            int diff = pageSize;
            if( diff > len-k )
                diff = len-k;
            int hash = (int)(pagePos/pageSize);
            // Updates cache page if its in the cache.
            //
            Page sp = (Page)pageCache.get( hash );
            if( sp != null )
                System.arraycopy( b, bo, sp.data, 0, diff );
            // If cache not full, add the whole page.
            //
            else if( diff == pageSize
                && pageCache.size() < 50 )
            {
                sp = new Page( new byte[pageSize] );
                System.arraycopy( b, bo, sp.data, 0, diff );
                pageCache.put( hash, sp );
            }
            k += diff;
            bo += diff;
            pagePos += pageSize;
        }

        // Writes to the inner stream.
        //
        inner.seek( position );
        // The inner store always receives the full data, whatever the cache held.
        inner.write( b, os, len );
        position+=len;
    }

    protected void truncate( long len ) throws SQLException
    {
        // Clears the page cache.
        //
        pageCache.clear();

        super.truncate( len );
    }

    private int readPage( long pos, byte[] b, int offset, int len )
        throws SQLException
    {
        long pagePos = (pos/pageSize)*pageSize;
        // The cache key is the page number: pos 5000 with pageSize 4096 gives page 1.
        int hash = (int)(pagePos/pageSize);

        Page sp = (Page)pageCache.get( hash );
        boolean fullRead = true;

        int bytesRead = 0;
        if( sp == null )
        {
            // Creates the page object.
            //
            if( pageCache.size() < MAX_PAGES )
                sp = new Page( new byte[pageSize] );
            // If the page cache is full...
            // Steals an entry from the cache...
            else
                sp = (Page)pageCache.evict();

            // Read the page from the inner store.
            //
            inner.seek( pagePos );
            bytesRead = inner.read( sp.data, 0, pageSize );

            // Only full pages are cached. A short last page is used once, and fullRead false stops
            // the read from continuing past it.
            if( bytesRead == pageSize )
            // Add to cache if we read a full page.
            //
                pageCache.put( hash, sp );
            else if( bytesRead < 0 )
            // Set everything to return EOF
                return -1;
            else fullRead = false;
        }
        else bytesRead = pageSize;

        // These are the bytes available from pos within the page. With pagePos 4096, bytesRead
        // 4096 and pos 5000, k is 3192.
        int k = (int)(pagePos+bytesRead - pos);
        if( k < 0 ) return -1;
        if( k >= len ) k = len;

        // Copies the page into the result.
        //
        System.arraycopy( sp.data,
            (int)(pos-pagePos), b, offset, k );

        if( k < len && fullRead )
        {
            // Continue into the next page. An end-of-file result there keeps the bytes already
            // copied.
            int l = readPage( pos+k, b, offset+k, len-k );
            if( l > 0 ) k+=l;
        }
        return k;
    }
}
