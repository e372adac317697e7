/*
 * Decodes and encodes 6-byte block-list entries: a type byte, a 3-byte offset in 256-byte units,
 * then a size that is 2 bytes in 4096-byte units for TYPE_LARGE or 1 byte in 16-byte units for
 * TYPE_SMALL. readEntries walks count consecutive entries and appends each decoded one to a list.
 * writeEntries writes a window of that list back in the same layout.
 */
package com.valsalia.sql.paradox;

import com.valsalia.global.ArrayObjectList;
import com.valsalia.global.ByteCodec;

class BlobEntry {
    static final byte TYPE_SMALL = 2;
    static final byte TYPE_LARGE = 3;
    long offset;
    long size;
    byte type;

    /**
     * Only a type byte equal to TYPE_SMALL or TYPE_LARGE yields an entry, and an entry whose
     * decoded size is zero is not added. For example, an offset field of 5 gives offset 1280, and
     * a small size byte of 3 gives 48.
     */
    private static void readEntry(ArrayObjectList vtree, byte[] file, int pos) {
        if (file[pos] == TYPE_LARGE ||
            file[pos] == TYPE_SMALL) {
            BlobEntry ent = new BlobEntry();
            ent.type = file[pos];
            ent.offset = ByteCodec.readInt(file, pos + 1, 3) * 256;
            if (file[pos] == TYPE_LARGE)
                ent.size = ByteCodec.readInt(file, pos + 4, 2) * 4096;
            else
                ent.size = ByteCodec.
                    readInt(file, pos + 4, 1) * 16;

            if (ent.size > 0)
                vtree.add(ent);
        }
    }

    static void readEntries(int count, ArrayObjectList vlist, byte[] file, int pos) {
        for (int i = 0; i < count; i++) {
            readEntry(vlist, file, pos);

            pos += 6;
        }
    }

    /**
     * Writes at most cnt entries, starting at list index skip, and returns how many were written.
     * For example, with 10 entries, skip 8 and cnt 4, it writes 2 and returns 2.
     */
    static int writeEntries(int cnt, byte[] file, int pos, ArrayObjectList vlist, int skip) {
        int end = cnt;
        if (vlist.size() - skip < end) {
            end = vlist.size() - skip;
        }

        for (int i = skip; i < skip + end; i++) {
            BlobEntry ent = (BlobEntry) vlist.get(i);
            file[pos] = ent.type;
            ByteCodec.writeLong(ent.offset / 256, file, pos + 1, 3);
            // This tests the type byte just written at pos, so the size width always follows
            // ent.type.
            if (file[pos] == TYPE_LARGE)
                ByteCodec.writeLong(ent.size / 4096, file, pos + 4, 2);
            else
                ByteCodec.writeLong(ent.size / 16, file, pos + 4, 1);

            pos += 6;
        }

        return end;
    }

}
