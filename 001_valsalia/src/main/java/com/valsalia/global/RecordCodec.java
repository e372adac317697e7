package com.valsalia.global;

/**
 * Record fields: a row number stored after a key, most significant byte first so that records
 * sort by it.
 */
public final class RecordCodec {
    private RecordCodec() {
    }

    public static void putInt(int v, byte[] b, int off, int len) {
        ByteCodec.writeIntReversed(v, b, off, len);
    }
}
