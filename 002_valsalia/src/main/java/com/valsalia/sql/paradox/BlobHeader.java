/*
 * Reads and writes a 10-byte blob descriptor. It holds a 1-byte kind, a 3-byte offset in 256-byte
 * units, a 4-byte length and a 2-byte index, in that order. readFrom and writeTo locate it the
 * same way from the record offset and size.
 */
package com.valsalia.sql.paradox;

import com.valsalia.global.ByteCodec;

// The last 10 bytes of a logical record describe the blob
class BlobHeader{
    short kind;
    long offset;
    long length;
    int index;
    protected BlobHeader(){}

    protected void readFrom(byte[] buffer, int logicRecordOffset, int logicRecordSize) {
        int offset = logicRecordOffset + (logicRecordSize - 10);
        kind = ByteCodec.unsignedByte(buffer[offset]);
        offset++;
        // The stored offset is in 256-byte units; shifting left by 8 restores bytes, so a stored 3
        // gives 768.
        this.offset = ByteCodec.readLong(buffer, offset, 3) << 8;
        offset += 3;
        this.length = ByteCodec.readLong(buffer, offset, 4) ;
        offset += 4;
        index = ByteCodec.readInt(buffer, offset, 2);
    }

    protected void writeTo(byte[] buffer, int logicRecordOffset, int logicRecordSize) {
        int offset = logicRecordOffset + (logicRecordSize - 10);

        ByteCodec.writeInt(kind, buffer, offset, 1);

        offset++;
        // The unsigned shift reverses readFrom's << 8, keeping only whole 256-byte units.
        ByteCodec.writeLong(this.offset >>> 8, buffer, offset, 3);

        offset += 3;
        ByteCodec.writeLong(length, buffer, offset, 4);
        offset += 4;
        ByteCodec.writeInt(index, buffer, offset, 2);
    }

}
