package com.valsalia.storage;

/**
 * The growable content of a memory source.
 */
public class MemoryBlocks {
    private byte[] data = new byte[0];
    private long length = 0;

    /**
     * @return the count of bytes copied, or -1 when pos is at or past the end
     */
    public synchronized int read(long pos, byte[] b, int off, int len) {
        if (pos >= length) {
            return len == 0 ? 0 : -1;
        }
        int n = (int) Math.min(len, length - pos);
        System.arraycopy(data, (int) pos, b, off, n);
        return n;
    }

    public synchronized void write(long pos, byte[] b, int off, int len) {
        if (pos + len > data.length) {
            byte[] d = new byte[(int) Math.max(pos + len, data.length * 2L)];
            System.arraycopy(data, 0, d, 0, (int) length);
            data = d;
        }
        if (pos > length) {
            java.util.Arrays.fill(data, (int) length, (int) pos, (byte) 0);
        }
        System.arraycopy(b, off, data, (int) pos, len);
        length = Math.max(length, pos + len);
    }

    public synchronized void setLength(long len) {
        if (len > data.length) {
            write(len, data, 0, 0);
        } else if (len > length) {
            java.util.Arrays.fill(data, (int) length, (int) len, (byte) 0);
        }
        length = len;
    }

    public synchronized long length() {
        return length;
    }
}
