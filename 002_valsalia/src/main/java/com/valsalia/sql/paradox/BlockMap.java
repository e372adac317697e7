/*
 * Manages one 4096-byte block that holds up to 64 blob slots. Slot descriptors live inside the
 * block's own buffer, 5 bytes each and running downward from offset 327, while slot data starts at
 * 336. The used, offsets and sizes arrays mirror those descriptors. load or reset must fill them
 * before allocate, which places a buffer first-fit into a free slot and updates both the arrays
 * and the descriptor bytes.
 */
package com.valsalia.sql.paradox;

import com.valsalia.global.ByteUtil;
import com.valsalia.global.ByteCodec;
import com.valsalia.storage.DataStore;

import java.sql.SQLException;

class BlockMap {
    private static final int BLOCK_COUNT = 64;
    byte[] buffer = new byte[4096];
    boolean[] used = new boolean[BLOCK_COUNT];
    short[] offsets = new short[BLOCK_COUNT];
    short[] sizes = new short[BLOCK_COUNT];

    BlockMap() {}

    /**
     * Adds the byte sizes of all unused slots; right after reset this is 3760, held entirely by
     * slot 0.
     */
    int freeSpace() {
        int n = 0;
        for (int i = 0; i < BLOCK_COUNT; i++)
            if (!used[i])
                n += sizes[i];
        return n;
    }

    /**
     * The whole data area 336..4095 goes to slot 0 (336 + 3760 = 4096). The other slots are empty
     * and placed at the block's end.
     */
    protected static void reset(BlockMap map) {
        ByteUtil.clear(map.buffer, 0, map.buffer.length);
        map.buffer[0] = 3;
        map.buffer[1] = 1;
        map.used[0] = false;
        map.offsets[0] = 336;
        map.sizes[0] = 3760;

        for (int i = 1; i < BLOCK_COUNT; i++) {
            map.used[i] = false;
            map.offsets[i] = (short) map.buffer.length;
            map.sizes[i] = 0;
        }
    }

    protected static void load(BlockMap map, DataStore dm, long blockIdx) throws SQLException {
        dm.readAt(blockIdx, map.buffer);

        // slot descriptors are 5 bytes each, stored backwards from offset 327
        int j = 327;
        short offset = 336;
        for (int i = 0; i < BLOCK_COUNT; i++) {
            // A zero offset byte marks a free slot, whose start is the running sum of earlier slot
            // sizes from 336. A used slot stores its start in 16-byte units.
            if (map.buffer[j] == 0) {
                //< not allocated
                map.used[i] = false;
                map.offsets[i] = offset;
            } else {
                //< allocated
                map.used[i] = true;
                map.offsets[i] = (short) (ByteCodec.readInt(map.buffer, j, 1) * 16);
            }
            // Sizes are in 16-byte units, so a size byte of 4 gives 64 bytes.
            map.sizes[i] = (short) (ByteCodec.readInt(map.buffer, j + 1, 1) * 16);
            offset += map.sizes[i];
            j -= 5;
        }
    }

    /**
     * Rounds buf up to 16-byte units: 40 bytes gives length 3 and rest 8, and 48 bytes gives
     * length 3 and rest 16. A larger free slot is cut to size only if the next slot is free to
     * absorb the surplus; otherwise the slot is skipped. It returns the slot number counted from
     * the end (slot 0 gives 63), or -1 if nothing fits.
     */
    protected short allocate(BlobHeader header, byte[] buf) throws SQLException {
        int length = buf.length / 16; //block count
        int rest = buf.length % 16; //bytes in last block
        if (rest == 0) {
            rest = 16;
        }
        else
            length++;

        int i, j = 327;
        int offset = 336;
        for (i = 0; i < BLOCK_COUNT; i++) {

            if (!used[i] && (buf.length <= sizes[i])) {
                //< free
                int final_rest = sizes[i] - length * 16;
                if (final_rest > 0 && i + 1 < BLOCK_COUNT && !used[i + 1]) {
                    //< steal free bits
                    sizes[i] -= final_rest;
                    offsets[i + 1] -= final_rest;

                    sizes[i + 1] += final_rest;
                    // Descriptors run backward, so j - 5 is the descriptor of slot i + 1.
                    ByteCodec.writeLong(sizes[i + 1] / 16, buffer, j - 5 + 1, 1);

                    final_rest = 0;
                }
                if (final_rest == 0) {
                    used[i] = true;
                    // The descriptor holds the start in 16-byte units, the unit count, the header
                    // index, and the number of bytes used in the last unit.
                    ByteCodec.writeLong(offsets[i] / 16, buffer, j, 1);
                    ByteCodec.writeLong(length, buffer, j + 1, 1);
                    ByteCodec.writeInt(header.index, buffer, j + 2, 2);
                    ByteCodec.writeLong(rest, buffer, j + 4, 1);

                    ByteUtil.copy(buf, buffer, offsets[i]);

                    return (short) (BLOCK_COUNT - (i + 1));
                }
            }
            j -= 5;
        }

        return -1; // no slot large enough
    }

}
