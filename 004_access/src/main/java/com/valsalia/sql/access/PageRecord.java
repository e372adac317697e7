package com.valsalia.sql.access;

import com.valsalia.global.ByteCodec;

/**
 * Decode buffer of one index entry: the key span handed to the key comparison and the position of
 * the entry's trailing row reference.
 */
class PageRecord {
    byte[] pageData;
    /** Reused buffer for entries rebuilt from the page prefix. */
    byte[] key;
    int recordStart;
    /** Position of the trailing 4 bytes: a 3-byte page number and a 1-byte row. */
    int offset;
    int recordLength;
    /** Number of leading index columns the key covers. */
    int fieldCount;

    PageRecord(int fieldCount) {
        this.fieldCount = fieldCount;
    }

    /** Returns the 6-byte row reference of the entry, as TableDefinition2.makeRef builds it. */
    byte[] decodeValue() {
        return TableDefinition2.makeRef(ByteCodec.readIntReversed(pageData, offset, 3),
                ByteCodec.unsignedByte(pageData[offset + 3]));
    }
}
