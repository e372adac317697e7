package com.valsalia.storage;

import java.sql.SQLException;

/**
 * 缓存存储管理器
 * Caches one block of the wrapped store for reads; writes go straight
 * through and keep the cached block up to date.
 */
class BufferedDataStore extends DelegatingCursor {
    /**
     * Cached block covering [bufferStart, bufferStart + bufferLength). After a refill, bufferStart
     * is a multiple of bufferSize.
     */
    private byte[] buffer2;
    // data cache size
    private int bufferSize;

    private long bufferStart = 0;
    private int bufferLength = 0;

    private long position = 0;


    /**
     * @param size data cache size in bytes
     */
    public BufferedDataStore(DataStore store, int size) throws SQLException {
        super(store);
        bufferSize = size;
        buffer2 = new byte[bufferSize];
    }

    public void seek(long pos) throws SQLException {
        position = pos;
    }

    public int read(byte[] b, int off, int len) throws SQLException {
        int c = readBuffered(position, b, off, len);
        if (c > 0) {
            position += c;
        }
        return c;
    }

    public void write(byte[] b, int off, int len) throws SQLException {
        writeBuffered(position, b, off, len);
        position += len;
    }

    protected void truncate(long len) throws SQLException {
        // Drops the cache when its block starts at or past the new length.
        if (bufferStart >= len) {
            bufferStart = 0;
            bufferLength = 0;
        } else if (bufferStart + bufferLength > len) {
            bufferLength = (int) (len - bufferStart);
        }
        super.truncate(len);
    }

    /**
     * @param i position of the store
     * @param b the destination with actual data read back
     */
    private int readBuffered(long i, byte[] b, int off, int len) throws SQLException {
        int p = (int) (i - bufferStart);
        // Requests larger than the cache go straight to the wrapped store. So do reads at offset 0
        // while the cache holds a later block.
        if (i == 0 && p < 0 || len > bufferSize) {// cache is not large enough
            inner.seek(i);
            return inner.read(b, off, len);
        }
        boolean bufferContinue = true;
        int read;
        if (p < 0 || p >= bufferLength) {// refill the cache
            // Aligns the refill to a block boundary. With bufferSize 2048, position 5000 loads the
            // block at 4096 and p becomes 904.
            long nbs = i / bufferSize * bufferSize;
            inner.seek(nbs);
            bufferLength = inner.read(buffer2, 0, bufferSize);
            bufferStart = nbs;
            p = (int) (i - bufferStart); // bufferStart is updated.
            if (bufferLength < 0 || p >= bufferLength) {// data source exhausted.
                return -1;
            }
            bufferContinue = bufferLength >= bufferSize; // a short block ends the data
        }
        read = bufferLength - p;
        if (read >= len) {
            read = len;
        }
        System.arraycopy(buffer2, p, b, off, read);
        // If the next block returns -1, nothing is added and only the bytes already copied are
        // counted.
        if (read < len && bufferContinue) {// read items in the continuous next block
            int bu = readBuffered(bufferStart + bufferLength, b, off + read, len - read);
            read += bu > 0 ? bu : 0;
        }
        return read;
    }

    /**
     * @param pos position of the data store
     * @param b   data to be written
     */
    private void writeBuffered(long pos, byte[] b, int off, int len) throws SQLException {
        // The wrapped store always gets the write first, so the cache never holds bytes the store
        // lacks.
        inner.seek(pos);
        inner.write(b, off, len);
        int bpos = (int) (pos - bufferStart);
        if (bpos < 0 || bpos > bufferLength || bufferSize < bpos + len) { // unable to keep consistent
            bufferStart = 0;
            bufferLength = 0;
            return;
        }
        // keep the cached block in step with the write
        System.arraycopy(b, off, buffer2, bpos, len);
        // A write at or past the cached end extends the cache; bpos == bufferLength appends right
        // after it.
        if (bpos + len > bufferLength) {
            bufferLength = bpos + len;
        }
    }
}
