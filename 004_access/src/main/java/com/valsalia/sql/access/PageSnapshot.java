/*
 * Records a page's data range with per-field deleted flags, offsets and sizes, each array sized to
 * the table's field count. The copy constructor makes an independent snapshot whose data starts at
 * index 0.
 */
package com.valsalia.sql.access;

import com.valsalia.global.ByteUtil;

class PageSnapshot {
    int pageNumber;
    byte[] data;
    int baseOffset;
    int length;
    boolean[] deletedFlags;
    int[] offsets;
    int[] sizes;
    AccessDataPage cursor;
    int count;

    PageSnapshot(TableDefinition2 tableDefinition) {
        deletedFlags = new boolean[tableDefinition.fieldCount];
        offsets = new int[tableDefinition.fieldCount];
        sizes = new int[tableDefinition.fieldCount];
    }

    // Copies the data range and rebases the offsets to the start of the copy.
    PageSnapshot(PageSnapshot moreEntries) {
        // cursor and count are not copied and keep their default values.
        this.pageNumber = moreEntries.pageNumber;
        // Only length bytes from baseOffset are copied, so baseOffset stays 0 in the copy; for
        // example, offset 120 with baseOffset 100 becomes 20.
        this.data = ByteUtil.subArray(moreEntries.data, moreEntries.baseOffset, moreEntries.length);
        this.length = moreEntries.length;
        int size = moreEntries.deletedFlags.length;
        deletedFlags = new boolean[size];
        System.arraycopy(moreEntries.deletedFlags, 0, deletedFlags, 0, size);
        offsets = new int[size];
        for (int i = 0; i < offsets.length; ++i) {
            offsets[i] = moreEntries.offsets[i] - moreEntries.baseOffset;
        }
        sizes = new int[size];
        System.arraycopy(moreEntries.sizes, 0, sizes, 0, size);
    }
}
