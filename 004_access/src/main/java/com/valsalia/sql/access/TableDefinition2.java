/*
 * Reads a table definition from a chain of pages into one contiguous `pageData` buffer, then
 * serves the table's rows from it. `parseTableDefinition` (called by `openTable`) has to run
 * first: it decodes the header counts, the two usage-map references, the index encoders, the
 * sorted column array and the memo-column list. Navigation works on 6-byte row references (4-byte
 * page, 2-byte row) built by `makeRef`. `seekRecord`, `countRowsBefore` and `fetchRows` walk the
 * pages marked in `rootRef`, while inserts pick pages through `findRowPage` and the free-space map
 * in `lookupRef`. Writes keep the stored row count and auto number in `pageData` in step with the
 * fields and push each changed range to the `DataStore` through `writePageRange`.
 */
package com.valsalia.sql.access;

import com.valsalia.storage.DataStore;
import com.valsalia.storage.DataSource;
import com.valsalia.global.ObjectVector;
import com.valsalia.global.ByteCodec;
import com.valsalia.global.NameMap;
import com.valsalia.global.DataBuffer;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.IntList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.Filter;
import com.valsalia.sql.MultiKeyFilter;
import com.valsalia.sql.QueryParams;
import com.valsalia.sql.RecordListResultRows;
import com.valsalia.sql.SingleKeyFilter;
import com.valsalia.sql.FieldBuffer;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Uses `pageData`, `pageNumber`, `pageType`, `formatVersion`, `pageSize` and `dataSource` from
 * `AbstractPageCache`, and passes itself to `loadDataPage` as both the owning page and the cache.
 */
class TableDefinition2 extends AbstractPageCache {

    /**
     * The database this definition belongs to; `parseTableDefinition` sets it, and the delegating
     * getters and `readPageCount` need it set first.
     */
    private AccessDatabase2 tableDef;

    /**
     * Set only by `openTable` when a catalog name is supplied.
     */
    boolean readOnly;
    /**
     * Only the format-1 branch of `parseTableDefinition` assigns it: 2-byte signed value at offset
     * 2, plus 8.
     */
    int headerOffset;
    /**
     * Continuation page numbers of the definition, in chain order; `parseTableDefinition` also
     * uses it to reject a chain that loops back on itself.
     */
    IntList usedPages;
    /**
     * First holds the 4-byte value at header offset 8. At the end of parsing it is replaced by the
     * offset just past the memo-column list, and `readMemoPointer` measures back from there.
     */
    int dataPageRef;
    /**
     * Mirrors the 4-byte count at offset 12 (format 0) or 16 (format 1); `incrementRowCount` and
     * `decrementRowCount` write it back there.
     */
    int rowCount;
    /**
     * Mirrors the 4-byte counter at offset 16 (format 0) or 20 (format 1), which
     * `encodeRowWithBuffer` rewrites after each auto-assigned value.
     */
    int autoNumber;
    /**
     * Index of the last column of type 4 with auto-increment set, or -1 when no column qualifies.
     */
    int autoNumberColumn = -1;
    int tableType;
    /**
     * The header check requires `columnCount >= varColumnCount`, `columnCount >= fieldCount` and
     * `fieldCount >= 1`.
     */
    int columnCount;
    int varColumnCount;
    /**
     * Number of column records actually parsed; it sizes `columns`.
     */
    int fieldCount;
    /**
     * Sorted by each column's `index` during parsing; afterwards each element's `columnId` equals
     * its position here.
     */
    AccessColumn[] columns = null;

    /**
     * Null when the definition has no index encoders (`indexDefCount` 0).
     */
    ConditionEval indexInfo;
    /**
     * Entries in the index-user section; parsing requires it to be at least `indexDefCount`, and
     * several entries may point to one encoder.
     */
    int indexCount;
    int indexDefCount;

    /**
     * Usage map of the pages that hold this table's rows; every row-navigation scan walks it.
     */
    RawPage rootRef = new RawPage();
    /**
     * Usage map of pages with room for new rows, with a per-page free-space cache (`pageCache`)
     * and the last page used for an insert (`nextSlot`).
     */
    ObjectCache lookupRef = new ObjectCache();

    /**
     * Sum of `getSize()` over the columns whose `hidden` flag is set.
     */
    int fixedDataSize;

    /**
     * Rows of two numbers passed to `AccessDatabase.buildRecord`; `buildPageTemplate` overwrites
     * the second number of rows 9 to 13 on each call, so the array's contents carry over from the
     * previous call.
     */
    private static int[][] templateOld = {{1, 2}, {1, 1}, {1, 86}, {1, 67}, {4, 0},
        {4, 43}, {4, 0}, {4, 0}, {1, 78}, {2, 0}, {2, 0}, {2, 0}, {4, 0}, {4, 0}, {4, 0}, {4, 0}};

    /**
     * Example: format 0 gives 43, any other `formatVersion` gives 63.
     */
    protected static int headerOffset(TableDefinition2 obj) {
        return obj.formatVersion == 0 ? 43 : 63;
    }

    /**
     * Entries are 8 bytes in format 0 and 12 otherwise, matching the stride of the
     * index-definition loop in `parseTableDefinition`; for example, 3 entries in format 1 take 36
     * bytes.
     */
    protected static int indexDefsSize(TableDefinition2 obj) {
        return obj.indexDefCount * (obj.formatVersion == 0 ? 8 : 12);
    }

    /**
     * Skips the header, the index-definition entries and `columnId` earlier column records, then
     * steps 1 or 5 bytes into the record. Example: format 0, 2 index definitions, column 3 gives
     * 43 + 16 + 3 * 18 + 1 = 114.
     */
    protected static int readColumnSize(TableDefinition2 obj, int columnId) {
        int ofs = headerOffset(obj) + indexDefsSize(obj) +
                columnId * (obj.formatVersion == 0 ? 18 : 25) + (obj.formatVersion == 0 ? 1 : 5);
        return ByteCodec.unsignedByte(obj.pageData[ofs]);
    }

    /**
     * 18 or 25 bytes per column record, the same strides `parseTableDefinition` advances by.
     */
    protected static int columnDefsSize(TableDefinition2 obj) {
        return obj.fieldCount * (obj.formatVersion == 0 ? 18 : 25);
    }

    /**
     * Walks `fieldCount` length-prefixed names starting at `ofs` and returns the bytes covered.
     * The prefix is 1 byte in format 0 and 2 bytes otherwise, so names of 5 and 7 bytes in format
     * 1 cover 2 + 5 + 2 + 7 = 16 bytes.
     */
    protected static int columnNamesSize(TableDefinition2 obj, int ofs) {
        int orgOfs = ofs;

        for (int i = 0; i < obj.fieldCount; i++) {
            int len;

            if (obj.formatVersion == 0) {
                len = ByteCodec.unsignedByte(obj.pageData[ofs]);
                ++ofs;
            } else {
                len = ByteCodec.readInt(obj.pageData, ofs, 2);
                ofs += 2;
            }
            ofs += len;
        }
        return ofs - orgOfs;
    }

    /**
     * Per encoder, format 0 covers 30 slot bytes + 1 + 3 + 4 + 1 = 39 bytes, and format 1 adds 4
     * leading, 4 inner and 5 trailing skipped bytes for 52, matching the parse loop.
     */
    protected static int indexTableSize(TableDefinition2 obj) {
        return obj.indexDefCount * (obj.formatVersion == 0 ? 39 : 52);
    }

    /**
     * Per index-user entry, format 0 reads 4 + 4 + 1 + 4 + 4 + 1 + 1 + 1 = 20 bytes, and format 1
     * adds two 4-byte skips for 28, matching the parse loop.
     */
    protected static int indexMetaSize(TableDefinition2 obj) {
        return obj.indexCount * (obj.formatVersion == 0 ? 20 : 28);
    }

    /**
     * Same length-prefixed walk as `columnNamesSize`, but over `indexCount` names.
     */
    protected static int indexNamesSize(TableDefinition2 obj, int ofs) {
        int orgOfs = ofs;

        for (int i = 0; i < obj.indexCount; i++) {
            int len;

            if (obj.formatVersion == 0) {
                len = ByteCodec.unsignedByte(obj.pageData[ofs]);
                ++ofs;
            }
            else {
                len = ByteCodec.readInt(obj.pageData, ofs, 2);
                ofs += 2;
            }
            ofs += len;
        }
        return ofs - orgOfs;
    }

    /**
     * Size of the memo-column list: 10 bytes per column with `fixedLength` set (2-byte id plus two
     * 4-byte references) and a 2-byte terminator. Three such columns give 32.
     */
    protected static int getMemoSize(TableDefinition2 obj) {
        int count = 0;

        for (int i = 0; i < obj.columns.length; i++) {
            if (obj.columns[i].fixedLength) {
                ++count;
            }
        }
        return 2 + count * 10;
    }

    /**
     * Counts back from the list end stored in `dataPageRef` to the list start, then reads the
     * 2-byte column id of entry `columnId`.
     */
    protected static int readMemoPointer(TableDefinition2 obj, int columnId) {
        int ofs = obj.dataPageRef - getMemoSize(obj) + columnId * 10;
        return ByteCodec.readInt(obj.pageData, ofs, 2);
    }

    /**
     * Adds to `vector` the name of every encoder whose key columns include `columnId`, skipping
     * names already present. The `break` stops one encoder from being added twice when its key
     * repeats the column; without `indexInfo` nothing is added.
     */
    protected static void collectIndexNames(ObjectVector vector, TableDefinition2 obj, int columnId, String encoding) {
        if (obj.indexInfo != null) {
            for (int i = 0; i < obj.indexInfo.encoders.length; i++) {
                RowEncoder codec = obj.indexInfo.encoders[i];
                String key = codec.getName(encoding);

                if (vector.indexOf(key) < 0) {
                    for (int j = 0; j < codec.columnIndexes.length; j++) {
                        if (columnId == codec.columnIndexes[j]) {
                            vector.add((Object) key);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Format-1 counterpart of `templateOld`; `buildPageTemplate` overwrites the second number of
     * rows 11 to 15.
     */
    private static int[][] templateNew = {{1, 2}, {1, 1}, {2, 4025}, {4, 0}, {4, 63},
        {4, 1625}, {4, 0}, {4, 0}, {4, 1}, {12, 0}, {1, 78}, {2, 0}, {2, 0}, {2, 0}, {4, 0}, {4, 0}, {4, 0}, {4, 0}};

    protected static final int pageSize2 = 1625;

    // indexing

    private volatile NameMap columnNameIndex = null;

    // page references etc.

    protected static final byte[] emptyRef = {0, 0, 0, 0, 0, 0};
    /**
     * Marker for the position after the last row. Callers such as `countRowsBefore` and
     * `fetchRows` compare it by reference (`==`), so these exact arrays must be returned and never
     * copies.
     */
    protected static final byte[] endRef = {(byte) 0x0f, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0, 0};
    protected static final int zeroPage = 0;
    /**
     * Value `UsageMap.findNextUnusedPage` yields when no further page is marked; any page number
     * at or above it is treated as past the end.
     */
    protected static final int invalidPage = 0x0fffffff;

    // page data

    private static int dataOffset = 8;
    /**
     * Byte offset of the 2-byte free-space field that `setNextPointer` rewrites.
     */
    private static int freeSpaceOffset = 2;
    /**
     * Scratch layout shared by all `fillRow` calls; `fillRow` holds its monitor while filling and
     * reading it.
     */
    PageSnapshot recordBuffer;

    // internal flags

    protected boolean pendingFlush = false;
    /** Whether AccessTable2 has read the table's cascading foreign keys. */
    boolean foreignKeysLoaded;

    protected ObjectVector nameSet = null;
    protected ObjectVector indexSet = null;

    /**
     * Only wires up the cache. The table is usable only after `parseTableDefinition`, usually via
     * `openTable`.
     */
    protected TableDefinition2(DataSource baseDef) {
        super(baseDef);
    }

    /** Drops the cached pages a write left pending, so that the next reader loads them again. */
    protected void pendingFlush() {
        if (pendingFlush) {
            release();
            pendingFlush = false;
        }
    }

    /**
     * Delegates to the database, which means `tableDef` must already be set.
     */
    protected int readPageCount(DataStore cursor, String message) throws SQLException {
        return tableDef.readPageCount(cursor, message);
    }

    /**
     * The next three getters return header values held by the database, not values parsed from
     * this definition.
     */
    protected int getIndexOffset() {
        return tableDef.headerValue56;
    }

    protected int getDataStart() {
        return tableDef.headerValue58;
    }

    protected int getTableFlags() {
        return tableDef.headerValue60;
    }

    /**
     * Flushes the given page through the database first, then drops it from this cache; the order
     * makes the written content go out before the cached copy is released.
     */
    protected void loadTableDefinition(Page baseDef, DataStore cursor, String message) throws SQLException {
        tableDef.flushPage(baseDef, cursor, message);
        releasePage(baseDef);
    }

    /**
     * Linear search on each column's stored `index`. A reference to an unknown index throws, so a
     * corrupt index or memo entry aborts parsing instead of producing a wrong column.
     */
    protected int findColumnByPage(int columnNumber) throws SQLException {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].index == columnNumber) {
                return i;
            }
        }
        throw SQLState.SQLException("An invalid Access table definition page " + pageNumber, 139264);
    }

    /**
     * Decodes `pageData` strictly in order, each section starting where the previous ended:
     * header, usage maps, encoder counts, column records, column names, index definitions, index
     * users, index names, memo list. Every section's size depends on counts read earlier, so
     * sections cannot be read out of order.
     */
    protected void parseTableDefinition(AccessDatabase2 database, DataStore cursor, String message) throws SQLException {
        this.tableDef = database;
        // Byte 0 must be 2 and byte 1 must be 1, or the page is rejected.
        pageType = pageData[0];

        if (pageType != 2 || pageData[1] != 1) {
            throw SQLState.SQLException("An invalid Access table definition page at " + pageNumber, 139264);
        }

        switch (formatVersion) {
            case 0:
                // Format 0 additionally checks two fixed signature bytes at offsets 2 and 3.
                if (pageData[2] != 'V' || pageData[3] != 'C') {
                    throw SQLState.SQLException("An invalid Access table definition page at " + pageNumber, 139264);
                }
                break;
            case 1:
                headerOffset = (short) ByteCodec.readInt(pageData, 2, 2) + 8;
                break;
        }//end switch

        // read page chain

        int nextPage = ByteCodec.readInt(pageData, 4, 4);

        // Follows the 4-byte next-page link at offset 4 of each page; 0 ends the chain.
        usedPages = new IntList(5);

        while (nextPage != 0) {
            // A page number seen before means the chain loops, which would otherwise never end.
            if (usedPages.contains(nextPage)) {
                throw SQLState.SQLException("An invalid Access table definition page " + nextPage, 139264);
            }

            usedPages.add(nextPage);

            byte[] buffer = new byte[pageSize];

            // A short read means the page lies beyond the file, so the definition is rejected.
            if (cursor.readAt(nextPage * pageSize, buffer) != pageSize) {
                throw SQLState.SQLException("An invalid Access table definition page " + nextPage, 139264);
            }

            if (buffer[0] != 2) { /* table def page */
                throw SQLState.SQLException("Failed to find table definition page " + nextPage, 139264);
            }

            nextPage = ByteCodec.readInt(buffer, 4, 4);
            // Appends the continuation page without its 8-byte header, so later offsets read
            // across page boundaries as one buffer. With 4096-byte pages each continuation adds
            // 4088 bytes.
            pageData = ByteUtil.resizeBytes(pageData, 0, pageData.length,
                    pageData.length + pageSize - 8);

            ByteUtil.copy(buffer, 8, pageData, pageData.length - pageSize + 8, pageSize - 8);
        }

        // parse header

        int ofs = 8;
        dataPageRef = ByteCodec.readInt(pageData, ofs, 4);
        ofs += 4;

        // Format 1 carries 4 extra bytes between the first value and the row count, which is why
        // the row count sits at 16 instead of 12.
        if (formatVersion == 1) {
            ofs += 4;
        }

        // table row count

        rowCount = ByteCodec.readInt(pageData, ofs, 4);
        ofs += 4;

        // auto number

        autoNumber = ByteCodec.readInt(pageData, ofs, 4);
        ofs += 4;

        // 16 more bytes to skip in format 1, putting the table type at offset 40 there and 20 in
        // format 0.
        if (formatVersion == 1) {
            ofs += 16;
        }

        tableType = pageData[ofs];

        // Only the two listed type codes are parsed; any other throws before the counts are read.
        switch (tableType) {
            case 78:
            case 83:
                ++ofs;

                columnCount = ByteCodec.readInt(pageData, ofs, 2);
                ofs += 2;

                varColumnCount = ByteCodec.readInt(pageData, ofs, 2);
                ofs += 2;

                fieldCount = ByteCodec.readInt(pageData, ofs, 2);
                ofs += 2;

                indexCount = ByteCodec.readInt(pageData, ofs, 4);
                ofs += 4;

                indexDefCount = ByteCodec.readInt(pageData, ofs, 4);
                ofs += 4;

                break;
            default:
                throw SQLState.SQLException("An unknown Access database page "
                        + pageNumber, 139264);
        }//end switch

        // check header

        if (columnCount < varColumnCount
                || columnCount < fieldCount
                || indexCount < indexDefCount
                || fieldCount < 1
                || indexDefCount < 0) {
            // Rejects counts that cannot fit together, including a table with no columns, before
            // they are used to size arrays and loops.
            throw SQLState.SQLException("An invalid Access table definition page " + pageNumber, 139264);
        }

        // parse usage maps

        rootRef.length = ByteCodec.unsignedByte(pageData[ofs]);
        // Each usage-map reference is a 1-byte length followed by a 3-byte page number, 4 bytes in
        // all.
        ofs++;

        rootRef.pageNumber = ByteCodec.readInt(pageData, ofs, 3);
        ofs += 3;

        // parse usage map data

        rootRef.data = AccessDataPage.loadRecordBytes(rootRef.pageNumber, rootRef.length, this,
                cursor, message);

        // `loadRecordBytes` returning null means the referenced map could not be read.
        if (rootRef.data == null) {
            throw SQLState.SQLException("An invalid Access table definition page " + pageNumber, 139264);
        }

        lookupRef.length = ByteCodec.unsignedByte(pageData[ofs]);
        ofs++;

        lookupRef.pageNumber = ByteCodec.readInt(pageData, ofs, 3);
        ofs += 3;

        // parse usage maps

        lookupRef.data = AccessDataPage.loadRecordBytes(lookupRef.pageNumber, lookupRef.length, this,
                cursor, message);

        if (lookupRef.data == null) {
            throw SQLState.SQLException("An invalid Access table definition page " + pageNumber, 139264);
        }

        // parse internal index definitions

        RowEncoder[] codecs = new RowEncoder[indexDefCount];

        // Each entry holds two 4-byte counts, plus 4 skipped bytes in format 1; the entry's own
        // offset in `pageData` is kept in the encoder's `columnCount` field.
        for (int i = 0; i < indexDefCount; i++) {
            codecs[i] = new RowEncoder(this);
            codecs[i].columnCount = ofs;
            codecs[i].rowCount = ByteCodec.readInt(pageData, ofs, 4);
            ofs += 4;
            codecs[i].maxRows = ByteCodec.readInt(pageData, ofs, 4);

            // index def counts

            if (codecs[i].rowCount < 0 || codecs[i].maxRows < 0) {
                throw SQLState.SQLException("An invalid Access table definition page "
                        + pageNumber, 139264);
            }

            ofs += 4;

            if (formatVersion == 1) {
                ofs += 4;
            }
        }

        // parse column records

        columns = new AccessColumn[fieldCount];
        // Cleared so that `findColumnByName` rebuilds its lookup from the new `columns` instead of
        // using names from an earlier parse.
        columnNameIndex = null;

        // `ColumnType.readColumn` decodes each 18- or 25-byte record in place; here only the
        // offset advances.
        for (int i = 0; i < fieldCount; i++) {
            columns[i] = new AccessColumn();
            ColumnType.readColumn(formatVersion, columns[i], pageData, ofs);

            if (formatVersion == 0) {
                ofs += 18;
            }
            else {
                ofs += 25;
            }
        }

        // read column names

        for (int i = 0; i < fieldCount; i++) {
            int len;

            if (formatVersion == 0) {
                len = ByteCodec.unsignedByte(pageData[ofs]);
                ++ofs;
            }
            else {
                len = ByteCodec.readInt(pageData, ofs, 2);
                ofs += 2;
            }

            // Format-0 names are kept as raw bytes, decoded only when a charset is supplied, which
            // is why `findColumnByName` has a charset fallback for that format.
            if (formatVersion == 0) {
                columns[i].setName(ByteUtil.subArray(pageData, ofs, len));
            }
            else {
                columns[i].setName(decodeTextRange(pageData, ofs, len, false));
            }

            ofs += len;
        }

        // sort columns

        int[] colIndex = new int[fieldCount];

        // Reorders `columns` by their stored `index` values; index and memo references resolved
        // later through `findColumnByPage` find the sorted positions.
        for (int i = 0; i < fieldCount; i++) {
            colIndex[i] = columns[i].index;
        }

        ByteUtil.sortByKeys(colIndex, columns, 0, fieldCount);

        // obtain the auto-number column

        autoNumberColumn = -1;

        // `columnId` is assigned after the sort, so it is the column's position in the sorted
        // array.
        for (int i = 0; i < fieldCount; i++) {
            columns[i].columnId = i;

            if (columns[i].getType() == 4 && columns[i].isAutoIncrement()) {
                autoNumberColumn = i;
            }
        }

        // assign offsets of fixed-length columns and compute their total size

        int pos = 0;
        fixedDataSize = 0;

        // Columns with `hidden` set and a stored `id` of 0 are laid out one after another from 0;
        // columns with a non-zero `id` keep it but still count toward `fixedDataSize`. Sizes 4 and
        // 8 both stored as 0 become 0 and 4, with a total of 12.
        for (int i = 0; i < fieldCount; i++) {
            if (columns[i].hidden) {
                if (columns[i].id == 0) {
                    columns[i].id = pos;
                    pos += columns[i].getSize();
                }

                fixedDataSize += columns[i].getSize();
            }
        }

        // read index definitions

        for (int i = 0; i < indexDefCount; i++) {
            // skip 4 null bytes

            if (formatVersion == 1) {
                ofs += 4;
            }

            // parse column identifiers and sort orders

            IntList index = new IntList();
            IntList order = new IntList();

            // Up to 10 slots of 3 bytes: a 2-byte column reference, then a flags byte whose low
            // bit picks the order code. 0xffff ends the key early.
            for (int k = 0; k < 10; k++) {
                int pageId = ByteCodec.readInt(pageData, ofs + k * 3, 2);

                if (pageId == 0xffff) {
                    break;
                }

                int colId = findColumnByPage(pageId);
                index.add(colId);
                // A clear low bit gives 81 and marks the whole encoder descending; a set bit gives
                // 80.
                int columnOrder = (ByteCodec.unsignedByte(pageData[ofs + k * 3 + 2]) & 0x01) == 0 ? 81
                        : 80;

                if (columnOrder == 81) {
                    codecs[i].descending = true;
                }

                // store the column sort order for later

                order.add(columnOrder);
            }

            // The full 30 bytes are skipped even when the loop stopped early, because all ten
            // slots are always present.
            ofs += 30; // skip 30 bytes

            // copy column identifiers and compute key length

            codecs[i].columnIndexes = index.toArray();
            // The per-column order codes are stored in `columnOffsets`; `openCursor` later passes
            // the first one to the result rows.
            codecs[i].columnOffsets = order.toArray();

            // Key length is the sum of the byte sizes of the key's columns, e.g. two 4-byte
            // columns give 8.
            for (int k = 0; k < codecs[i].columnIndexes.length; k++) {
                codecs[i].keyLength += columns[codecs[i].columnIndexes[k]].getByteSize();
            }

            // Same 1-byte length plus 3-byte page reference layout as the usage maps; the
            // encoder's buffer is loaded from it.
            codecs[i].size = ByteCodec.unsignedByte(pageData[ofs]);
            ++ofs;

            codecs[i].position = ByteCodec.readInt(pageData, ofs, 3);
            ofs += 3;

            // parse definition

            codecs[i].buffer = AccessDataPage.loadRecordBytes(codecs[i].position, codecs[i].size, this,
                    cursor, message);

            if (codecs[i].buffer == null) {
                throw SQLState.SQLException("An invalid Access table definition page " + pageNumber, 139264);
            }

            codecs[i].state = ByteCodec.readInt(pageData, ofs, 4);
            ofs += 4;

            // Format 0 has a single flags byte here. Format 1 skips 4 bytes, reads flags, then
            // skips 5, for the 39- versus 52-byte entry sizes.
            if (formatVersion == 0) {
                codecs[i].flags = pageData[ofs];
                ++ofs;
            } else {
                ofs += 4;
                codecs[i].flags = pageData[ofs];
                ++ofs;
                ofs += 5;
            }
        }

        // read index users

        NameMap indexMap = new NameMap(indexCount);
        // logical indexes of a relationship (a related table's type is set)
        IntList relations = new IntList();

        // Maps each index-user entry to its encoder through `indexMap`. Entries flagged as null
        // keep no encoder and are collected in `relations` instead.
        for (int i = 0; i < indexCount; i++) {
            // skip 4 null bytes if version 1

            if (formatVersion == 1) {
                ofs += 4;
            }

            // skip 4 unknown bytes

            ofs += 4;

            // encoder id

            int indexId = ByteCodec.readInt(pageData, ofs, 4);
            ofs += 4;

            boolean nullIndex = pageData[ofs] != 0;
            ++ofs;

            // The encoder id is range-checked only for non-null entries, since only those are used
            // to index `codecs`.
            if (!nullIndex && (indexId < 0 || indexId >= codecs.length)) {
                throw SQLState.SQLException("An invalid Access table definition page "
                        + pageNumber, 139264);
            }

            if (!nullIndex) {
                indexMap.put(i, indexId);
            }
            if (nullIndex) {
                relations.add(i);
            }

            // skip 4 unknown bytes

            ofs += 4;

            // skip 4 unknown bytes

            ofs += 4;

            // skip 2 unknown bytes

            ++ofs;

            ++ofs;

            if (!nullIndex) {
                // Key type 3 when this entry's byte has its low bit set, else 2 when the encoder's
                // own flags have it, else 1. When several entries share an encoder, the last one
                // decides.
                if ((pageData[ofs] & 0x01) != 0) {
                    codecs[indexId].keyType = 3;
                }
                else if ((codecs[indexId].flags & 0x01) != 0) {
                    codecs[indexId].keyType = 2;
                }
                else {
                    codecs[indexId].keyType = 1;
                }
            }

            ++ofs;

            if (formatVersion == 1) {
                ofs += 4;
            }
        }

        // parse index names

        for (int i = 0; i < indexCount; i++) {
            int len;

            if (formatVersion == 0) {
                len = ByteCodec.unsignedByte(pageData[ofs]);
                ++ofs;
            } else {
                len = ByteCodec.readInt(pageData, ofs, 2);
                ofs += 2;
            }

            // add index names

            int id = indexMap.indexOf(i);

            // Every name's bytes are skipped, but only names of entries mapped to an encoder are
            // stored; if two entries share an encoder, the later name wins.
            if (id >= 0) {
                if (formatVersion == 0) {
                    codecs[id].setKeyBytes(ByteUtil.subArray(pageData, ofs, len));
                } else {
                    codecs[id].setKeyBytes(decodeTextRange(pageData, ofs, len, false));
                }
            }

            ofs += len;
        }

        // `ConditionEval` is built only when encoders exist, leaving `indexInfo` null otherwise.
        // An empty relations list is stored as null.
        if (codecs.length != 0) {
            indexInfo = new ConditionEval(codecs, this, cursor, message);
            indexInfo.relations = relations.size() > 0 ? relations : null;
        }

        // read memo columns

        while (true) {
            // get next fixed-len column (memo)

            int pageId = ByteCodec.readInt(pageData, ofs, 2);
            // The memo list is a run of 2-byte column ids, each followed by two 4-byte references,
            // ended by 0xffff.
            ofs += 2;

            if (pageId == 0xffff) {
                break;
            }

            int columnId = findColumnByPage(pageId);

            // Only columns whose `fixedLength` flag is set may appear in this list.
            if (!columns[columnId].fixedLength) {
                throw SQLState.SQLException("An invalid Access table definition page "
                        + pageNumber, 139264);
            }

            columns[columnId].properties.length = ByteCodec.unsignedByte(pageData[ofs]);
            ++ofs;

            columns[columnId].properties.pageNumber = ByteCodec.readInt(pageData, ofs, 3);
            ofs += 3;

            columns[columnId].properties.data = AccessDataPage.loadRecordBytes(
                    columns[columnId].properties.pageNumber, columns[columnId].properties.length,
                    this, cursor, message);

            if (columns[columnId].properties.data == null) {
                throw SQLState.SQLException("An invalid Access table definition page "
                        + pageNumber, 139264);
            }

            columns[columnId].lastValue.length = ByteCodec.unsignedByte(pageData[ofs]);
            ++ofs;

            columns[columnId].lastValue.pageNumber = ByteCodec.readInt(pageData, ofs, 3);
            ofs += 3;

            // The second reference is loaded only when its page number is positive; otherwise
            // `lastValue.data` is left as it was.
            if (columns[columnId].lastValue.pageNumber > 0) {
                columns[columnId].lastValue.data = AccessDataPage.loadRecordBytes(
                        columns[columnId].lastValue.pageNumber,
                        columns[columnId].lastValue.length, this, cursor, message);

                if (columns[columnId].lastValue.data == null) {
                    throw SQLState.SQLException("An invalid Access table definition page "
                            + pageNumber, 139264);
                }
            }
        }

        // the end of the memo column list, which the definition's rewrites copy up to
        dataPageRef = ofs;

        // buffer for reading record layouts

        recordBuffer = new PageSnapshot(this);
    }

    /**
     * Returns the key column names in key order, e.g. an encoder over columns {2, 0} yields the
     * names of columns 2 and 0 in that order.
     */
    protected String[] getIndexColumnNames(RowEncoder codec, String encoding) {
        String[] keys = new String[codec.columnIndexes.length];

        for (int i = 0; i < keys.length; i++) {
            keys[i] = columns[codec.columnIndexes[i]].getName(encoding);
        }

        return keys;
    }

    /**
     * Finds the next page marked in `rootRef` after `pageId`, or returns null at the end;
     * `advanceRef` and `fetchRows` use it to step page by page.
     */
    protected AccessDataPage locatePage(int pageId, DataStore cursor, String message) throws SQLException {
        int nextPage = UsageMap.findNextUnusedPage(
                pageId, rootRef.data, this, cursor, message);

        if (nextPage == invalidPage) {
            return null;
        }

        return getPage(nextPage, cursor, message);
    }

    /**
     * Loads or reuses a data page through the shared cache, with this definition as both owner and
     * cache.
     */
    protected synchronized AccessDataPage getPage(int pageId, DataStore cursor, String message)
            throws SQLException {
        return AbstractPageCache.loadDataPage(pageId, (Page) this, (AbstractPageCache) this, cursor, message);
    }

    /**
     * Fills five rows of a shared static template and builds bytes from it. The class lock keeps
     * two calls of this method from interleaving their writes. Example: page 10, offset 3, length
     * 20 sets the rows to 10, 7, 10, 20, 20.
     */
    protected static synchronized byte[] buildPageTemplate(AccessDatabase2 tableDef, int pageId, int offset, int length) {
        // templates
        int[][] recordDefinition;
        int ofs = 9;

        if (tableDef.formatVersion == 0) {
            recordDefinition = templateOld;
            ofs = 9;
        }
        else {
            recordDefinition = templateNew;
            ofs = 11;
        }

        recordDefinition[ofs++][1] = pageId;
        recordDefinition[ofs++][1] = pageId - offset;
        recordDefinition[ofs++][1] = pageId;
        recordDefinition[ofs++][1] = length;
        recordDefinition[ofs++][1] = length;

        return AccessDatabase.buildRecord(recordDefinition);
    }

    /**
     * The buffer is 133 bytes in format 0 and 69 otherwise; the page id goes in bytes 1 to 4 and
     * byte 5 is set to 1.
     */
    protected byte[] buildPageHeader(int pageId) {
        byte[] buffer = new byte[formatVersion == 0 ? 133 : 69];

        ByteCodec.writeInt(pageId, buffer, 1, 4);
        buffer[5] = 1;

        return buffer;
    }

    /**
     * Returns a page with room for a header buffer plus 2 bytes (135 or 71). It tries, in order,
     * the given page, each distinct encoder page, the `rootRef` page, the `lookupRef` page, and
     * otherwise appends a new page. `obj` may be null, in which case only the given page is tried.
     */
    protected static AccessDataPage findOrCreatePage(AccessDataPage page, TableDefinition2 obj, AccessDatabase2 tableDef, DataStore cursor, String message) throws SQLException {
        int size = 2 + (tableDef.formatVersion == 0 ? 133 : 69);

        if (page != null && page.freeSpace >= size) {
            return page;
        }

        ConditionEval info = null;
        if (obj != null) {
            info = obj.indexInfo;
        }

        // check the index pages

        AccessDataPage tempPage = null;
        // Keeps encoder page numbers already checked, so a page shared by several encoders is
        // loaded once.
        IntList rowMap = new IntList(5);
        byte[] headerBuffer = new byte[tableDef.pageSize];

        for (int i = 0; (info != null) && (i < info.encoders.length); i++) {
            int tmp = info.encoders[i].position;

            if (!rowMap.contains(tmp)) {
                rowMap.add(tmp);
                tempPage = AbstractPageCache.loadDataPage(tmp, (Page) obj, (AbstractPageCache) obj, cursor, message);

                if (tempPage.freeSpace >= size) {
                    return tempPage;
                }
            }
        }

        if (obj != null) {
            tempPage = AbstractPageCache.loadDataPage(obj.rootRef.pageNumber,
                    (Page) obj, (AbstractPageCache) obj, cursor, message);

            if (tempPage.freeSpace >= size) {
                return tempPage;
            }

            if (obj.lookupRef.pageNumber != obj.rootRef.pageNumber) {
                tempPage = AbstractPageCache.loadDataPage(obj.lookupRef.pageNumber,
                        (Page) obj, (AbstractPageCache) obj, cursor, message);

                if (tempPage.freeSpace >= size) {
                    return tempPage;
                }
            }
        }

        // no page with enough space, create one

        tableDef.readPageCount(cursor, message);

        // The appended page has bytes 0 and 1 set to 1 and starts with free space of `pageSize` -
        // 10 (format 0) or - 14; with 4096-byte pages in format 1 that is 4082.
        headerBuffer[0] = 0x01; /* data page */
        headerBuffer[1] = 0x01;

        ByteCodec.writeInt(tableDef.formatVersion == 0 ? tableDef.pageSize
                - 10 : tableDef.pageSize - 14, headerBuffer, 2, 2);

        // The page count read here is the new page's number, and it is written at `number *
        // pageSize`, i.e. at the current end of the file.
        int totalPageNumber = tableDef.readPageCount(cursor, message);
        cursor.writeAt(totalPageNumber *
                tableDef.pageSize, headerBuffer);

        return AbstractPageCache.loadDataPage(totalPageNumber, tableDef, tableDef, cursor, message);
    }

    /**
     * Picks a page for a row of `size` bytes, plus 2 bytes added before every comparison with free
     * space. Without a column it uses `lookupRef` and tries the remembered `nextSlot` first. With
     * a column it uses the column's `lastValue` map and scans from page 0.
     */
    private static int findRowPage(int size, AccessColumn column,
            TableDefinition2 obj, DataStore cursor, String message) throws SQLException {
        int pageId;

        size += 2;

        boolean stopProperty = column != null;
        RawPage headerData;
        ObjectCache cache;

        if (stopProperty) {
            headerData = column.properties;
            cache = column.lastValue;
        }
        else {
            headerData = obj.rootRef;
            cache = obj.lookupRef;
        }

        pageId = cache.nextSlot;

        if (stopProperty) {
            pageId = 0;
        }
        else {
            if (pageId > 0) {
                AccessDataPage headerPage = obj.getPage(pageId, cursor, message);

                // A page is full once it holds 255 rows or has under 6 free bytes; it is then
                // cleared in the map and cached with 0 free bytes so that later scans pass it by.
                if (headerPage.rowCount == 255 || headerPage.freeSpace < 6) {
                    // mark page as full

                    cache.data = UsageMap.setPageUsage(pageId, false, cache.data,
                            cache.pageNumber, cache.length, obj, cursor, message);

                    cache.pageCache.put(new Integer(pageId), 0);
                }
                else {
                    // update map in page cache

                    cache.pageCache.put(new Integer(pageId), headerPage.freeSpace);
                    // enough space?

                    if (headerPage.freeSpace >= size) {
                        return pageId;
                    }
                }
            }
        }

        // Visits each page still marked in the map, updating the cached free space of every page
        // it loads, until one fits or the map is exhausted.
        while (true) {
            pageId = UsageMap.findNextUnusedPage(pageId, cache.data, obj, cursor, message);

            if (pageId == invalidPage) {
                break;
            }

            int tmp;

            // without a data source, skip pages whose cached free space is too small
            if ((obj.dataSource != null) || (tmp = cache.pageCache.indexOf(new Integer(pageId))) < 0 || tmp >= size) {
                // check if the page is full

                AccessDataPage headerPage = obj.getPage(pageId, cursor, message);

                if (headerPage.rowCount == 255 || headerPage.freeSpace < 6) {
                    // mark page as full and update caches

                    cache.data = UsageMap.setPageUsage(pageId, false, cache.data,
                            cache.pageNumber, cache.length, obj, cursor, message);

                    cache.pageCache.put(new Integer(pageId), 0);
                }
                else {
                    // update free space map

                    cache.pageCache.put(new Integer(pageId), headerPage.freeSpace);
                    // enough space?

                    if (headerPage.freeSpace >= size) {
                        break;
                    }
                }
            }
        }

        // When no page fits, a new page is appended and marked in both maps: `rootRef` (or the
        // column's `properties`) and the free-space map.
        if (pageId == invalidPage) {
            // append a new page

            pageId = obj.readPageCount(cursor, message);

            cursor.writeAt(pageId
                    * obj.pageSize, AccessDataPage.createPageBytes(obj, stopProperty));

            // add to used pages

            headerData.data = UsageMap.setPageUsage(pageId, true, headerData.data, headerData.pageNumber,
                    headerData.length, obj, cursor, message);

            cache.data = UsageMap.setPageUsage(pageId, true, cache.data, cache.pageNumber,
                    cache.length, obj, cursor, message);
        }

        // Remembered so that the next insert without a column checks this page first.
        cache.nextSlot = pageId;
        return pageId;
    }

    /**
     * Builds the name lookup once, from each column's undecoded name, and returns the position in
     * `columns`, or -1. For format 0 with a charset, a miss falls back to a case-insensitive
     * compare of the decoded names.
     */
    protected synchronized int findColumnByName(String columnName, String charsetName)
            throws SQLException {
        int pos;

        synchronized (this) {
            if (columnNameIndex == null) {
                columnNameIndex = new NameMap(columns.length, true);

                for (int i = 0; i < columns.length; i++) {
                    columnNameIndex.put(columns[i].getName((String) null), i);
                }
            }

            pos = columnNameIndex.indexOf(columnName);
        }

        if (pos < 0 && formatVersion == 0 && charsetName != null) {
            for (int i = 0; i < columns.length; i++) {
                if (columnName.equalsIgnoreCase(columns[i].getName(charsetName))) {
                    return i;
                }
            }
        }

        return pos;
    }

    /**
     * Returns null instead of throwing when the name is unknown.
     */
    protected synchronized AccessColumn getColumnByName(String columnName, String charsetName) throws SQLException {
        int pos = findColumnByName(columnName, charsetName);

        if (pos >= 0) {
            return columns[pos];
        }

        return null;
    }

    // low-level page access

    protected static int readPageRef(byte[] rowRef) {
        // A null or short reference reads as page 0, which callers treat as before the first row.
        if (rowRef == null || rowRef.length < 4) {
            return 0;
        }

        return ByteCodec.readIntReversed(rowRef, 0, 4);
    }

    /**
     * Bytes 4 and 5 of the reference hold the row number; a shorter array yields row 0.
     */
    protected static int readPageOffset(byte[] rowRef) {
        if (rowRef == null || rowRef.length < 6) {
            return 0;
        }

        return ByteCodec.readIntReversed(rowRef, 4, 2);
    }

    /**
     * Inverse of `readPageRef` and `readPageOffset`. Both values are written with
     * `writeIntReversed`, so they round-trip through those readers.
     */
    protected static byte[] makeRef(int pageId, int rowId) {
        byte[] buffer = new byte[6];
        ByteCodec.writeIntReversed(pageId, buffer, 0, 4);
        ByteCodec.writeIntReversed(rowId, buffer, 4, 2);

        return buffer;
    }

    /**
     * Moves `delta` active rows from `rowRef`. Before the start, a positive delta scans forward
     * with `delta - 1`, so delta 1 lands on the first active row; after the end, a negative delta
     * scans back. Moving the other way from either end returns the same end marker.
     */
    protected byte[] seekRecord(byte[] rowRef, int delta, DataStore cursor, String message) throws SQLException {
        int pageId = readPageRef(rowRef);
        int rowId = readPageOffset(rowRef);

        // handle beginning of file and end of file

        if (pageId <= zeroPage) {
            return delta > 0 ? scanForward(zeroPage, -1, delta - 1, cursor, message) : emptyRef;
        }

        if (pageId >= invalidPage) {
            return delta < 0 ? scanBackward(invalidPage, Integer.MAX_VALUE, delta, cursor, message)
                    : endRef;
        }

        return delta >= 0 ? scanForward(pageId, rowId, delta, cursor, message)
                : scanBackward(pageId, rowId, delta, cursor, message);
    }

    /**
     * Counts `count` active rows forward from `rowId` on page `ref`, crossing to later pages
     * marked in `rootRef`. Stepping `ref` back one page lets the first search return `ref` itself.
     */
    private byte[] scanForward(int ref, int rowId, int count, DataStore cursor, String message) throws SQLException {
        if (ref > zeroPage) {
            --ref;
        }

        while (true) {
            ref = UsageMap.findNextUnusedPage(ref, rootRef.data, this, cursor, message);

            if (ref == invalidPage) {
                break;
            }

            // scan page items

            AccessDataPage page = getPage(ref, cursor, message);

            // On the first page, rowId -1 starts at row 0. Otherwise count 0 returns the current
            // row, and a larger count spends one step moving to the next row.
            if (rowId < 0) {
                rowId = 0;
            }
            else {
                if (count == 0) {
                    return makeRef(ref, rowId);
                }

                ++rowId;
                --count;
            }

            // A whole page is skipped by its record count only when starting at row 0 with more
            // steps left than the page has rows. Example: from the start with delta 3, count is 2,
            // and on a 10-row page the third active row is returned as count runs 2, 1, 0, -1.
            if (rowId != 0 || count < page.rowCount) {
                // scan record by record

                for (int i = rowId; i < page.rowCount; i++) {
                    if (page.isRecordActive(i)) {
                        if (--count < 0) {
                            return makeRef(ref, i);
                        }
                    }
                }
            }
            else {
                // skip by block

                count -= page.getRecordCount();
            }

            // continue with next page

            rowId = -1;
        }

        return endRef;
    }

    /**
     * Mirror of `scanForward` with a negative `count` that rises toward 0. `rowId` at or beyond
     * the page's rows is clamped to its last row. Example: from the end with delta -1, the last
     * active row of the last page is returned when count reaches 0.
     */
    private byte[] scanBackward(int ref, int rowId, int count, DataStore cursor, String message) throws SQLException {
        // scan backward

        if (ref < invalidPage) {
            ++ref;
        }

        while (true) {
            ref = UsageMap.findPreviousUnusedPage(ref, rootRef.data, this, cursor, message);

            if (ref == zeroPage) {
                break;
            }

            // scan page items

            AccessDataPage page = getPage(ref, cursor, message);

            if (rowId >= page.rowCount) {
                rowId = page.rowCount - 1;
            }
            else {
                if (count == 0) {
                    return makeRef(ref, rowId);
                }

                --rowId;
            }

            // A page is skipped by its record count only when starting from its last row and the
            // remaining steps exceed the page's rows.
            if (rowId != page.rowCount - 1 || count + page.rowCount >= 0) {
                // scan record by record

                for (int i = rowId; i >= 0; i--) {
                    if (page.isRecordActive(i)) {
                        if (++count >= 0) {
                            return makeRef(ref, i);
                        }
                    }
                }
            }
            else {
                // skip by block

                count += page.getRecordCount();
            }

            // continue with next page

            rowId = Integer.MAX_VALUE;
        }

        return emptyRef;
    }

    /**
     * Turns a reference whose row number lies past its page into one on a later page, taking each
     * visited page's row count off the row number. Example: row 12 on a 10-row page, then pages of
     * 6 and 10 rows, gives row 6 on the third page. A reference already inside its page is
     * returned as the same array.
     */
    private byte[] advanceRef(byte[] rowRef, DataStore cursor, String message) throws SQLException {
        // return a reference to an actual record containing at least rowRef

        int pageId = readPageRef(rowRef);

        if (pageId <= zeroPage) {
            return emptyRef;
        }

        if (pageId >= invalidPage) {
            return endRef;
        }

        int rowId = readPageOffset(rowRef);

        AccessDataPage page = getPage(pageId, cursor, message);

        if (page.rowCount > rowId) {
            return rowRef;
        }

        while (page.rowCount <= rowId) {
            page = locatePage(pageId, cursor, message);

            if (page == null) {
                break;
            }

            pageId = page.pageNumber;

            if (rowId < page.rowCount) {
                break;
            }

            rowId -= page.rowCount;
        }

        if (page == null) {
            return endRef;
        }

        return makeRef(pageId, rowId);
    }

    /**
     * Number of active rows up to the reference: 0 before the start, `rowCount + 1` at or past the
     * end, otherwise the record counts of earlier pages plus the page's `countActiveRecords` up to
     * the row.
     */
    protected int countRowsBefore(byte[] rowRef, DataStore cursor, String message) throws SQLException {
        rowRef = advanceRef(rowRef, cursor, message);

        if (rowRef == emptyRef) {
            return 0;
        }

        if (rowRef == endRef) {
            return rowCount + 1;
        }

        // page containing rowRef: read starting from here

        int refPageId = readPageRef(rowRef);

        int refRowId = readPageOffset(rowRef);

        // count preceding rows

        int pageId = 0;
        int total = 0;

        while (true) {
            pageId = UsageMap.findNextUnusedPage(pageId, rootRef.data, this, cursor, message);

            if (pageId == invalidPage) {
                // the last page must contain rowRef

                return rowCount + 1;
            }

            // skip whole blocks

            AccessDataPage page = getPage(pageId, cursor, message);

            if (pageId == refPageId) {
                return total + page.countActiveRecords(refRowId);
            }

            total += page.getRecordCount();
        }
    }

    /**
     * Fills `buffer` with up to `maxRows` active rows starting at `rowRef`, storing each row's
     * reference in `rowRefs` at the same position, and returns how many were read. Rows that
     * `fillRow` rejects use none of `maxRows`.
     */
    protected int fetchRows(byte[] rowRef, byte[][] rowRefs, int maxRows, FieldBuffer buffer, DataStore cursor, String message) throws SQLException {
        rowRef = advanceRef(rowRef, cursor, message);

        // With nothing to read, `rowRefs[0]` receives the end marker that stopped the read, so
        // callers can tell the start from the end by reference.
        if (rowRef == emptyRef || rowRef == endRef) {
            if (rowRefs != null) {
                rowRefs[0] = rowRef;
            }

            return 0;
        }

        // page containing first row to read

        int pageId = readPageRef(rowRef);
        int rowId = readPageOffset(rowRef);

        int entriesRead = 0;

        // scan records in each page

        AccessDataPage page = getPage(pageId, cursor, message);

        while (true) {
            // read both record descriptor and data

            int found = 0;

            for (int i = rowId; (i < page.rowCount) && (maxRows > 0); i++) {
                if (fillRow(buffer, entriesRead + found, page, i, cursor, message)) {
                    if (rowRefs != null) {
                        rowRefs[entriesRead + found] = makeRef(pageId, i);
                    }

                    ++found;
                    --maxRows;
                }
            }

            entriesRead += found;

            // stop when enough rows were read

            if (maxRows <= 0) {
                break;
            }

            // locate next page

            page = locatePage(pageId, cursor, message);

            if (page == null) {
                break;
            }

            pageId = page.pageNumber;
            rowId = 0;
        }

        // Reaching the last page without reading any row reports the end marker.
        if (entriesRead == 0 && rowRefs != null) {
            rowRefs[0] = endRef;
        }

        return entriesRead;
    }

    /**
     * Returns null for references at either end. Otherwise `page.updateRecord` is applied to the
     * row; when it returns bytes, they go to the index evaluator, the stored row count drops by
     * one, and the page is marked in `lookupRef` again when it has room.
     */
    protected byte[] readRecord(byte[] rowRef, DataStore cursor, String message) throws SQLException {
        int pageId = readPageRef(rowRef);

        if (pageId <= zeroPage) {
            return null;
        }

        if (pageId >= invalidPage) {
            return null;
        }

        int rowId = readPageOffset(rowRef);

        AccessDataPage page = getPage(pageId, cursor, message);
        byte[] record = page.updateRecord(rowId, this, cursor, message);

        if (record != null) {
            if (indexInfo != null) {
                try {
                    indexInfo.evaluateRecord(rowRef, record, this, cursor, message);
                }
                catch (SQLException e) {
                    throw e;
                }
            }

            decrementRowCount(cursor, message);

            // The inverse of the full-page test (255 rows or fewer than 6 free bytes) used by
            // `findRowPage` and `writeRecordData`.
            if (page.rowCount <= 254 & page.freeSpace > 5) {
                lookupRef.data = UsageMap.setPageUsage(pageId, true, lookupRef.data,
                        lookupRef.pageNumber, lookupRef.length, this, cursor, message);

                lookupRef.pageCache.put(new Integer(pageId), page.freeSpace);
            }
        }

        return record;
    }

    // write

    private void decrementRowCount(DataStore cursor, String message) throws SQLException {
        // Stops at 0, and writes the count back to the same offset `parseTableDefinition` read it
        // from (12 or 16).
        if (rowCount > 0) {
            --rowCount;

            int ofs = formatVersion == 0 ? 12 : 16;
            ByteCodec.writeInt(rowCount, pageData, ofs, 4);
            writePageRange(cursor, ofs, 4);
        }
    }

    private void incrementRowCount(DataStore cursor, String message) throws SQLException {
        // Skipped when the stored count is negative, so such a value is never changed.
        if (rowCount >= 0) {
            ++rowCount;

            int ofs = formatVersion == 0 ? 12 : 16;
            ByteCodec.writeInt(rowCount, pageData, ofs, 4);
            writePageRange(cursor, ofs, 4);
        }
    }

    protected byte[] insertRecord(byte[] rowData, DataStore cursor, String message) throws SQLException {
        return writeRecordData(rowData, false, cursor, message);
    }

    /**
     * Writes `value` at offset 8. For 4096-byte buffers it also sets free space to 4096 - value -
     * 8, e.g. 3988 for value 100.
     */
    protected static void setNextPointer(byte[] rawBuffer, int value) {
        ByteCodec.writeInt(value, rawBuffer, dataOffset, 4);

        if (rawBuffer.length == 4096) {
            ByteCodec.writeInt(4096 - value - 8, rawBuffer, freeSpaceOffset, 2);
        }
    }

    /**
     * Places `rowData` on a page chosen by `findRowPage` and returns its reference, or null if the
     * page refused it. An `inline` write, used for overflow data, updates neither the indexes nor
     * the row count.
     */
    protected byte[] writeRecordData(byte[] rowData, boolean inline, DataStore cursor, String message)
            throws SQLException {
        // compute page id, page access caches free space

        byte[] canonicalRef;
        int pageId = findRowPage(rowData.length, null, this, cursor, message);

        // locate page

        AccessDataPage page = getPage(pageId, cursor, message);
        canonicalRef = page.insertRecord(rowData, inline, cursor, message);

        if (canonicalRef != null) {
            // in overflow pages there is only data at this point, increment
            // row count if not doing an overflow

            if (!inline) {
                if (indexInfo != null) {
                    // this also writes the row numbers to the index page

                    try {
                        // If the index update fails, the just-inserted row is passed to
                        // `updateRecord` again before the error is rethrown.
                        indexInfo.onRecordWritten(canonicalRef, rowData, this, cursor, message);
                    }
                    catch (SQLException e) {
                        // undo the record insertion

                        page.updateRecord(readPageOffset(canonicalRef), this, cursor, message);
                        throw e;
                    }
                }

                incrementRowCount(cursor, message);
            }

            // A page that has become full is cleared in `lookupRef`, so the next `findRowPage`
            // without a column starts elsewhere.
            if (page.rowCount == 255 || page.freeSpace < 6) {
                lookupRef.data = UsageMap.setPageUsage(pageId, false, lookupRef.data,
                        lookupRef.pageNumber, lookupRef.length, this, cursor, message);
            }
        }

        return canonicalRef;
    }

    /**
     * Tries three places in turn. First it rewrites the row in place when the growth fits the
     * page's free space. Next it tries the overflow location the row already points to. Last it
     * writes the data as a new inline overflow record and replaces the row with a 4-byte pointer.
     * A negative result from the first two steps returns false, and the index is told of the
     * change only when a step returned a positive result.
     */
    protected boolean updateRecord(byte[] rowRef, byte[] oldData, byte[] newData, DataStore cursor, String message) throws SQLException {
        int pageId = readPageRef(rowRef);
        int rowId = readPageOffset(rowRef);

        AccessDataPage page = getPage(pageId, cursor, message);
        int result = 0;
        byte[] bytes;

        if (newData.length - page.getRecordLength(rowId) < page.freeSpace) {
            // inlining possible

            result = page.replaceRecord(rowId, newData, false, false, cursor, message);
        }

        if (result < 0) {
            return false;
        }

        if (result == 0) {
            int[] extRef = page.getOverflowPointer(rowId);

            if (extRef != null) {
                // try with overflow items

                result = AbstractPageCache.loadDataPage(extRef[0], (Page) this, (AbstractPageCache) this, cursor, message)
                        .replaceRecord(extRef[1], newData, true, false, cursor, message);
            }

            if (result < 0) {
                return false;
            }

            if (result == 0) {
                // push record into overflow section

                bytes = writeRecordData(newData, true, cursor, message);
                // pointer = { row, page[3] }

                byte[] pointer = new byte[4];
                // Pointer layout: the row number in byte 0, then the page number in 3 bytes; row 2
                // on page 300 gives 2 followed by 300.
                pointer[0] = (byte) readPageOffset(bytes);
                ByteCodec.writeInt(readPageRef(bytes), pointer, 1, 3);
                result = page.replaceRecord(rowId, pointer, false, true, cursor, message);
            }
        }

        if (result > 0 && indexInfo != null) {
            indexInfo.onRecordUpdated(rowRef, oldData, newData, this, cursor, message);
        }

        return true;
    }

    /**
     * Loads row `rowId` into the shared layout under its monitor, copies the raw record into
     * `buffer.records` and decodes each column into the slot named by its `nullFlag`. Returns
     * false, with a null record, when the page has no layout for the row.
     */
    protected boolean fillRow(FieldBuffer buffer, int rowNumber, AccessDataPage page, int rowId, DataStore cursor, String message) throws SQLException {
        boolean state;

        synchronized (recordBuffer) {
            state = page.loadRecordLayout(recordBuffer, rowId, this, cursor, message);

            if (state) {
                buffer.records[rowNumber] = ByteUtil.subArray(recordBuffer.data,
                        recordBuffer.baseOffset, recordBuffer.length);

                for (int i = 0; i < fieldCount; i++) {
                    AccessColumn column = columns[i];
                    int tmp = column.nullFlag;

                    // A flagged column reads as null, except type BIT, which reads as
                    // `Boolean.FALSE`.
                    if (recordBuffer.deletedFlags[i]) {
                        buffer.loaded[rowNumber][tmp] = true;
                        buffer.values[rowNumber][tmp] = column.getType() == Types.BIT ? Boolean.FALSE : null;
                    } else if (column.hidden) {
                        buffer.loaded[rowNumber][tmp] = false;
                    } else if (!column.hidden) {
                        // For columns with `fixedLength` set and at least 12 bytes, only a value
                        // whose 4-byte header has its top bit set is decoded here as a memo field;
                        // other headers leave the slot untouched.
                        if (column.fixedLength && recordBuffer.sizes[i] >= 12) {
                            // decode pointer

                            if ((ByteCodec.readInt(recordBuffer.data, recordBuffer.offsets[i], 4) & 0x80000000) != 0) {
                                buffer.loaded[rowNumber][tmp] = true;
                                buffer.values[rowNumber][tmp] = AccessDataPage.readMemoField(column, recordBuffer.data, recordBuffer.offsets[i], recordBuffer.sizes[i],
                                        page, this, cursor, message);
                            }
                        } else {
                            buffer.loaded[rowNumber][tmp] = true;
                            buffer.values[rowNumber][tmp] = AccessDataPage.decodeColumn(column, recordBuffer.deletedFlags[i], recordBuffer.data, recordBuffer.offsets[i],
                                    recordBuffer.sizes[i],
                                    page, this, cursor, message);
                        }
                    }
                }
            }
            else {
                buffer.records[rowNumber] = null;
            }
        }

        return state;
    }

    /**
     * Encodes a new row, with no earlier record to copy from.
     */
    protected byte[] encodeRow(int[] indexes, Object[] values, AccessTable2 at, String message) throws SQLException {
        return encodeRowWithBuffer(indexes, values, null, at, message);
    }

    /**
     * Builds a record: column count, fixed area, variable values, offset list and null mask.
     * `indexes[k]` names the column of `values[k]`. With `oldRecord`, columns not supplied are
     * copied from it; without it, defaults and the auto number are added first.
     */
    protected byte[] encodeRowWithBuffer(int[] indexes, Object[] values, PageSnapshot oldRecord, AccessTable2 at, String message)
            throws SQLException {
        // add default values of columns that were not given

        if (oldRecord == null) {
            for (int i = 0; i < fieldCount; i++) {
                AccessColumn column = columns[i];

                // Defaults are appended only for columns absent from `indexes`, so a supplied
                // value, even null, wins.
                if (column.hasDefaultValue() && column.getDefaultValue() != null && ByteUtil.indexOf(indexes, i) < 0) {
                    indexes = ByteUtil.resizeInts(indexes, 0, indexes.length, indexes.length + 1);
                    indexes[indexes.length - 1] = i;
                    values = ByteUtil.resizeObjects(values, 0, values.length, values.length + 1);
                    values[values.length - 1] = column.getDefaultValue();
                }
            }
        }

        // assign the next auto number

        if (autoNumberColumn >= 0) {
            int oldAutoNumber = this.autoNumber;
            int pos = ByteUtil.indexOf(indexes, autoNumberColumn);

            // An auto number is assigned only for new rows whose auto-number column was not
            // supplied. The new counter is stored at offset 16 or 20 and written out at once, even
            // before the row itself is stored.
            if (oldRecord == null) {
                if (pos < 0) {
                    indexes = ByteUtil.resizeInts(indexes, 0, indexes.length, indexes.length + 1);
                    indexes[indexes.length - 1] = autoNumberColumn;
                    values = ByteUtil.resizeObjects(values, 0, values.length, values.length + 1);
                    values[values.length - 1] = new Integer(++this.autoNumber);
                }

                if (oldAutoNumber != this.autoNumber) {
                    int ofs = formatVersion == 1 ? 20 : 16;
                    ByteCodec.writeInt(this.autoNumber, pageData, ofs, 4);
                    writePageRange(at.getCursor(), ofs, 4);
                }
            }
        }

        DataBuffer out = new DataBuffer(400);
        int ofs = 0;

        // column count

        if (formatVersion == 0) {
            out.ensureCapacity(ofs + 1)[ofs] = (byte) columnCount;
            ofs++;
        } else {
            ByteCodec.writeInt(columnCount, out.ensureCapacity(ofs + 2), ofs, 2);
            ofs += 2;
        }

        // One bit per column, set by the column's `index`; 10 columns give 2 bytes, and index 9
        // sets bit 1 of byte 1. Columns left unset stay null.
        byte[] nullMask = new byte[(columnCount + 7) / 8];
        int fixedEnd = 0;

        // fixed-length columns

        for (int i = 0; i < fieldCount; i++) {
            AccessColumn column = columns[i];

            if (column.hidden) {
                int pos = ByteUtil.indexOf(indexes, i);

                if (pos >= 0) {
                    byte[] data = AccessDataPage.encodeColumn(column, values[pos], this, message);

                    if (data != null) {
                        ByteUtil.copy(data, 0, out.ensureCapacity(ofs + column.id + data.length), ofs + column.id, data.length);
                        nullMask[column.index / 8] |= 1 << column.index % 8;
                    }
                } else if (oldRecord != null && !oldRecord.deletedFlags[i]) {
                    ByteUtil.copy(oldRecord.data, oldRecord.offsets[i], out.ensureCapacity(ofs + column.id + oldRecord.sizes[i]),
                            ofs + column.id, oldRecord.sizes[i]);
                    nullMask[column.index / 8] |= 1 << column.index % 8;
                }

                if (fixedEnd < column.id + column.getSize()) {
                    fixedEnd = column.id + column.getSize();
                }
            }
        }

        int end = ofs + fixedEnd;
        out.ensureCapacity(end);

        // variable-length columns

        if (varColumnCount > 0) {
            // Indexed by each column's `length` field, which orders the variable part; each slot
            // holds the column position and its position in `indexes`, or -1 when it is absent.
            int[][] varColumns = new int[varColumnCount][];

            for (int i = 0; i < fieldCount; i++) {
                AccessColumn column = columns[i];

                if (!column.hidden) {
                    varColumns[column.length] = new int[]{i, ByteUtil.indexOf(indexes, i)};
                }
            }

            int[] offsets = new int[varColumnCount + 1];
            int[] lengths = new int[varColumnCount];
            offsets[0] = end;

            for (int k = 0; k < varColumnCount; k++) {
                if (varColumns[k] != null) {
                    int columnId = varColumns[k][0];
                    AccessColumn column = columns[columnId];
                    offsets[column.length] = end;
                    int pos = varColumns[k][1];

                    if (pos >= 0) {
                        byte[] data = AccessDataPage.encodeColumn(column, values[pos], this, message);

                        if (data != null) {
                            if (column.fixedLength) {
                                // Values of columns with `fixedLength` set are replaced by the
                                // pointer `writeLongValue` returns, which may hold the data inline
                                // or refer to other pages.
                                data = writeLongValue(end, data, column, at.getCursor(), message);
                            }

                            ByteUtil.copy(data, 0, out.ensureCapacity(end + data.length), end, data.length);
                            lengths[column.length] = data.length;
                            end += data.length;
                            nullMask[column.index / 8] |= 1 << column.index % 8;
                        }
                    } else if (oldRecord != null && !oldRecord.deletedFlags[columnId]) {
                        ByteUtil.copy(oldRecord.data, oldRecord.offsets[columnId], out.ensureCapacity(end + oldRecord.sizes[columnId]),
                                end, oldRecord.sizes[columnId]);
                        lengths[column.length] = oldRecord.sizes[columnId];
                        end += oldRecord.sizes[columnId];
                        nullMask[column.index / 8] |= 1 << column.index % 8;
                    }
                }
            }

            // offsets of missing columns follow the previous column

            for (int k = 1; k < offsets.length - 1; k++) {
                if (offsets[k] < offsets[k - 1]) {
                    offsets[k] = offsets[k - 1] + lengths[k - 1];
                }
            }

            offsets[offsets.length - 1] = end;

            if (formatVersion == 0) {
                // Format 0 stores the offsets as single bytes, last first; only the low 8 bits
                // survive, so rows past 256 bytes need the extra table below.
                for (int k = offsets.length - 1; k >= 0; k--) {
                    out.ensureCapacity(end + 1)[end] = (byte) offsets[k];
                    end++;
                }

                // rows over 256 bytes need a jump table

                if (end + 1 + nullMask.length > 256) {
                    int high = offsets[offsets.length - 2] >> 8;

                    if (high < offsets[offsets.length - 1] + varColumnCount + high + 1 + nullMask.length >> 8) {
                        out.ensureCapacity(end + 1)[end] = -1;
                        end++;
                    }

                    int tableStart = end;
                    out.setLength(end);
                    int jumps = 0;

                    // For each offset, each 256-byte step it has crossed inserts that column's
                    // number at `tableStart`, so later entries land in front of earlier ones.
                    // Offset 300 with no prior steps inserts one entry and leaves 44.
                    for (int k = 0; k < offsets.length - 2; k++) {
                        int rest = offsets[k] - jumps * 256;

                        while (rest > 255) {
                            rest -= 256;
                            out.insert(tableStart, (byte) k);
                            jumps++;
                        }
                    }

                    end = out.size();
                }

                out.ensureCapacity(end + 1)[end] = (byte) varColumnCount;
                end++;
            } else {
                // Format 1 writes 2-byte offsets, last first, then a 2-byte variable-column count,
                // so no extra table is needed.
                for (int k = offsets.length - 1; k >= 0; k--) {
                    ByteCodec.writeInt(offsets[k], out.ensureCapacity(end + 2), end, 2);
                    end += 2;
                }

                ByteCodec.writeInt(varColumnCount, out.ensureCapacity(end + 2), end, 2);
                end += 2;
            }
        }

        // Truncating to `end` drops capacity beyond the written bytes before the null mask is
        // appended last.
        out.setLength(end);
        out.write(nullMask);
        return out.toByteArray();
    }

    /**
     * Returns the header to embed in the row for a long value. Short values go inline; otherwise
     * the value is stored in a single record or in a chain of page records. The first 4 bytes give
     * the length and byte 3 carries a flag (0x80 inline, 0x40 single record, none for a chain).
     */
    private byte[] writeLongValue(int rowOffset, byte[] value, AccessColumn column, DataStore cursor, String message)
            throws SQLException {
        if (value == null) {
            return null;
        }

        // short values are stored inline after the pointer

        if (rowOffset + value.length < pageSize / 8 && value.length < 256) {
            byte[] pointer = new byte[12 + value.length];
            ByteCodec.writeInt(value.length, pointer, 0, 4);
            pointer[3] |= 0x80;
            ByteUtil.copy(value, 0, pointer, 12, value.length);
            return pointer;
        }

        switch (column.getType()) {
            case Types.LONGVARCHAR:
                // Compression happens before the size tests, so the compressed length decides
                // between a single record and a chain.
                if (formatVersion == 1 && canCompress(value)) {
                    value = markCompressed(compressText(value, true));
                }
                break;
            default:
                break;
        }

        byte[] pointer = new byte[12];
        ByteCodec.writeInt(value.length, pointer, 0, 4);
        int chunkSize = formatVersion == 0 ? 2032 : 4076;

        // A single record holds up to `chunkSize` + 4 bytes (2036 or 4080); the row number goes in
        // byte 4 and the page number in bytes 5 to 7.
        if (value.length <= chunkSize + 4) {
            // value fits into a single record

            pointer[3] |= 0x40;
            int pageId = findRowPage(value.length, column, this, cursor, message);
            AccessDataPage page = getPage(pageId, cursor, message);
            byte[] ref = page.insertRecord(value, false, cursor, message);

            if (page.rowCount == 255 || page.freeSpace < 6) {
                column.lastValue.data = UsageMap.setPageUsage(pageId, false, column.lastValue.data,
                        column.lastValue.pageNumber, column.lastValue.length, this, cursor, message);
            }

            pointer[4] = (byte) readPageOffset(ref);
            ByteCodec.writeInt(readPageRef(ref), pointer, 5, 3);
        } else {
            // value is split into a chain of pages

            if (formatVersion == 1) {
                chunkSize -= 4;
            }

            IntList pages = new IntList();

            // All pages are reserved before any chunk is written, and each is cleared in the
            // column's `lastValue` map at once, so the next `findRowPage` call does not return the
            // same page again.
            for (int pos = 0; pos < value.length; pos += chunkSize) {
                int pageId = findRowPage(4 + chunkSize, column, this, cursor, message);
                column.lastValue.data = UsageMap.setPageUsage(pageId, false, column.lastValue.data,
                        column.lastValue.pageNumber, column.lastValue.length, this, cursor, message);
                pages.add(pageId);
            }

            // Each chunk carries a 4-byte header with the next page number in bytes 1 to 3, 0 on
            // the last. Example: 5000 bytes in format 0 uses three pages of 2032, 2032 and 936
            // bytes.
            int pos = 0;
            int length = chunkSize;
            byte[] chunk = new byte[4 + length];

            for (int k = 0; k < pages.size(); k++) {
                int pageId = pages.get(k);
                int nextPageId;

                if (k == pages.size() - 1) {
                    nextPageId = 0;
                    length = value.length % chunkSize;

                    // When the length divides evenly, the last chunk is full size and reuses the
                    // buffer.
                    if (length == 0) {
                        length = chunkSize;
                    } else {
                        chunk = new byte[4 + length];
                    }
                } else {
                    nextPageId = pages.get(k + 1);
                }

                AccessDataPage page = getPage(pageId, cursor, message);
                ByteCodec.writeInt(nextPageId, chunk, 1, 3);
                ByteUtil.copy(value, pos, chunk, 4, length);
                page.insertRecord(chunk, false, cursor, message);
                pos += length;
            }

            // A chain has row 0 in byte 4 and its first page in bytes 5 to 7.
            pointer[4] = 0;
            ByteCodec.writeInt(pages.get(0), pointer, 5, 3);
        }

        return pointer;
    }

    // search

    protected RecordListResultRows openCursor(int encoderId, QueryParams cursor, Filter filter, String message, DataStore cursor2, String message2)
            throws SQLException {
        // Collects matching row references through encoder `encoderId`'s index page and wraps them
        // with the encoder's first order code. The result rows are flagged for a recheck when
        // matches were found, the first operator is not 76, and a filtered key column is VARCHAR
        // or LONGVARCHAR.
        ObjectVector rowRef = new ObjectVector(5);
        RowEncoder euser = indexInfo.encoders[encoderId];

        // search index for subsequent browsing

        if (filter instanceof SingleKeyFilter) {
            SingleKeyFilter filter2 = (SingleKeyFilter) filter;

            PageRecord index = new PageRecord(filter2.columnIndexes.length);

            indexInfo.indexPages[encoderId].searchIndexByKey(
                    rowRef, filter2, index, euser, this, cursor2, message2);

            // Only the last filtered column's type decides the recheck for a single key.
            if (rowRef.size() > 0 && filter2.operator != 76) {
                switch (columns[euser.columnIndexes[
                        filter2.columnIndexes[filter2.columnIndexes.length - 1]]].getType()) {
                    case Types.LONGVARCHAR:
                    case Types.VARCHAR:
                        cursor.recheck = true;
                        break;
                    default:
                        break;
                }
            }
        }
        else {
            MultiKeyFilter filter2 = (MultiKeyFilter) filter;

            // swap values if filter order is descending and info order ascending

            if (euser.descending) {
                // A descending encoder gets a filter whose key order is reversed before the
                // search.
                filter2 = IndexPage.reverseKeyOrder(this, euser, filter2);
            }

            PageBuffer index = new PageBuffer(euser.columnIndexes.length);

            indexInfo.indexPages[encoderId].searchIndex(
                    rowRef, filter2, index, euser, this, cursor2, message2);

            if (rowRef.size() > 0 && filter2.operators[0] != 76) {
                for (int i = 0; i < filter2.columnIndexes.length; i++) {
                    switch (columns[euser.columnIndexes[
                            filter2.columnIndexes[i]]].getType()) {
                        case Types.LONGVARCHAR:
                        case Types.VARCHAR:
                            cursor.recheck = true;
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        return new RecordListResultRows(message, rowRef, euser.columnOffsets[0]);
    }

    // miscellaneous

    protected void openTable(AccessDatabase2 def, CatalogName tableName, DataStore cursor, String message)
            throws SQLException {
        // Parses first, so the properties applied below see the loaded columns.
        parseTableDefinition(def, cursor, message);

        // basic properties

        if (tableName != null) {
            // Read-only only for catalog kind 1 with neither bit of 0x80000002 set; without a
            // catalog name the flag keeps its current value.
            readOnly = (tableName.kind == 1) && ((tableName.flagBits & 0x80000002) == 0);
            def.applyProperties(this, tableName.rawName, message);
        }

        // internal flags

        pendingFlush = false;
    }
}
