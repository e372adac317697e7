package com.valsalia.global;

/**
 * The B-tree pages' (sql.IndexNode) names for ByteCodec's integer forms: page fields least
 * significant byte first, pointers and record ids most significant first.
 */
public final class ByteNumbers {
    private ByteNumbers() {
    }

    public static int readInt(byte[] b, int off, int len) {
        return ByteCodec.readInt(b, off, len);
    }

    public static void writeInt(int v, byte[] b, int off, int len) {
        ByteCodec.writeInt(v, b, off, len);
    }

    public static int readPointer(byte[] b, int off, int len) {
        return ByteCodec.readIntReversed(b, off, len);
    }

    public static void writePointer(int v, byte[] b, int off, int len) {
        ByteCodec.writeIntReversed(v, b, off, len);
    }

    public static short unsigned(byte b) {
        return ByteCodec.unsignedByte(b);
    }

    public static byte[] toBytes(int v) {
        return ByteCodec.intToBytes(v);
    }
}
