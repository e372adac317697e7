package com.valsalia.storage;

import com.valsalia.global.SQLState;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * 通用存取类DataStore，由具体的类实现
 */
public abstract class DataStore {
    /**
     * 4-byte scratch buffer used by the single byte and int read/write helpers.
     */
    protected byte[] buffer = new byte[4];

    // ========== low level I/O operations (used by subclass) ========

    /**
     * Moves the file pointer.
     *
     * @param pos position, offset from the beginning of the file
     */
    public abstract void seek(long pos) throws SQLException;

    /**
     * 读入字节
     * <p/>
     * Read bytes, return the count of bytes transported
     */
    public abstract int read(byte[] b, int offset, int len) throws SQLException;

    /**
     * 写入字节
     * <p/>
     * Write bytes, advancing the file pointer
     */
    public abstract void write(byte[] b, int offset, int len) throws SQLException;

    /**
     * 数据加锁
     * <p/>
     * Lock the data source for the calling thread.
     */
    protected abstract void lock() throws SQLException;

    /**
     * 释放锁
     * <p/>
     * Unlock the data source.
     */
    protected abstract void unlock();

    /**
     * 设置权限
     * <p/>
     * Changes the data source's access mode.
     *
     * @param m the data store's new access mode
     */
    public abstract void setAccessMode(int m) throws SQLException;

    /**
     * 验证权限
     * <p/>
     * Check whether specified access mode is supported.
     *
     * @param m intended data accessing mode
     */
    public abstract boolean isModeSupported(int m) throws SQLException;

    /**
     * 数据流关闭
     * <p/>
     * Close the data source.
     */
    protected abstract void close() throws SQLException;

    /**
     * Sets the length of the data source to exactly len.
     */
    protected abstract void truncate(long len) throws SQLException;

    /**
     * Length of data source, internal method
     */
    protected abstract long length() throws SQLException;

    // ========== Middle Layer Code (writing on basic layer) ============

    /**
     * 读入字节
     * <p/>
     * Read a single byte, the buffer is reused for speedup
     *
     * @return original byte read, or -1 if nothing was read
     */
    protected final int readByte() throws SQLException {
        // Masking with 0xFF keeps a read byte in 0..255, so a stored 0xFF comes back as 255 and
        // never as the -1 end marker.
        if (read(buffer, 0, 1) > 0) {
            return (buffer[0] & 0xFF);
        }
        // A count of zero or -1 from read both end up here as -1.
        return -1;
    }

    /**
     * 写入字节
     * <p/>
     * Write a single byte
     *
     * @param b the byte to be written
     */
    protected final void writeByte(int b) throws SQLException {
        // Only the low 8 bits of b are kept, so 0x1FF is written as 0xFF.
        buffer[0] = (byte) b;
        write(buffer, 0, 1);
    }

    /**
     * Write int value
     *
     * @param i the int value to be written
     */
    protected final void writeInt(int i) throws SQLException {
        // This overwrites the shared scratch buffer. Callers hold lock() around the seek and this
        // write, as writeIntAt does.
        com.valsalia.global.ByteCodec.writeInt(i, buffer, 0, 4);
        write(buffer, 0, 4);
    }

    /**
     * Same as writeInt, but with the byte order that ByteCodec.writeIntReversed produces.
     */
    protected final void writeIntReversed(int i) throws SQLException {
        com.valsalia.global.ByteCodec.writeIntReversed(i, buffer, 0, 4);
        write(buffer, 0, 4);
    }

    /**
     * Exclusively read data at desired position into a buffer.
     *
     * @return actual bytes read
     */
    public final int readAt(long position, byte[] b) throws SQLException {
        return readAt(position, b, 0, b.length);
    }

    /**
     * Exclusively write data at desired position from a buffer.
     */
    public final void writeAt(long position, byte[] b) throws SQLException {
        writeAt(position, b, 0, b.length);
    }

    /**
     * Exclusively write an int value at desired position.
     */
    public void writeIntAt(long position, int i) throws SQLException {
        // Seek and write run under one lock, so no other caller can move the shared file pointer
        // between them. The finally block unlocks even when seek or write throws.
        lock();
        try {
            seek(position);
            writeInt(i);
        } finally {
            unlock();
        }
    }

    /**
     * Exclusively write an reversed int value at desired position.
     */
    public void writeIntReversedAt(long position, int i) throws SQLException {
        lock();
        try {
            seek(position);
            writeIntReversed(i);
        } finally {
            unlock();
        }
    }

    /**
     * Copies the stream to this store at position in 4096-byte chunks until the stream reports -1.
     * The stream is not closed here. An IOException from it is rethrown as an SQLException.
     */
    public void copyFrom(long position, InputStream is) throws SQLException {
        lock();
        try {
            seek(position);
            byte[] buf = new byte[4096];
            int read;
            while ((read = is.read(buf, 0, buf.length)) != -1) {
                write(buf, 0, read);
            }
        } catch (IOException e) {
            throw SQLState.SQLException(null, e, 393216);
        } finally {
            unlock();
        }
    }

    /**
     * Copies all of store, from its offset 0, to this store at position, stopping when
     * store.readAt returns -1. This store stays locked for the whole copy, while the other store
     * takes its own lock once per chunk.
     */
    public void copyFrom(long position, DataStore store) throws SQLException {
        lock();
        try {
            seek(position);
            byte[] buf = new byte[4096];
            int i = 0;
            int read;
            while ((read = store.readAt(i, buf, 0, buf.length)) != -1) {
                i += read;
                write(buf, 0, read);
            }
        } finally {
            unlock();
        }
    }

    /**
     * Exclusively read data at desired position into a buffer.
     *
     * @return actual bytes read
     */
    public final int readAt(long position, byte[] b, int offset, int len) throws SQLException {
        // The count may be less than len, or -1 at the end, as the subclass read reports, so
        // callers must check it.
        lock();
        try {
            seek(position);
            return read(b, offset, len);
        } finally {
            unlock();
        }
    }

    /**
     * Exclusively write data at desired position from a buffer.
     */
    public void writeAt(long position, byte[] b, int offset, int len) throws SQLException {
        lock();
        try {
            seek(position);
            write(b, offset, len);
        } finally {
            unlock();
        }
    }

    /**
     * 只读模块，原始字节读入
     * <p/>
     * Exclusively read a byte at desired position.
     *
     * @return original byte read
     */
    public final int readByteAt(long position) throws SQLException {
        lock();
        try {
            seek(position);
            return readByte();
        } finally {
            unlock();
        }
    }

    /**
     * Exclusively write a byte at desired position.
     *
     * @param b the byte to be written
     */
    public final void writeByteAt(long position, int b) throws SQLException {
        lock();
        try {
            seek(position);
            writeByte(b);
        } finally {
            unlock();
        }
    }

    public void writeTwoBuffers(long pos, byte[] b1, byte[] b2) throws SQLException {
        lock();
        try {
            seek(pos);
            write(b1, 0, b1.length);
            write(b2, 0, b2.length);
        } finally {
            unlock();
        }
    }

    /**
     * Exclusively write a pair of buffers at consecutive positions,
     * the second is written immediately after the first.
     */
    public void writeTwoBuffersAt(long position, byte[] s1, byte[] s2) throws SQLException {
        // Both writes run under one lock, so s2 lands directly after s1 with no other write in
        // between.
        lock();
        try {
            seek(position);
            write(s1, 0, s1.length);
            write(s2, 0, s2.length);
        } finally {
            unlock();
        }
    }

    /**
     * Exclusively assign two int values and a buffer to consecutive positions.
     */
    public void writeIntPairAt(long position, int i1, int i2, byte[] buf) throws SQLException {
        // Layout is i1 at position, i2 at position + 4 and buf from position + 8. With position
        // 100, buf starts at 108.
        lock();
        try {
            seek(position);
            writeInt(i1);
            writeInt(i2);
            write(buf, 0, buf.length);
        } finally {
            unlock();
        }
    }

    /**
     * Exclusively assign a buffer and a byte value to consecutive positions.
     */
    public void writeBufferThenByteAt(long position, byte[] buf, byte b) throws SQLException {
        // b lands at position + buf.length.
        lock();
        try {
            seek(position);
            write(buf, 0, buf.length);
            writeByte(b);
        } finally {
            unlock();
        }
    }

    /**
     * 结束资源使用
     * <p/>
     * Release system resource, causing the data store to close.
     */
    public void release() throws SQLException {
        close();
    }

    /**
     * Closes the store after failure b. If closing also fails, the close error is returned with b
     * chained behind it; otherwise b itself is returned.
     */
    protected SQLException closeWithChain(SQLException b) {
        try {
            close();
        } catch (SQLException e) {
            e.setNextException(b);
            return e;
        }
        return b;
    }

    /**
     * Wraps the IOException text with state 393216 and closes the store. A failure while closing
     * is chained as the next exception.
     */
    protected SQLException toSQLException(IOException e) {
        SQLException b = SQLState.SQLException(e.toString(), 393216);
        try {
            close();
        } catch (SQLException s) {
            b.setNextException(s);
        }
        return b;
    }

    protected void finalize() throws SQLException {
        close();
    }

    // =========== high level operations (locked read/write) ============

    /**
     * data store的长度查看
     * <p/>
     * Size of this data source
     */
    public long size() throws SQLException {
        lock();
        try {
            return length();
        } finally {
            unlock();
        }
    }

    /**
     * Copies the bytes up to the next line end into the output.
     *
     * @return total read bytes, line end included
     */
    public int copyLineTo(long position, com.valsalia.global.DataBuffer buffer, byte[] bufut) throws SQLException {
        // Reads chunks of bufut.length bytes from position and copies bytes into buffer up to the
        // first '\r' or '\n'. The line end is counted but not copied, and "\r\n" counts as two.
        // Example: "ab\r\ncd" returns 4 and writes "ab". With no line end, every byte to the end
        // is copied and counted.
        final byte rT = (byte) '\r';
        final byte NT = (byte) '\n';
        byte b;
        int len, count = 0;
        boolean got = false;
        while ((len = readAt(position, bufut)) > 0 && !got) {
            position += len;
            for (int i = 0; i < len; i++) {
                count++;
                b = bufut[i];
                if (b == rT || b == NT) {
                    got = true;
                    if (b == rT) {
                        // When '\r' is the last byte of a chunk, the next chunk is read so that a
                        // '\n' at its start is still counted.
                        if (++i == len) {// \r is the last
                            i = 0;
                            len = readAt(position, bufut);
                        }
                        if (len > 0 && bufut[i] == NT) {// \r\n
                            count++;
                        }
                    }
                    break;
                } else {
                    buffer.write(bufut, i, 1);
                }
            }
        }
        return count;
    }

    /**
     * Truncate the file.
     */
    public void truncateAt(long pos) throws SQLException {
        lock();
        try{
            truncate(pos);
        }finally{
            unlock();
        }
    }

    // ======== lock related methods ============
    /**
     * Lock on a region of the data source
     *
     * @param owner     the lock's owner
     * @param position  position of starting of the locked region
     * @param size      length of the region, the region is [position, position + size)
     * @param shared    whether is a shared lock (read lock)
     * @param timeoutms timeout in millis
     */
    public abstract DataLock lockRegion(Object owner, long position, long size, boolean shared, int timeoutms) throws SQLException;

    /**
     * Test whether a certain region is locked.
     *
     * @param position position of starting of the region
     * @param size     length of the region, the region is [position, position + size)
     * @param shared   whether is a shared lock (read lock)
     */
    public abstract boolean isRegionLocked(long position, long size, boolean shared) throws SQLException;

    /**
     * 数据源解锁
     * <p/>
     * Unlock a region of the data source.
     *
     * @param position position of starting of the region
     * @param size     length of the region, the region is [position, position + size)
     */
    protected abstract void unlockRegion(long position, long size) throws SQLException;
}
