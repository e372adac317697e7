/*
 * Serves reads of a file through one memory-mapped window of at most mapSize bytes, which is
 * remapped on demand, and writes into that window when the bytes fit inside it; otherwise it falls
 * back to the RandomAccessFile. seek only sets filePointer, which read and write then advance.
 * Access modes 0 to 3 open the file "rws" and map it read-write; every other mode is read-only.
 * Region locks live in a RangeLockTable; close nulls the file, table and map, so the lock methods
 * then report the file as closed.
 */
package com.valsalia.storage;

import com.valsalia.global.SQLState;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.SQLException;

class MappedFile extends AbstractDataFile {
    public MappedFile( File file, int mode, int size, int timeOut )
        throws SQLException
    {
        super( file.getName(), mode, timeOut );
        this.file = file;
        this.mapSize = size;
        try
        {
            // "rws" makes every write to content and metadata reach the storage device
            // synchronously.
            raf = new RandomAccessFile( file, modeFor(mode) );
            regionLocks = new RangeLockTable();
        }
        catch( IOException e )
        { throw toSQLException( e ); }
    }

    private static String modeFor( int mode )
    {
        switch( mode )
        {
        case 0:
        case 1:
        case 2:
        case 3:
            return "rws"; // write synchronously
        default:
            return "r";
        }
    }

    // The mapped file.
    //
    private File file = null;

    /*
     * Mapping.
     */

    // Size of one mapped region.
    //
    private int mapSize;

    /*
     * Implementation of DataStore.
     */

    // The RandomAccessFile object.
    //
    private RandomAccessFile raf = null;

    /**
     * @see DataStore#close().
     */
    protected void close() throws SQLException {
        try
        {
            // Closing under lockObject keeps the raf == null checks in the lock methods consistent
            // with close.
            synchronized( lockObject )
            {
                if( raf != null )
                {
                    try { raf.close(); }
                    finally
                    { raf = null; }
                }
            }
        }
        catch( IOException e )
        { throw toSQLException( e ); }
        finally
        {
            // The finally block runs even if raf.close throws, so these references are cleared on
            // every path.
            file = null;
            // 清空临时的读缓冲区.
            //
            scratch = null;
            regionLocks = null;
            mapBuffer = null;
        }
    }

    public void setAccessMode( int mode ) throws SQLException
    {
        // An unchanged mode returns before taking the store lock.
        if( accessMode == mode ) return;
        lock();
        try
        {
            // The file is reopened in the new mode and the window is dropped. With mapLength 0,
            // the next read remaps, and remap picks the map mode from the updated accessMode.
            synchronized( lockObject )
            { raf.close(); raf = null;
            mapBuffer = null; mapLength = 0;
            raf = new RandomAccessFile( file, modeFor(mode) ); }
            accessMode = mode;
        }
        catch( IOException e )
        { throw toSQLException( e ); }
        finally
        { unlock(); }
    }

    public void seek( long pos ) throws SQLException
    { filePointer = pos; }

    public int read( byte[] b, int os, int len ) throws SQLException
    {
        // A negative result (end of file) leaves filePointer unchanged.
        int n = readMapped( filePointer, b, os, len );
        if( n > 0 ) filePointer += n;
        return n;
    }

    public void write( byte[] b, int os, int len ) throws SQLException
    {
        writeMapped( filePointer, b, os, len );
        filePointer += len;
    }

    protected void truncate( long pos ) throws SQLException
    {
        // A window reaching past the new length is dropped. mapLength 0 forces the next read to
        // remap.
        if( mapStart+mapLength > pos )
        {
            mapStart = 0L;
            mapLength = 0;
            mapBuffer = null;
        }

        try
        { RandomAccessFileStore.setRafLength( raf, pos ); }
        catch( IOException e )
        { throw toSQLException( e ); }
    }

    protected long length() throws SQLException
    {
        try
        { return raf.length(); }
        catch( IOException e )
        { throw toSQLException( e ); }
    }

    /*
     * Mapping.
     */

    // The mapped byte buffer.
    //
    private MappedByteBuffer mapBuffer = null;

    // The start position of the mapBuffer.
    //
    private long mapStart = 0;

    // The length of the mapBuffer.
    //
    private int mapLength = 0;

    private long filePointer = 0;

    private static FileChannel.MapMode mapModeFor( int mode )
    {
        switch( mode )
        {
        case 0:
        case 1:
        case 2:
        case 3:
            return FileChannel.MapMode.READ_WRITE;
        default:
            return FileChannel.MapMode.READ_ONLY;
        }
    }

    private int readMapped( long pos, byte[] target, int offset, int len )
        throws SQLException
    {
        // bufferPos < 0 means that pos < mapStart.
        //
        int bufferPos = (int)(pos-mapStart);
        // Reads bypass the map at position 0 before the window and whenever len exceeds one
        // window; for example, with mapSize 4096, len 5000 reads straight from raf.
        if( pos == 0L && bufferPos < 0 || len > mapSize )
        {
            try
            {
                raf.seek( pos );
                return raf.read( target, offset, len );
            }
            catch( IOException e )
            { throw toSQLException( e ); }
        }

        // Whether to go on reading past the mapped region.
        //
        boolean tempBuffer = true;

        // The new window starts at pos rounded down to a mapSize boundary; for example, with
        // mapSize 4096 and pos 10000, start is 8192 and bufferPos is 1808.
        if( bufferPos < 0 || bufferPos >= mapLength )
        {
            long start = pos/mapSize * mapSize;
            remap( start );
            mapStart = start;
            bufferPos = (int)(pos-mapStart);
            // Invalid pos.
            //
            if( mapLength < 0 || bufferPos >= mapLength ) return -1;
            // A short region means the end of the file.
            //
            if( mapLength < mapSize ) tempBuffer = false;
        }

        // Read data.
        //
        int canRead = mapLength-bufferPos;

        if( canRead >= len ) canRead = len;
        mapBuffer.position( bufferPos );
        mapBuffer.get( target, offset, canRead );

        // The rest is read recursively from the byte just past this window, which forces a remap
        // of the next aligned region. For example, with window 8192..12288, pos 12000 and len 500,
        // this window gives 288 bytes and the call at 12288 gives up to 212. A freshly mapped
        // short window marks end of file and stops the recursion.
        if( canRead < len && tempBuffer )
        {
            // Go on reading from the next region.
            //
            int read2 = readMapped(
                mapStart+mapLength, target, offset+canRead, len-canRead
            );
            if( read2 > 0 ) canRead += read2;
        }
        return canRead;
    }

    private void writeMapped( long pos, byte[] target, int offset, int len )
        throws SQLException
    {
        int start = (int)(pos-mapStart);
        // The map is used only when the write starts inside or right at the end of the window and
        // the buffer's capacity holds every byte; any other write goes straight to raf at pos.
        if( mapBuffer != null && start >= 0 && start <= mapLength
            && mapBuffer.capacity() >= start+len )
        {
            // Write data.
            //
            mapBuffer.position( start );
            mapBuffer.put( target, offset, len );

            // mapLength is kept as the furthest written end, so later reads treat those bytes as
            // part of the window.
            if( start+len > mapLength )
                mapLength = start+len;
        }
        else
        {
            try
            {
                raf.seek( pos );
                raf.write( target, offset, len );
            }
            catch( IOException ioe )
            { throw toSQLException( ioe ); }
        }
    }

    private void remap( long start ) throws SQLException
    {
        try
        {
            FileChannel channel = raf.getChannel();
            FileChannel.MapMode mode = mapModeFor( accessMode );
            mapStart = start;

            // The window runs from start to the end of the channel, clamped to mapSize. For
            // example, with size 10000, start 8192 and mapSize 4096, it is 1808 bytes. A negative
            // length means start is past the end; the buffer is dropped and readMapped returns -1.
            mapLength = (int)(channel.size()-mapStart);
            if( mapLength < 0 ) { mapBuffer = null; return; }
            if( mapLength > mapSize ) mapLength = mapSize;

            // Get the target mapped file byte buffer.
            //
            mapBuffer = channel.map( mode, mapStart, mapLength );
        }
        catch( IOException ioe )
        { throw toSQLException( ioe ); }
    }

    /*
     * Locking.
     */

    // Lock table.
    //
    private RangeLockTable regionLocks = null;

    public DataLock lockRegion(
        Object lockObject,
        long start, long len,
        boolean shared, int timeout
    ) throws SQLException
    {
        synchronized( this.lockObject )
        {
            if( raf == null )
                throw SQLState.SQLException(
                    "Failed to access file " + name + " for it has been closed.",
                    393216
                );
        }

        try
        {
            // Only start and timeout reach the table; len and shared are kept in the returned
            // RegionLock.
            if( ! regionLocks.tryLock( start, timeout ) )
                throw SQLState.SQLException(
                    "Failed to lock the data region["
                    + start + "," + (start+len) + "] of " + name,
                    721152
                );
            return new RegionLock( lockObject, this, start, len, shared );
        }
        catch( NullPointerException e )
        {
            // The lock table is gone once the file has been closed.
            //
            throw SQLState.SQLException(
                "Failed to access file " + name + " for it has been closed.",
                393216
            );
        }
    }

    protected void unlockRegion( long start, long len ) throws SQLException
    {
        synchronized( this.lockObject )
        {
            if( raf == null )
                throw SQLState.SQLException(
                    "Failed to access file " + name + " for it has been closed.",
                    393216
                );
            // The table is keyed by start only, so len plays no part in which lock is released.
            regionLocks.unlock( start );
        }
    }

    public boolean isRegionLocked( long start, long len, boolean shared )
        throws SQLException
    {
        synchronized( this.lockObject )
        {
            if( raf == null )
                throw SQLState.SQLException(
                    "Failed to access file " + name + " for it has been closed.",
                    393216
                );
            return regionLocks.isLocked( start );
        }
    }
}
