package com.valsalia.storage;

import com.valsalia.global.LongList;

import java.sql.SQLException;

/**
 * Maps logical offsets onto physical ranges. Logical offsets run through the ranges back to back,
 * in the order they were added.
 */
public class RangeMap
{
    // The list of lock start points.
    //
    private LongList lockStarts = new LongList(16);

    // The list of lock lengths.
    //
    private LongList lockLengths = new LongList(16);

    // Total length of the ranges.
    //
    private int totalLength;

    /**
     * Get total length of the ranges.
     */
    public int getTotalLength() { return totalLength; }

    /**
     * Adds the given range to this map.
     */
    public void addRange( long start, long len )
    {
        // Zero and negative lengths add nothing.
        if( len <= 0 ) return;

        // If appending to a previous range, increment length of the
        // previous range.
        if( lockLengths.size() > 0 )
        {
            int last = lockStarts.size()-1;
            long currentStart = lockStarts.get( last );
            long currentLen = lockLengths.get( last );

            // A range that starts exactly where the last one ends is merged. Last (100,50) plus
            // (150,20) becomes (100,70).
            if( currentLen == start-currentStart )
            {
                lockLengths.set( last, currentLen+len );
                totalLength += len;
                return;
            }
        }

        // This range does not append to a previous range, add new range.
        lockStarts.add( start );
        lockLengths.add( len );
        totalLength += len;
    }

    /**
     * Copies the range info from the existing object.
     */
    public void copyRanges( RangeMap other, long start, long len )
    {
        if( len <= 0 ) return;

        // For each range in other, see if they overlap the given range.
        // If they do, add the overlap of this range to the end of
        // this new list.
        for( int i=0,offset=0; i<other.lockLengths.size()
            && offset<=start+len; offset+=other.lockLengths.get(i), i++ )
        {
            // offset is the logical start of range i. With ranges (1000,10),(2000,10), start 15
            // and len 3, range 0 is skipped and range 1 gives (2005,3).
            if( offset+other.lockLengths.get( i ) < start )
                continue;
            long newStart = other.lockStarts.get( i )+start-offset;
            // A range ending exactly at start yields a length of 0, which addRange() ignores.
            long newLength = other.lockLengths.get( i )-(start-offset);
            if( newLength > len ) newLength = len;
            addRange( newStart, newLength );
            len -= newLength;
            if( len <= 0 ) break;
            start += newLength;
        }
    }

    /*
     * Helper variables for readRanges.
     */

    // Temporarily store bytes read.
    //
    private byte[] singleByte = new byte[ 1 ];

    // This stores the position for the last position we
    // validated ranges for.
    //
    private int lastPos = 0;

    // Caches the last lock range we read.
    //
    private int lastIndex = 0;

    /**
     * Reads one byte at the given position of the ranges.
     * Returns the byte, or -1 if nothing could be read.
     */
    public synchronized int readByte( long pos, DataStore store )
        throws SQLException
    {
        // Read one byte.
        //
        return readRange( pos, singleByte, 0, 1, store ) <= 0?
            -1 : singleByte[0] & 0xff;
    }

    /**
     * This method will check to see that the position
     * we are about to read is in the correct lock
     * range.  If so, the bytes will be read; the number
     * of bytes read is returned.
     */
    public synchronized int readRange(
        long pos, byte[] b, int offset, int len, DataStore store
    ) throws SQLException
    {
        int totalBytesRead = 0;

        // Iterate through lockLengths and starts.  We
        // check each range to see if it contains the
        // bytes we want to read.
        //
        if( len > 0 )
        {
            // Restart from the first range if pos lies before lastPos.
            if( lastPos > pos ) { lastPos = lastIndex = 0; }

            // lastPos is the logical start of range lastIndex. It persists between calls, so
            // forward reads resume at the cached range.
            while( lastIndex < lockLengths.size() && lastPos <= pos+len )
            {
                if( lastPos+lockLengths.get(lastIndex) >= pos )
                {
                    // With the range at logical 10 starting at physical 2000, pos 15 reads from
                    // 2005.
                    long dataLoc = lockStarts.get( lastIndex )
                        + pos-lastPos;
                    int lenToRead = (int)
                        (lockLengths.get( lastIndex )-(pos-lastPos));
                    if( lenToRead > len ) lenToRead = len;
                    store.readAt( dataLoc, b, offset, lenToRead );
                    totalBytesRead += lenToRead;
                    len -= lenToRead;
                    // Stopping here leaves lastIndex on this range, so the next sequential read
                    // continues inside it.
                    if( len <= 0 ) break;
                    offset += lenToRead;
                    pos += lenToRead;
                }
                // Advance past this range whether or not it was read.
                lastPos += lockLengths.get( lastIndex++ );
            }
        }

        // This is less than len when the ranges run out, and 0 when len is not positive.
        return totalBytesRead;
    }
}
