package com.valsalia.global;

import java.nio.charset.Charset;

/**
 * Text to and from bytes in a named charset. A null or unknown charset name means the VM's
 * default charset.
 */
public final class StringCodec {

    private StringCodec() {
    }

    static Charset charset(String name) {
        try {
            return name == null ? Charset.defaultCharset() : Charset.forName(name);
        } catch (IllegalArgumentException e) {
            return Charset.defaultCharset();
        }
    }

    public static String decode(byte[] b, String charset) {
        return b == null ? null : new String(b, charset(charset));
    }

    public static String decode(byte[] b, int off, int len, String charset) {
        return new String(b, off, len, charset(charset));
    }

    public static byte[] encode(String s, String charset) {
        return s == null ? null : s.getBytes(charset(charset));
    }
}
