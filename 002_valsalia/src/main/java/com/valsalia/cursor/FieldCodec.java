package com.valsalia.cursor;

import com.valsalia.global.ByteCodec;
import com.valsalia.global.SQLState;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;

/**
 * Byte forms of field values: padded text, IEEE doubles and packed decimal (BCD) numbers.
 */
public class FieldCodec {
    /** Nibbles of a BCD field after its first byte: 32 digits in 16 bytes. */
    private static final int DIGITS = 32;

    /** The bytes b[off, off + len) without the trailing pad bytes. */
    public static byte[] trim(byte[] b, int off, int len, byte pad) {
        int end = off + len;
        while (end > off && b[end - 1] == pad) {
            end--;
        }
        byte[] r = new byte[end - off];
        System.arraycopy(b, off, r, 0, r.length);
        return r;
    }

    /** The IEEE bits of v, most significant byte first. */
    public static byte[] numberToBytes(double v) {
        return ByteCodec.longToBytes(Double.doubleToLongBits(v));
    }

    /**
     * Reads a BCD field: byte 0 is 0x40 | scale, with bit 7 set for a number >= 0, then 32 digits
     * (complemented for a negative number), the last scale of them after the point. An all-zero
     * first byte is null.
     */
    public static BigDecimal decodeNumber(byte[] b, int off, int len, int scale) {
        if (b[off] == 0) {
            return null;
        }
        int mask = (b[off] & 0x80) != 0 ? 0 : 0x0F;
        StringBuilder s = new StringBuilder(DIGITS + 1);
        s.append(mask == 0 ? '+' : '-');
        for (int i = 2; i < DIGITS + 2; i++) {
            int nibble = (i % 2 == 0 ? b[off + i / 2] >> 4 : b[off + i / 2]) & 0x0F;
            s.append((char) ('0' + (nibble ^ mask)));
        }
        return new BigDecimal(new java.math.BigInteger(s.toString()), scale);
    }

    /** Writes value with scale digits after the point, in the form decodeNumber reads. */
    public static byte[] encodeNumber(String value, int scale) throws SQLException {
        BigDecimal n = new BigDecimal(value.trim()).setScale(scale, RoundingMode.HALF_EVEN);
        String digits = n.unscaledValue().abs().toString();
        if (digits.length() > DIGITS) {
            throw SQLState.SQLException("The number " + value + " has more than " + DIGITS + " digits.", 139264);
        }
        byte[] r = new byte[DIGITS / 2 + 1];
        r[0] = (byte) ((n.signum() < 0 ? 0x40 : 0xC0) | scale);
        for (int i = 0; i < digits.length(); i++) {
            int nibble = DIGITS + 1 - i;
            r[nibble / 2] |= (digits.charAt(digits.length() - 1 - i) - '0') << (nibble % 2 == 0 ? 4 : 0);
        }
        if (n.signum() < 0) {
            for (int i = 1; i < r.length; i++) {
                r[i] ^= 0xFF;
            }
        }
        return r;
    }
}
