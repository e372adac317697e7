package com.valsalia.global;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A growable byte buffer. Numbers are written least significant byte first; the put and read
 * methods work on a position inside what is already written.
 */
public class DataBuffer extends ByteArrayOutputStream {

    public DataBuffer() {
        super();
    }

    public DataBuffer(int capacity) {
        super(Math.max(capacity, 1));
    }

    /** @return the internal array; its first size() bytes are the content */
    public byte[] getBuffer() {
        return buf;
    }

    /**
     * Grows the content with zero bytes to at least n bytes.
     *
     * @return the internal array, which is then at least n bytes long
     */
    public byte[] ensureCapacity(int n) {
        if (n > buf.length) {
            buf = Arrays.copyOf(buf, Math.max(n, buf.length << 1));
        }
        if (n > count) {
            Arrays.fill(buf, count, n, (byte) 0);
            count = n;
        }
        return buf;
    }

    /** Cuts the content to n bytes, or grows it with zero bytes. */
    public void setLength(int n) {
        ensureCapacity(n);
        count = n;
    }

    @Override
    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    public void writeByte(int v) {
        write(v);
    }

    public void writeShort(int v) {
        write(v);
        write(v >> 8);
    }

    public void writeInt(int v) {
        writeShort(v);
        writeShort(v >> 16);
    }

    public void writeLong(long v) {
        writeInt((int) v);
        writeInt((int) (v >> 32));
    }

    /** Appends the content of another buffer. */
    public void append(DataBuffer other) {
        write(other.buf, 0, other.count);
    }

    /** Adds zero bytes up to a size of n. */
    public void pad(int n) {
        if (n > count) {
            setLength(n);
        }
    }

    /** Inserts one byte at pos, moving the bytes after it up. */
    public void insert(int pos, byte b) {
        ensureCapacity(count + 1);
        System.arraycopy(buf, pos, buf, pos + 1, count - 1 - pos);
        buf[pos] = b;
    }

    public void putByte(int pos, int v) {
        buf[check(pos, 1)] = (byte) v;
    }

    public void putShort(int pos, int v) {
        ByteCodec.writeInt(v, buf, check(pos, 2), 2);
    }

    public void putInt(int pos, int v) {
        ByteCodec.writeInt(v, buf, check(pos, 4), 4);
    }

    public byte readByte(int pos) {
        return buf[check(pos, 1)];
    }

    /** Reads len bytes (1 to 4) at pos, unsigned below 4. */
    public int readInt(int pos, int len) {
        return ByteCodec.readInt(buf, check(pos, len), len);
    }

    private int check(int pos, int len) {
        if (pos < 0 || pos + len > count) {
            throw new ArrayIndexOutOfBoundsException(pos);
        }
        return pos;
    }
}
