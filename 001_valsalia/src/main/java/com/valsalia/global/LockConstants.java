package com.valsalia.global;

/**
 * Lock keys.
 */
public final class LockConstants {

    /** The row link that stands for the whole table: record number 0, which no row has. */
    public static final byte[] TABLE_LINK = new byte[4];

    private LockConstants() {
    }
}
