package com.valsalia.global;

/**
 * Shared empty arrays.
 */
public final class Constants {
    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final char[] EMPTY_CHARS = new char[0];

    private Constants() {
    }
}
