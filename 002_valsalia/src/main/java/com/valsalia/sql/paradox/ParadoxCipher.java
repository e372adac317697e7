/*
 * Scrambles and unscrambles data in whole 256-byte blocks, and derives a 32-bit checksum from a
 * key. Each block step moves bytes through a permutation table and XORs them with entries from
 * three lookup tables. The public-to-package `decode` and `encode` methods split a 16-bit seed
 * into a low byte and a high byte that shift the key and mask lookups. The block routines and key
 * expansion share one static buffer under a lock, so source and target may be the same array.
 */
package com.valsalia.sql.paradox;

import com.valsalia.global.ByteCodec;

class ParadoxCipher {
    private static final short[] keyTable = new short[0];
    private static final short[] maskTable = new short[0];
    private static final short[] permutationTable = new short[0];
    /**
     * Scratch space for one block, shared by every thread; it is only touched inside `synchronized
     * (buffer)`, and results are copied out only after all 256 bytes are written.
     */
    private static byte[] buffer = new byte[256];

    /**
     * Gathers: output byte `index` comes from source byte `position`, where `position =
     * (permutationTable[index] - rotation) & 0xFF`. It is XORed with key, mask and permutation
     * entries whose shifted indexes wrap modulo 256. `encodeBlock` scatters with the same
     * `position` and XOR terms, so it undoes this routine when given equal shifts.
     */
    private static void decodeBlock(byte[] source, int sourceOffset, byte[] target, int targetOffset, short keyShift, short maskShift, short permutationShift, short rotation) {
        synchronized (buffer) {
            for (short index = 0; index < 256; index = (short)(index + 1)) {
                short position = (short)(permutationTable[index] - rotation & 0xFF);
                buffer[index] = (byte)(source[position + sourceOffset] ^ keyTable[index + keyShift & 0xFF] ^ maskTable[position + maskShift & 0xFF] ^ permutationTable[position + permutationShift & 0xFF]);
            }
            System.arraycopy(buffer, 0, target, targetOffset, 256);
        }
    }

    /**
     * Only whole blocks are processed: for length 1000, `blockCount` is 3 and the last 232 bytes
     * are left untouched. In this variant the permutation shift is the block number, so each block
     * is scrambled differently.
     */
    static void decode(byte[] source, byte[] target, int seed, int length, short rotation) {
        short low = (short)(seed & 0xFF);
        short high = (short)(seed >> 8 & 0xFF);
        int blockCount = length >> 8;
        for (short block = 0; block < blockCount; block = (short)(block + 1)) {
            ParadoxCipher.decodeBlock(source, block << 8, target, block << 8, low, high, block, rotation);
        }
    }

    /**
     * Unlike the overload above, every block uses the same permutation shift `low + 1` and
     * rotation `high + 1`. For seed 0x0102 that gives key shift 2, mask shift 1, permutation shift
     * 3 and rotation 2.
     */
    static void decode(byte[] source, byte[] target, int seed, int length) {
        short low = (short)(seed & 0xFF);
        short high = (short)(seed >> 8 & 0xFF);
        int blockCount = length >> 8;
        for (short block = 0; block < blockCount; block = (short)(block + 1)) {
            ParadoxCipher.decodeBlock(source, block << 8, target, block << 8, low, high, (short)(low + 1), (short)(high + 1));
        }
    }

    /**
     * Scatters where `decodeBlock` gathers: input byte `index` lands at `position`, and the XOR
     * terms depend on the same `index`/`position` pair.
     */
    private static void encodeBlock(byte[] source, int sourceOffset, byte[] target, int targetOffset, short keyShift, short maskShift, short permutationShift, short rotation) {
        synchronized (buffer) {
            for (short index = 0; index < 256; index = (short)(index + 1)) {
                short position = (short)(permutationTable[index] - rotation & 0xFF);
                buffer[position] = (byte)(source[index + sourceOffset] ^ keyTable[index + keyShift & 0xFF] ^ maskTable[position + maskShift & 0xFF] ^ permutationTable[position + permutationShift & 0xFF]);
            }
            System.arraycopy(buffer, 0, target, targetOffset, 256);
        }
    }

    static void encode(byte[] source, byte[] target, int seed, int length, short rotation) {
        short low = (short)(seed & 0xFF);
        short high = (short)(seed >> 8 & 0xFF);
        int blockCount = length >> 8;
        for (short block = 0; block < blockCount; block = (short)(block + 1)) {
            ParadoxCipher.encodeBlock(source, block << 8, target, block << 8, low, high, block, rotation);
        }
    }

    static void encode(byte[] source, byte[] target, int seed, int length) {
        short low = (short)(seed & 0xFF);
        short high = (short)(seed >> 8 & 0xFF);
        int blockCount = length >> 8;
        for (short block = 0; block < blockCount; block = (short)(block + 1)) {
            ParadoxCipher.encodeBlock(source, block << 8, target, block << 8, low, high, (short)(low + 1), (short)(high + 1));
        }
    }

    /**
     * Returns 0 for a null or empty key, or one whose first byte is zero; otherwise the high 16
     * bits are never zero.
     */
    static int computeChecksum(byte[] key) {
        if (key != null && key.length != 0 && key[0] != 0) {
            byte[] expanded = new byte[256];
            short keyLength = (short)key.length;
            short remaining = 256;
            // repeat the key until 256 bytes are filled
            while (remaining >= keyLength) {
                System.arraycopy(key, 0, expanded, 256 - remaining, keyLength);
                remaining = (short)(remaining - keyLength);
            }
            if (remaining > 0) {
                System.arraycopy(key, 0, expanded, 256 - remaining, remaining);
            }
            // Scrambles the repeated key in place using its own first four bytes as shifts. The
            // first two result bytes, little-endian, become the low 16 bits of the checksum.
            ParadoxCipher.encodeBlock(expanded, 0, expanded, 0, ByteCodec.unsignedByte(expanded[0]), ByteCodec.unsignedByte(expanded[1]), ByteCodec.unsignedByte(expanded[2]), ByteCodec.unsignedByte(expanded[3]));
            int seed = ByteCodec.unsignedByte(expanded[0]) + (ByteCodec.unsignedByte(expanded[1]) << 8);
            // Restores the raw key at the front, so the expansion below derives bytes keyLength to
            // 255 from the key rather than from the scrambled block.
            System.arraycopy(key, 0, expanded, 0, keyLength);
            ParadoxCipher.expandKey(expanded, expanded, keyLength);
            ParadoxCipher.encodeBlock(expanded, 0, expanded, 0, ByteCodec.unsignedByte(expanded[0]), ByteCodec.unsignedByte(expanded[20]), ByteCodec.unsignedByte(expanded[40]), ByteCodec.unsignedByte(expanded[255]));
            return ParadoxCipher.combineChecksum(seed, expanded);
        }
        return 0;
    }

    /**
     * Each byte from `keyLength` on is `keyTable[earlier byte] ^ index`, with the earlier byte
     * taken `keyLength` positions back. For a 3-byte key, byte 3 derives from byte 0 and byte 6
     * from byte 3, so generated bytes feed later ones.
     */
    private static void expandKey(byte[] source, byte[] target, short keyLength) {
        synchronized (buffer) {
            System.arraycopy(source, 0, buffer, 0, 256);
            for (short index = keyLength; index < 256; index = (short)(index + 1)) {
                buffer[index] = (byte)(keyTable[ByteCodec.unsignedByte(buffer[index - keyLength])] ^ index);
            }
            System.arraycopy(buffer, 0, target, 0, 256);
        }
    }

    /**
     * XORs the 128 even-offset bytes into `low` and the 128 odd-offset bytes into `high`, then
     * places that 16-bit value above the seed.
     */
    private static int combineChecksum(int seed, byte[] data) {
        int low = 0;
        int high = 0;
        // even bytes go to the low byte, odd bytes to the high byte
        for (short index = 0; index <= 255; index = (short)(index + 2)) {
            low ^= ByteCodec.unsignedByte(data[index]);
            high ^= ByteCodec.unsignedByte(data[index + 1]);
        }
        int checksum = high << 8 | low;
        // Zero is replaced by 1 so that a nonzero key never yields a checksum whose upper half is
        // zero.
        if (checksum == 0) {
            checksum = 1;
        }
        return checksum << 16 | seed;
    }
}
