package com.valsalia.global;

/**
 * Numbers in byte arrays. readX/writeX work on n bytes, least significant first (the byte order
 * of the xls, Paradox header and Access page formats). The xToBytes methods give the
 * most-significant-first form that index keys sort by.
 */
public final class ByteCodec {

    private ByteCodec() {
    }

    /** Reads len bytes (1 to 4) at off; below 4 bytes the value is unsigned. */
    public static int readInt(byte[] b, int off, int len) {
        int v = 0;
        for (int i = len - 1; i >= 0; i--) {
            v = (v << 8) | (b[off + i] & 0xFF);
        }
        return v;
    }

    /** Reads len bytes (1 or 2) at off as a signed short. */
    public static short readShort(byte[] b, int off, int len) {
        return (short) readInt(b, off, len);
    }

    /** Reads len bytes (1 to 8) at off. */
    public static long readLong(byte[] b, int off, int len) {
        long v = 0;
        for (int i = len - 1; i >= 0; i--) {
            v = (v << 8) | (b[off + i] & 0xFFL);
        }
        return v;
    }

    /** Writes the len low bytes of v at off. */
    public static void writeInt(int v, byte[] b, int off, int len) {
        for (int i = 0; i < len; i++) {
            b[off + i] = (byte) (v >> (i << 3));
        }
    }

    /** Writes the len low bytes of v at off. */
    public static void writeLong(long v, byte[] b, int off, int len) {
        for (int i = 0; i < len; i++) {
            b[off + i] = (byte) (v >> (i << 3));
        }
    }

    /** Reads len bytes (1 to 4) at off, most significant first; unsigned below 4 bytes. */
    public static int readIntReversed(byte[] b, int off, int len) {
        int v = 0;
        for (int i = 0; i < len; i++) {
            v = (v << 8) | (b[off + i] & 0xFF);
        }
        return v;
    }

    /** Writes the len low bytes of v at off, most significant first. */
    public static void writeIntReversed(int v, byte[] b, int off, int len) {
        for (int i = 0; i < len; i++) {
            b[off + len - 1 - i] = (byte) (v >> (i << 3));
        }
    }

    public static short unsignedByte(byte b) {
        return (short) (b & 0xFF);
    }

    /** @return v as 2 bytes, least significant first */
    public static byte[] toWordBytes(int v) {
        byte[] b = new byte[2];
        writeInt(v, b, 0, 2);
        return b;
    }

    /** @return v as 8 bytes, least significant first */
    public static byte[] toBytes(long v) {
        byte[] b = new byte[8];
        writeLong(v, b, 0, 8);
        return b;
    }

    /** @return v as 2 bytes, most significant first */
    public static byte[] shortToBytes(short v) {
        return new byte[] {(byte) (v >> 8), (byte) v};
    }

    /** @return v as 4 bytes, most significant first */
    public static byte[] intToBytes(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /** @return v as 8 bytes, most significant first */
    public static byte[] longToBytes(long v) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (v >> ((7 - i) << 3));
        }
        return b;
    }

    /** The inverse of intToBytes. */
    public static int toInt(byte[] b) {
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }
}
