/*
 * Reads, searches and edits the pages of an on-disk index tree. Each page is held as a raw byte
 * image in pageData, together with a decoded header and an offset table rebuilt from the page's
 * position bitmap. Static helpers turn row values or query values into encoded key filters;
 * searchIndex and searchIndexByKey then walk the tree from a page, recursing through the page
 * numbers stored at the end of type 3 entries and collecting matches from type 4 pages.
 * insertIntoIndex and insertRecord descend the same way, and when a page overflows, splitPage
 * returns two separator keys that the parent stores in place of its old entry. updateEntry and
 * updateEntryByKey remove one row's entry and unlink pages left empty, and every change to
 * pageData, freeSpace or offsetTable reaches the DataStore only through writePage or writeLinks.
 */
package com.valsalia.sql.access;

import com.valsalia.global.ValueConverter;
import com.valsalia.global.ObjectVector;
import com.valsalia.global.ByteCodec;
import com.valsalia.global.DataBuffer;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.IntList;
import com.valsalia.global.OffsetProvider;
import com.valsalia.global.SQLState;
import com.valsalia.storage.DataStore;
import com.valsalia.sql.Filter;
import com.valsalia.sql.MultiKeyFilter;
import com.valsalia.sql.QueryParams;
import com.valsalia.sql.SingleKeyFilter;

import java.sql.SQLException;

/**
 * Also serves as the OffsetProvider that ByteUtil.binarySearch uses to find entry boundaries; the
 * two search methods are synchronized on the page object, while the insert and remove methods are
 * not.
 */
class IndexPage
        extends Page implements OffsetProvider {

    /**
     * Bytes still unused on the page, mirrored into header bytes 2-3 by insertBytes and
     * deleteOffset; a new page starts with the page size minus the data start (248 or 480).
     */
    int freeSpace;
    /**
     * Header bytes 4-7; buildIndexPage fills them with table.pageNumber.
     */
    int pageId;
    /**
     * Position of the 12 header bytes holding prevPage, nextPage and childPage in that order: 8
     * for formatVersion 0, 12 for formatVersion 1.
     */
    int linkOffset;
    /**
     * Sibling page numbers on the same level, tested with > 0; splitPage and updateEntry keep them
     * linked in both directions.
     */
    int prevPage;
    int nextPage;
    /**
     * Page number kept in the header rather than in an entry; searches, inserts and removals visit
     * it after all entries, and 0 means none.
     */
    int childPage;

    /**
     * Count of leading bytes shared by the entries; entry 0 is stored in full and every later
     * entry is stored without these bytes.
     */
    int prefixLength;
    /**
     * Copy of entry 0's first prefixLength bytes, refreshed whenever readPage reads entry 0 or a
     * load method loads entry 0.
     */
    byte[] prefix;
    /**
     * Header byte after the prefix length; splitPage increments it when it rewrites the page
     * numbered re.state.
     */
    short sequence;
    /**
     * Start offsets of the entries plus one final offset marking the end of the data, so n entries
     * give n + 1 values and entry k spans get(k) up to get(k + 1).
     */
    IntList offsetTable;

    // 二分查找，返回待插入记录在该索引页中的插入位置
    private static final int searchKey(byte[] rdata,
                                       int offset,
                                       int length,
                                       byte[][] keys,
                                       int operator) throws SQLException {

        // Starts at the middle of the key list, (n - 1) / 2: index 1 for three keys, index 0 for
        // two. Callers treat the result as bits: bit 1 accepts the entry (collect or insert here),
        // bit 2 stops the scan of the page, bit 4 skips the entry's child page, and inserts also
        // test bit 8.
        int listSize = keys.length;

        return searchKeyRange(rdata, offset, length, keys, operator, (listSize - 1) / 2, 0, listSize - 1);
    }

    private static final int searchKeyRange(byte[] rdata,
                                            int offset,
                                            int length,
                                            byte[][] keys,
                                            int operator,
                                            int current,// 在keys中的索引
                                            int start,
                                            int end) throws SQLException {

        // 操作符为76时不用比较，直接返回1
        if (operator == 76) {
            return 1;
        }

        // 比较record中当前记录与keys中当前索引记录
        int cmp = ByteUtil.compareKey(rdata, offset, length, keys[current]);
        // cmp orders the record field against keys[current]; its sign picks the branch below.
        switch (operator) {
            // Operator 33 compares one key only: a cmp of 0 or Integer.MAX_VALUE gives 1, a
            // greater record gives 2 and a smaller one gives 4.
            case 33:
                if (cmp != 0 && cmp != Integer.MAX_VALUE) {
                    if (cmp > 0) {
                        return 2;
                    }
                    return 4;
                }
                return 1;

            // Operator 35 binary-searches the ascending key list for an equal key. With keys a, c,
            // e: record d starts at c, moves right to e, closes the range there with cmp < 0 and
            // returns 0; record f ends at the last key with cmp > 0 and returns 2; a record below
            // a ends at index 0 with cmp < 0 and returns 4.
            case 35:
                if (cmp == 0) {
                    return 1;
                } else if (cmp > 0) {
                    start = current + 1;
                } else {
                    end = current - 1;
                }

                int next = (start + end) / 2;
                if ((start <= end) && (next != current)) {
                    return searchKeyRange(rdata, offset, length, keys, operator, next, start, end);
                } else if (cmp > 0) {
                    if (current >= keys.length - 1) {
                        return 2;
                    } else {
                        return 0;
                    }
                } else if (current <= 0) {
                    return 4;
                } else {
                    return 0;
                }

            // Operator 36 walks upward from the middle key: an equal key gives 1, and a smaller
            // record before the last key gives 4; at the last key a record not above it gives 1,
            // otherwise 2. With two bounds lo and hi, a record between them gives 1, one below lo
            // gives 4 and one above hi gives 2.
            case 36:
                if (cmp == 0) {
                    return 1;
                } else if (current < end) {
                    if (cmp >= 0) {
                        return searchKeyRange(rdata, offset, length, keys, operator, current + 1, start, end);
                    } else {
                        return 4;
                    }
                } else {
                    if (cmp <= 0) {
                        return 1;
                    } else {
                        return 2;
                    }
                }

            // Every other operator is mapped by QueryParams.compareResult from the single
            // comparison with keys[(n - 1) / 2].
            default:
                return QueryParams.compareResult(cmp, operator);
        }
    }

    // 反向排列查询索引
    protected static MultiKeyFilter reverseKeyOrder(TableDefinition2 table, RowEncoder re, MultiKeyFilter mtq) {
        // Columns whose columnOffsets entry is 80 keep their operator and keys. For the others, 27
        // and 28 swap, 29 and 30 swap, the listed codes are kept, and any other code leaves 0 in
        // op.
        int[] op = new int[mtq.operators.length];
        for (int i = 0; i < op.length; i++) {
            if (re.columnOffsets[i] == 80) {
                op[i] = mtq.operators[i];
            } else {
                switch (mtq.operators[i]) {
                    case 25:
                    case 31:
                    case 32:
                    case 33:
                    case 35:
                    case 36:
                    case 76:
                        op[i] = mtq.operators[i];
                        break;
                    case 27:
                        op[i] = 28;
                        break;
                    case 28:
                        op[i] = 27;
                        break;
                    case 29:
                        op[i] = 30;
                        break;
                    case 30:
                        op[i] = 29;
                        break;
                    default:
                }
            }
        }

        MultiKeyFilter mkf = new MultiKeyFilter(op, mtq.columnIndexes, mtq.values);
        for (int i = 0; i < mtq.keys.length; i++) {
            if (re.columnOffsets[i] == 80) {
                mkf.keys[i] = mtq.keys[i];
                continue;
            }
            // Each key is complemented byte by byte, which reverses unsigned byte order: 0x10 and
            // 0x20 become 0xEF and 0xDF. Null keys stay null.
            mkf.keys[i] = new byte[mtq.keys[i].length][];
            for (int j = 0; j < mtq.keys[i].length; j++) {
                if (mtq.keys[i][j] == null) {
                    continue;
                }
                int len = mtq.keys[i][j].length;
                // For column types -1 and 12 the new key is one byte longer than the source; that
                // last byte stays 0 because the copy loop runs only over the source length.
                switch (table.columns[re.columnIndexes[mtq.columnIndexes[i]]].getType()) {
                    case -1:
                    case 12:
                        len++;
                        break;
                    default:
                }

                mkf.keys[i][j] = new byte[len];
                for (int k = 0; k < mtq.keys[i][j].length; k++) {
                    mkf.keys[i][j][k] = (byte) (~mtq.keys[i][j][k]);
                }
            }
            // Complementing turns an ascending key list into a descending one, so for 35 and 36,
            // which search ascending lists, the list is reversed: [a, b, c] becomes [~c, ~b, ~a].
            switch (mtq.operators[i]) {
                case 35:
                case 36:
                    for (int j = 0; j < mtq.keys[i].length / 2; j++) {
                        byte[] temp = mkf.keys[i][j];
                        mkf.keys[i][j] = mkf.keys[i][mtq.keys[i].length - 1 - j];
                        mkf.keys[i][mtq.keys[i].length - 1 - j] = temp;
                    }
                    break;
                default:
            }
        }
        return mkf;
    }

    /**
     * result starts at 1 and takes every bit of the first column's result. A later column without
     * bit 1 clears bit 1 and ends the loop, and a column with bit 2 ends it early, so bit 1
     * survives only if every column examined had it.
     */
    private static int matchLeafEntries(PageBuffer buffer, TableDefinition2 table, RowEncoder re, MultiKeyFilter mtq)
            throws
            SQLException {
        int result = 1;
        for (int j = 0; j < mtq.columnIndexes.length; j++) {
            int i = mtq.columnIndexes[j];
            int item = searchKey(
                    buffer.lengths[i] < 0 ? null : buffer.bytes,
                    buffer.offsets[i],
                    buffer.lengths[i],
                    mtq.keys[j],
                    mtq.operators[j]);
            if (j == 0) {
                result |= item;
            }

            if ((item & 1) == 0) {
                if ((result & 1) != 0) {
                    result -= 1;
                }
                break;
            } else if ((item & 2) != 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Returns the result of the last column examined rather than a combination. The loop moves on
     * only while the result has no bit 4 and either lacks bit 1 or carries bit 8, so a column
     * giving bit 8 is settled by the following columns.
     */
    private static int matchAllEntries(PageBuffer buffer, TableDefinition2 table, RowEncoder re, MultiKeyFilter mtq)
            throws
            SQLException {
        int result = 0;
        for (int j = 0; j < mtq.columnIndexes.length; j++) {
            int i = mtq.columnIndexes[j];
            result = searchKey(
                    buffer.lengths[i] < 0 ? null : buffer.bytes,
                    buffer.offsets[i],
                    buffer.lengths[i],
                    mtq.keys[j],
                    mtq.operators[j]);

            if ((result & 4) != 0) {
                break;
            } else if ((result & 1) != 0 && (result & 8) == 0) {
                break;
            }
        }
        return result;
    }

    // 返回指定索引项在页数据中的起始偏移
    public int getOffset(int rowNum) {
        // rowNum may equal the entry count, which returns the end of the entry data.
        return offsetTable.get(rowNum);
    }

    /**
     * Returns a fresh copy of entry index in full, trailing page numbers included; with
     * prefixLength 3, a 5-byte stored entry yields 8 bytes, prefix first. Reading entry 0 of a
     * prefix page also refreshes page.prefix, which is why readHeader and splitPage call it just
     * for that effect.
     */
    private static byte[] readPage(IndexPage page, int index) throws SQLException {
        byte[] bb;
        int startPos = page.getOffset(index);
        int endPos = page.getOffset(index + 1);
        if (page.prefixLength == 0) {
            bb = new byte[endPos - startPos];
            ByteUtil.copy(page.pageData, startPos, bb, 0, endPos - startPos);
        } else if (index == 0) {
            bb = new byte[endPos - startPos];
            ByteUtil.copy(page.pageData, startPos, bb, 0, endPos - startPos);
            ByteUtil.copy(bb, 0, page.prefix, 0, page.prefixLength);
        } else {
            bb = new byte[endPos - startPos + page.prefixLength];
            ByteUtil.copy(page.prefix, 0, bb, 0, page.prefixLength);
            ByteUtil.copy(page.pageData, startPos, bb, page.prefixLength, endPos - startPos);
        }
        return bb;
    }

    /**
     * Points buffer at entry index and fills buffer.offsets and buffer.lengths with each column's
     * data start and length for the match methods. Data stays in page.pageData where possible;
     * only later entries of a prefix page are rebuilt into buffer.key, which is reused when large
     * enough.
     */
    private static void loadLeafPage(PageBuffer buffer,
                                     TableDefinition2 table,
                                     RowEncoder re,
                                     byte[] prefix,
                                     IndexPage page,
                                     int index) throws SQLException {
        buffer.bytes = page.pageData;

        int startPos = page.getOffset(index);
        int endPos = page.getOffset(index + 1);
        if (page.prefixLength > 0) {
            // Entry 0 holds the prefix in full, so it is copied out to prefix here; an entry 0
            // shorter than the prefix is rejected as invalid.
            if (index == 0) {
                if (endPos - startPos < page.prefixLength) {
                    throw SQLState.SQLException(
                            "An invalid Access compressed index page " + page.pageNumber
                            , 139264);
                }
                ByteUtil.copy(buffer.bytes, startPos, prefix, 0, page.prefixLength);
            } else {
                int length = page.prefixLength + endPos - startPos;
                if (buffer.key == null || buffer.key.length < length) {
                    buffer.key = new byte[length];
                }
                buffer.bytes = buffer.key;

                ByteUtil.copy(prefix, 0, buffer.bytes, 0, page.prefixLength);
                ByteUtil.copy(page.pageData, startPos, buffer.bytes, page.prefixLength, endPos - startPos);

                // The rebuilt key starts at 0 in buffer.key, so the positions are reset to that
                // array.
                startPos = 0;
                endPos = length;
            }
        }

        // buffer.offset points at the last 4 bytes of the entry: the child page number on a type 3
        // page, and on a type 4 page the row reference that updateEntry compares. Column data ends
        // before those 4 bytes, and on type 3 pages also before the 4 bytes ahead of them.
        buffer.offset = endPos - 4;
        endPos -= 4;
        if (page.pageType == 3) {
            endPos -= 4;
        }

        // Each column begins with a flag byte, and offsets[i] is the byte after it. For columns
        // whose columnOffsets entry is 80, a flag of 0x00 marks an absent value with length -1,
        // which makes the match methods pass null data; for other columns, 0xFF marks it with
        // length 0.
        for (int i = 0; i < re.columnIndexes.length; i++) {
            AccessColumn ac = table.columns[re.columnIndexes[i]];
            buffer.offsets[i] = startPos + 1;
            if (re.columnOffsets[i] == 80) {
                if (buffer.bytes[startPos] == (byte) 0x00) {
                    buffer.lengths[i] = -1;
                    startPos++;
                    continue;
                }
            } else {
                if (buffer.bytes[startPos] == (byte) 0xFF) {
                    buffer.lengths[i] = 0;
                    startPos++;
                    continue;
                }
            }
            startPos++;

            // Types -1 and 12 are variable length: a column before the last runs up to and
            // including its 0x00 terminator, so 'a', 'b', 0x00 gives length 3, while the last
            // column takes everything up to endPos. Other types take getByteSize bytes.
            switch (ac.getType()) {
                case -1:
                case 12:
                    int length;
                    if (i < re.columnIndexes.length - 1) {
                        for (length = 0; buffer.bytes[startPos + length] != (byte) 0x00; length++) {
                        }
                        length++;
                    } else {
                        length = endPos - startPos;
                    }
                    buffer.lengths[i] = length;
                    startPos += length;
                    break;
                default:
                    buffer.lengths[i] = ac.getByteSize();
                    startPos += ac.getByteSize();
            }
        }
    }

    /**
     * Locates the entry like loadLeafPage but for a PageRecord, which compares one combined span
     * (recordStart, recordLength) instead of per-column slices.
     */
    private static void loadLeafPageCursor(PageRecord record,
                                           TableDefinition2 table,
                                           RowEncoder re,
                                           byte[] prefix,
                                           IndexPage page,
                                           int index) throws SQLException {

        record.pageData = page.pageData;

        int startPos = page.getOffset(index);
        int endPos = page.getOffset(index + 1);
        if (page.prefixLength > 0) {
            if (index == 0) {
                if (endPos - startPos < page.prefixLength) {
                    throw SQLState.SQLException(
                            "An invalid Access compressed index page " + page.pageNumber
                            , 139264);
                }
                ByteUtil.copy(record.pageData, startPos, prefix, 0, page.prefixLength);
            } else {
                int length = page.prefixLength + endPos - startPos;
                if (record.key == null || record.key.length < length) {
                    record.key = new byte[length];
                }
                record.pageData = record.key;

                ByteUtil.copy(prefix, 0, record.pageData, 0, page.prefixLength);
                ByteUtil.copy(page.pageData, startPos, record.pageData, page.prefixLength, endPos - startPos);

                startPos = 0;
                endPos = length;
            }
        }

        record.recordStart = startPos;
        record.offset = endPos - 4;
        endPos -= 4;
        if (page.pageType == 3) {
            endPos -= 4;
        }

        record.recordStart = startPos;

        // 如果记录需要部分解码字段，找出该字段数据起点和长度
        if (re.columnIndexes.length == record.fieldCount) {
            // When record.fieldCount covers every column, the span is the whole key, from the
            // entry start to just before its trailing page numbers.
            record.recordLength = endPos - startPos;
            return;
        }

        // Otherwise the loop walks fieldCount fields, and recordLength ends as the size of the
        // last field walked, flag byte included, while recordStart stays at the start of the
        // entry.
        for (int i = 0; i < record.fieldCount; i++) {
            AccessColumn ac = table.columns[re.columnIndexes[i]];
            if (re.columnOffsets[i] == 80) {
                if (record.pageData[startPos] == (byte) 0x00) {
                    record.recordLength = 1;
                    startPos++;
                    continue;
                }
            } else {
                if (record.pageData[startPos] == (byte) 0xFF) {
                    record.recordLength = 1;
                    startPos++;
                    continue;
                }
            }
            startPos++;

            switch (ac.getType()) {
                case -1:
                case 12:
                    int length;
                    if (i < re.columnIndexes.length - 1) {
                        for (length = 0; record.pageData[startPos + length] != (byte) 0x00; length++) {
                        }
                        length++;
                    } else {
                        length = endPos - startPos;
                    }
                    record.recordLength = 1 + length;
                    startPos += length;
                    break;
                default:
                    record.recordLength = 1 + ac.getByteSize();
                    startPos += ac.getByteSize();
            }
        }
    }

    /**
     * Persists only the 12 link bytes changed by setPrevPage, setNextPage and setChildPage, which
     * themselves update pageData alone.
     */
    private void writeLinks(DataStore cursor) throws SQLException {
        writePageRange(cursor, linkOffset, 12);
    }

    private void setPrevPage(int page) {
        prevPage = page;
        ByteCodec.writeInt(prevPage, pageData, linkOffset, 4);
    }

    private void setNextPage(int page) {
        nextPage = page;
        ByteCodec.writeInt(nextPage, pageData, linkOffset + 4, 4);
    }

    private void setChildPage(int page) {
        childPage = page;
        ByteCodec.writeInt(childPage, pageData, linkOffset + 8, 4);
    }

    /**
     * Decodes the header from pageData and rebuilds offsetTable and prefix, so it must run again
     * whenever pageData is replaced, as splitPage does. Only type 3 and type 4 pages whose byte 1
     * is 1 are accepted.
     */
    protected void readHeader(DataStore cursor, String tableName) throws SQLException {
        pageType = pageData[0];
        if ((pageType != 0x04 && pageType != 0x03) || pageData[1] != 0x01) {
            throw SQLState.SQLException(
                    "An invalid Access index page " + pageNumber
                    , 139264);
        }

        freeSpace = ByteCodec.readInt(pageData, 2, 2);

        pageId = ByteCodec.readInt(pageData, 4, 4);

        // formatVersion 1 has 4 more header bytes before the links, so prev, next and child sit at
        // 12, 16 and 20 instead of 8, 12 and 16.
        int n = 8;
        if (formatVersion == 1) {
            n += 4;
        }

        linkOffset = n;
        prevPage = ByteCodec.readInt(pageData, n, 4);
        n += 4;
        nextPage = ByteCodec.readInt(pageData, n, 4);
        n += 4;
        childPage = ByteCodec.readInt(pageData, n, 4);
        n += 4;
        // The prefix length is 2 bytes at 24 in formatVersion 1 and 1 byte at 20 in formatVersion
        // 0, which is why trimCommonPrefix caps it at 255 there; the sequence byte follows it.
        if (formatVersion == 1) {
            prefixLength = ByteCodec.readInt(pageData, n, 2);
            n += 2;
            sequence = ByteCodec.unsignedByte(pageData[n]);
        } else {
            prefixLength = ByteCodec.unsignedByte(pageData[n]);
            n += 1;
            sequence = ByteCodec.unsignedByte(pageData[n]);
        }

        // 初始化offsetTable，由偏移位图还原各索引项的起始偏移
        offsetTable = new IntList(200);

        int n1;
        int end;

        // Entry data starts at 248 or 480, and each bit of the bitmap bytes from 22 or 27 up to
        // that start marks one offset: byte b, bit k stands for start + 8 * (b - first) + k.
        if (formatVersion == 0) {
            n = 248;
            n1 = 22;
            end = 248;
        } else {
            n = 480;
            n1 = 27;
            end = 480;
        }
        // The data start is always the first offset. Example in formatVersion 0: if byte 22 is
        // 0x28 (bits 3 and 5) and no other bit is set, the offsets are 248, 251 and 253, which
        // describe two entries of 3 and 2 bytes.
        offsetTable.add(n);

        for (int i1 = n1; i1 < end; i1++) {
            int i = ByteCodec.unsignedByte(pageData[i1]);
            int i2 = 0;
            while (i != 0) {
                if ((i & 0x01) != 0) {
                    offsetTable.add(n + i2);
                }
                i >>= 1;
                i2++;
            }
            n += 8;
        }

        // The prefix is filled from entry 0 only when the page has at least two entries; otherwise
        // it stays all zero.
        prefix = new byte[prefixLength];
        // 从第一条索引项读取公共前缀
        if (prefixLength > 0 && offsetTable.size() > 2) {
            readPage(this, 0);
        }
    }


    /**
     * Returns a new page image with an empty bitmap, so it has no entries, and free space equal to
     * the page size minus the data start: 4096 - 480 = 3616 for formatVersion 1. splitPage writes
     * it and loads it back through IndexPageLoader.loadPage before inserting entries.
     */
    protected static byte[] buildIndexPage(TableDefinition2 table,
                                           byte pageType,
                                           int prevPage,
                                           int nextPage,
                                           int childPage,
                                           int prefixLength,
                                           short sequence) {

        byte[] bb = new byte[table.pageSize];

        bb[0] = pageType;
        bb[1] = 0x1;
        ByteCodec.writeInt(table.pageNumber, bb, 0x4, 4);

        int index = 8;
        if (table.formatVersion == 1) {//0x00000001
            index += 4;
        }
        ByteCodec.writeInt(prevPage, bb, index, 4);
        index += 4;
        ByteCodec.writeInt(nextPage, bb, index, 4);
        index += 4;
        ByteCodec.writeInt(childPage, bb, index, 4);
        index += 4;
        if (table.formatVersion == 1) {//0x00000001
            ByteCodec.writeInt(prefixLength, bb, index, 2);
            index += 2;
            bb[index] = (byte) sequence;
            index++;
        } else {//0x0000
            bb[index] = (byte) prefixLength;
            index++;
            bb[index] = (byte) sequence;
            index++;
        }
        ByteCodec.writeInt(bb.length - (table.formatVersion == 0 ? 248 : 480), bb, 0x02, 2);
        return bb;
    }

    // 返回指定索引项末尾记录的子页编号
    private int getChildPageId(int keyNum) {
        // Reads the last 4 bytes of entry keyNum with readIntReversed, the order used for every
        // page number stored inside entries, unlike the header fields read with readInt.
        return ByteCodec.readIntReversed(this.pageData,
                offsetTable.get(keyNum + 1) - 4,
                4);
    }

    /**
     * On a type 3 page, each entry whose result lacks bit 4 sends the search into the page named
     * by its last 4 bytes; on a type 4 page, entries with bit 1 are added to results. Bit 2 ends
     * the search of this page and skips childPage. buffer is reloaded for every entry, so
     * recursive calls may overwrite it.
     */
    protected synchronized void searchIndex(ObjectVector results,
                                            MultiKeyFilter mtq,
                                            PageBuffer buffer,
                                            RowEncoder re,
                                            TableDefinition2 table,
                                            DataStore cursor,
                                            String tableName) throws SQLException {

        // 检查每条记录
        int item;
        for (int index = 0; index < offsetTable.size() - 1; index++) {
            loadLeafPage(buffer, table, re, prefix, this, index);
            item = matchLeafEntries(buffer, table, re, mtq);

            if ((item & 4) == 0 && pageType == 0x03) {
                IndexPageLoader.getPage(
                        ByteCodec.readIntReversed(buffer.bytes, buffer.offset, 4),
                        this,
                        table,
                        cursor,
                        tableName
                ).searchIndex(results, mtq, buffer, re, table, cursor, tableName);
            }

            if ((item & 2) != 0) {
                return;
            } else if ((item & 1) != 0 && pageType == 0x04) {
                results.add(buffer.decrypt());
            }
        }

        // childPage receives the inserts that fall after every entry, so it is searched only when
        // no entry returned bit 2.
        if (childPage != 0) {
            IndexPageLoader.getPage(
                    childPage,
                    this,
                    table,
                    cursor,
                    tableName).searchIndex(results, mtq, buffer, re, table, cursor, tableName);
        }
    }

    // 搜索符合 QueryFilter 设定要求的索引值
    protected synchronized void searchIndexByKey(ObjectVector results,
                                                 SingleKeyFilter qf,
                                                 PageRecord record,
                                                 RowEncoder re,
                                                 TableDefinition2 table,
                                                 DataStore cursor,
                                                 String tableName) throws SQLException {
        int item;
        // end is the entry count, and the loop covers start to end - 1.
        int start = 0, end = offsetTable.size() - 1;

        // 索引为升序，采用二分法提高索引查找效率
        if (qf.operator == 25 && prefixLength == 0) {
            // Runs only on pages without a prefix, whose stored entries are complete keys that
            // binarySearch can compare byte for byte.
            start = ByteUtil.binarySearch(pageData, 0, end, this, qf.keys[0]);

            // 索引项不存在，从二元搜索负数结果中找出应该出现项值的位置
            if (start < 0) {
                start = -1 - start;
            }

            // When the filter covers all index columns, only that one entry is examined, except in
            // re.keyType 1.
            if (re.keyType != 1 &&
                    start < end &&
                    qf.columnIndexes.length == re.columnIndexes.length) {
                end = start + 1;
            }
        }
        // 检查本页的每条记录
        for (int index = start; index < end; index++) {
            // Pages with a prefix always scan from entry 0, so the load refreshes prefix before
            // later entries need it.
            loadLeafPageCursor(record, table, re, prefix, this, index);
            item = searchKey(record.pageData, record.recordStart, record.recordLength, qf.keys, qf.operator);
            if ((item & 4) == 0 && pageType == 0x03) {
                IndexPageLoader.getPage(
                        ByteCodec.readIntReversed(record.pageData, record.offset, 4),
                        this,
                        table,
                        cursor,
                        tableName
                ).searchIndexByKey(results, qf, record, re, table, cursor, tableName);
            }
            if ((item & 2) != 0) {
                return;
            } else if ((item & 1) != 0 && pageType == 0x04) {
                results.add(record.decodeValue());
            }
        }
        // As in searchIndex, childPage is reached only when no entry returned bit 2.
        if (childPage != 0) {
            IndexPageLoader.getPage(
                    childPage,
                    this,
                    table,
                    cursor,
                    tableName).searchIndexByKey(results, qf, record, re, table, cursor, tableName);
        }
    }

    // 根据当前记录的所有字段构造索引查询条件
    protected static MultiKeyFilter buildSearchKeys(RowEncoder re, byte[] rdata, TableDefinition2 table, DataStore cursor, String tableName) throws
            SQLException {
        // re.keyType 1 uses operator 27 and every other mode uses 29. insertRecord likewise picks
        // binarySearchDesc for mode 1 and binarySearchAsc otherwise.
        int operator = (re.keyType != 1) ? 29 : 27;
        // The result holds one single-element key list per index column, all under the same
        // operator.
        return buildKeysForType(operator, re, rdata, table, cursor, tableName);
    }

    // 根据指定条件构造索引
    protected static MultiKeyFilter buildKeysForType(int op, RowEncoder re, byte[] rdata, TableDefinition2 table, DataStore cursor, String tableName) throws
            SQLException {
        MultiKeyFilter mkf = buildKeyValues(op, re, rdata, table, cursor, tableName);
        for (int i = 0, len = re.columnIndexes.length; i < len; i++) {
            byte[] bb = ConditionEval.encodeKey(op, re, i, mkf.values[i], tableName);
            // Columns whose columnOffsets entry is 81 get every byte complemented, so 0x41 becomes
            // 0xBE; a null encoding stays null.
            if (re.columnOffsets[i] == 81 && bb != null) {
                for (int j = 0; j < bb.length; j++) {
                    bb[j] = (byte) (bb[j] ^ 0xFF);
                }
            }
            mkf.keys[i] = new byte[][]{bb};
        }
        return mkf;
    }

    // 生成索引字段和值之间的对应关系
    private static MultiKeyFilter buildKeyValues(int op,
                                                 RowEncoder re,
                                                 byte[] rdata,
                                                 TableDefinition2 table,
                                                 DataStore cursor,
                                                 String tableName) throws SQLException {

        // Filter positions run 0 to n - 1, one per index column, each with the same operator, and
        // the values are read from the row bytes.
        int cg = re.columnIndexes.length;
        int[] ii = new int[cg];
        int[] io = new int[cg];
        Object[] values = new Object[cg];
        for (int i = 0; i < cg; i++) {
            io[i] = i;
            ii[i] = op;
            values[i] = AccessDataPage.readColumnValue(
                    re.columnIndexes[i],
                    rdata,
                    table,
                    cursor,
                    tableName
            );
        }

        return new MultiKeyFilter(ii, io, values);
    }

    protected static SingleKeyFilter buildKeyRecords(RowEncoder re,
                                                     byte[] rdata,
                                                     TableDefinition2 table,
                                                     DataStore cursor,
                                                     String tableName) throws SQLException {
        // The operator is chosen as in buildSearchKeys.
        int operator = (re.keyType != 1) ? 29 : 27;
        return buildKeyRecordsCompressed(operator, re, rdata, table, cursor, tableName);
    }

    // 生成指定字段索引
    protected static SingleKeyFilter buildKeyRecordsCompressed(int op,
                                                               RowEncoder re,
                                                               byte[] rdata,
                                                               TableDefinition2 table,
                                                               DataStore cursor,
                                                               String tableName) throws
            SQLException {
        // Concatenates all columns into one key: 0x7F plus the encoding for each non-empty value,
        // and a lone 0 byte for a null or empty one. Two columns encoding to {0x31, 0x32} and null
        // give {0x7F, 0x31, 0x32, 0x00}. Unlike buildKeysForType, no bytes are complemented.
        SingleKeyFilter skf = buildRecordSet(op, re, rdata, table, cursor, tableName);

        int count = re.columnIndexes.length;
        DataBuffer bb = new DataBuffer(10);

        for (int j = 0; j < count; j++) {
            byte[] b1 = ConditionEval.encodeKey(op, re, j, skf.values[j], tableName);

            if (b1 != null && b1.length != 0) {
                bb.writeByte((byte) 0x7F);
                bb.write(b1);
            } else {
                bb.writeByte((byte) 0);
            }
        }
        skf.keys = new byte[][]{bb.toByteArray()};
        return skf;
    }

    // 生成当前要获取的记录集
    private static SingleKeyFilter buildRecordSet(int op,
                                                  RowEncoder re,
                                                  byte[] rdata,
                                                  TableDefinition2 table,
                                                  DataStore cursor,
                                                  String tableName) throws SQLException {

        int cg = re.columnIndexes.length;
        int[] ii = new int[cg];
        Object[] values = new Object[cg];
        for (int i = 0; i < cg; i++) {
            ii[i] = i;
            values[i] = AccessDataPage.readColumnValue(
                    re.columnIndexes[i],
                    rdata,
                    table,
                    cursor,
                    tableName);
        }

        return new SingleKeyFilter(op, ii, values);
    }

    /**
     * Encodes the values of a filter that AccessTable2.optimizeExpressions built as keys of the
     * index: a whole flagged key for one operator, else the keys of each column.
     */
    protected static Filter buildFilter(Object expressions, RowEncoder re, Object[] parameters, String tableName)
            throws SQLException {
        // Changes the filter it is given: each call lowers SingleKeyFilter.operator once and every
        // MultiKeyFilter operator once, so a filter must pass through here only one time.
        Filter filter = (Filter) expressions;
        DataBuffer whole = new DataBuffer(10);
        // the engine's comparison codes (28 greater to 34 equal) are one above the index's
        if (filter instanceof SingleKeyFilter) {
            ((SingleKeyFilter) filter).operator--;
        }
        for (int i = 0; i < filter.columnIndexes.length; i++) {
            boolean single = filter instanceof SingleKeyFilter;
            int op = single ? ((SingleKeyFilter) filter).operator : --((MultiKeyFilter) filter).operators[i];
            byte[] key = ConditionEval.encodeKey(op, re, filter.columnIndexes[i], filter.values[i], tableName);
            if (single) {
                // A null encoding becomes a 0 flag with no bytes; any other, even an empty one, is
                // written as 0x7F followed by the bytes.
                whole.writeByte(key == null ? 0 : 0x7F);
                whole.write(key == null ? new byte[0] : key);
            } else {
                // As in buildKeysForType, columns whose columnOffsets entry is 81 are
                // complemented; here the column is found through filter.columnIndexes[i].
                for (int j = 0; key != null && re.columnOffsets[filter.columnIndexes[i]] == 81 && j < key.length; j++) {
                    key[j] ^= 0xFF;
                }
                ((MultiKeyFilter) filter).keys[i] = new byte[][]{key};
            }
        }
        if (filter instanceof SingleKeyFilter) {
            ((SingleKeyFilter) filter).keys = new byte[][]{whole.toByteArray()};
        }
        return filter;
    }

    /**
     * With one index column the value is used as is; with more it must be an Object[] holding one
     * value per column in index order, or the query is rejected. Each value is converted by
     * ValueConverter with code 7.
     */
    protected static Filter buildQueryKeys(int op, RowEncoder re, Object value, String tableName) throws SQLException {
        int cg = re.columnIndexes.length;
        int[] ii = new int[cg];
        Object[] values = new Object[cg];
        for (int i = 0; i < cg; i++) {
            ii[i] = i;
            if (ii.length == 1) {
                values[i] = ValueConverter.convert(value, 7, tableName);
            } else if (value instanceof Object[]) {
                values[i] = ValueConverter.convert(((Object[]) value)[i], 7, tableName);
            } else {
                throw SQLState.SQLException(
                        "Inner error on query optimization with index expression"
                        , 393216);
            }
        }
        // A SingleKeyFilter is built when re.count equals the column count; otherwise a
        // MultiKeyFilter repeats op for every column.
        if (re.count == cg) {
            return new SingleKeyFilter(op, ii, values);
        } else {
            int[] ops = new int[cg];
            for (int i = 0; i < cg; i++) {
                ops[i] = op;
            }
            return new MultiKeyFilter(ops, ii, values);
        }
    }

    /**
     * Follows childPage down to a page without one and returns that page's last entry in full,
     * minus the trailing child page number on type 3 pages; splitPage uses it as each half's
     * separator key.
     */
    private byte[] readAll(TableDefinition2 table,
                           DataStore cursor,
                           String tableName) throws SQLException {

        if (childPage > 0) {
            return IndexPageLoader.getPage(
                    childPage,
                    this,
                    table,
                    cursor,
                    tableName
            ).readAll(table, cursor, tableName);
        } else {
            byte[] bb = readPage(this, offsetTable.size() - 2);
            if (pageType == 3) {
                bb = ByteUtil.subArray(bb, 0, bb.length - 4);
            }
            return bb;
        }
    }

    // 插入记录到该索引中
    protected byte[][] insertIntoIndex(MultiKeyFilter mtq,
                                       byte[] rdata,
                                       PageBuffer buf,
                                       RowEncoder re,
                                       TableDefinition2 table,
                                       DataStore cursor,
                                       String tableName) throws SQLException {

        // Finds the first entry where matchAllEntries sets bit 1, descending on type 3 pages and
        // inserting on type 4 pages. Returns null when the key was absorbed, or two separator
        // keys, each ending with its page number, when this page split and the caller must store
        // them.
        int item = 0;
        int index = 0;

        // 检查每条记录
        for (; index < offsetTable.size() - 1; index++) {
            loadLeafPage(buf, table, re, prefix, this, index);
            item = matchAllEntries(buf, table, re, mtq);
            // Equal keys of an index that takes them stand in the order of their row pointers (3
            // bytes page, 1 byte row), the 4 bytes before a type 3 entry's child page.
            if ((item & 8) != 0 && re.keyType < 2) {
                // Example: a stored reference to page 5, row 2 reads as 0x502; a new row at page
                // 5, row 1 packs to 0x501. The stored one is greater, so item becomes 1 and the
                // new entry goes before it; the unsigned comparison keeps large page numbers in
                // order.
                item = Integer.compareUnsigned(ByteCodec.readIntReversed(buf.bytes, buf.offset - (pageType == 3 ? 4 : 0), 4),
                        TableDefinition2.readPageRef(rdata) << 8 | TableDefinition2.readPageOffset(rdata)) > 0 ? 1 : 0;
            }

            if ((item & 1) != 0) {
                break;
            }
        }

        if (pageType == 4) {
            // For re.keyType 2 and 3, a match with bit 8 set is rejected as a duplicate key, naming
            // the conflicting row reference. Other modes always insert at index: the first
            // matching entry, or the end of the page.
            if ((re.keyType != 2 && re.keyType != 3) || (item & 8) == 0) {
                // encodeBatch builds the entry bytes from mtq and rdata, and splitPage inserts
                // them at index or splits the page.
                byte[] value = re.encodeBatch(mtq, rdata);
                return splitPage(index, value, re, table, cursor, tableName);
            }
            // 插入重复键值
            throw SQLState.SQLException(
                    "Failed to insert a duplicate key for conflict with record " +
                    ByteUtil.toHex(buf.decrypt())
                    , 143360);
        }

        int nextPage;

        // An entry with bit 1 was found, so the insert descends into the page named by its last 4
        // bytes, where buf.offset points.
        if (index < offsetTable.size() - 1) {
            nextPage = ByteCodec.readIntReversed(buf.bytes, buf.offset, 4);
        } else {
            // 如果插入值比当前最大索引项还大，插入索引页的最右边
            if (childPage == 0 && offsetTable.size() > 1) {
                // With no header child yet, the last entry's page number moves into childPage and
                // that entry is dropped, so keys beyond every entry have a page to go to.
                setChildPage(getChildPageId(offsetTable.size() - 2));
                deleteOffset(offsetTable.size() - 2);
                writePage(cursor);
            }
            nextPage = childPage;
        }

        byte[] value;

        // 递归的插入记录到各级索引中
        byte[][] result = IndexPageLoader.getPage(
                nextPage,
                this,
                table,
                cursor,
                tableName).insertIntoIndex(mtq, rdata, buf, re, table, cursor, tableName);

        // 下级索引页分裂成两个时，更新本页中指向它们的索引项
        if (result != null) {
            // The child split. When it was reached through childPage, the right half becomes the
            // new childPage and the left separator is added at index, which is the end of the
            // page.
            if (nextPage == childPage) {
                setChildPage(ByteCodec.readIntReversed(result[1], result[1].length - 4, 4));
                result = splitPage(index, result[0], re, table, cursor, tableName);
            } else {
                // Otherwise the entry at index, which pointed to the old child, is replaced by the
                // left separator and the right separator goes after it. Entry 0 keeps its full
                // bytes, while later separators are trimmed to the prefix.
                value = (index == 0) ? result[0] : trimCommonPrefix(result[0], cursor);
                // In-place replacement is ruled out when entry 0 of a prefix page would change, or
                // when the growth exceeds freeSpace: an old entry of 12 bytes, a new one of 20 and
                // 5 free bytes give 8 > 5.
                if ((index == 0 && prefixLength != 0) ||
                        (value.length - (offsetTable.get(index + 1) - offsetTable.get(index)) > freeSpace)) {
                    removeEntryAt(index);

                    // The right separator goes in first; if that splits this page, the left one is
                    // then inserted into whichever half now holds position index. count is the
                    // number of positions in the left half, one more when it has a header child
                    // page.
                    byte[][] tpr = splitPage(index, result[1], re, table, cursor, tableName);

                    if (tpr == null) {
                        result = splitPage(index, result[0], re, table, cursor, tableName);
                    } else {
                        IndexPage page1 = IndexPageLoader.getPage(
                                ByteCodec.readIntReversed(tpr[0], tpr[0].length - 4, 4),
                                this,
                                table,
                                cursor,
                                tableName);
                        int count = page1.offsetTable.size() - 1;
                        if (page1.pageType == 3 && page1.childPage > 0) {
                            count++;
                        }
                        if (count >= index) {
                            page1.splitPage(index, result[0], re, table, cursor, tableName);
                        } else {
                            IndexPage page2 = IndexPageLoader.getPage(
                                    ByteCodec.readIntReversed(tpr[1], tpr[1].length - 4, 4),
                                    this,
                                    table,
                                    cursor,
                                    tableName);
                            page2.splitPage(index - count, result[0], re, table, cursor, tableName);
                        }
                        result = tpr;
                    }
                } else {
                    // There is room, so the old entry is swapped for the left separator and the
                    // right separator is placed after it; this last splitPage may still split the
                    // page.
                    deleteOffset(index);
                    insertEntry(index, value);
                    result = splitPage(index + 1, result[1], re, table, cursor, tableName);
                }
            }
        }
        return result;
    }

    // 按单键条件插入记录到索引中
    protected byte[][] insertRecord(SingleKeyFilter skf,
                                    byte[] data,
                                    PageRecord record,
                                    RowEncoder re,
                                    TableDefinition2 table,
                                    DataStore cursor,
                                    String tableName) throws SQLException {
        // Uses the same descent and split handling as insertIntoIndex for one combined key. On
        // pages without a prefix, binary search picks the start, descending for re.keyType 1 and
        // ascending otherwise; for keyType 1 the scan still runs from there to the page end.
        int item = 0;
        int startIndex = 0, endIndex = offsetTable.size() - 1;
        if (prefixLength == 0) {
            if (re.keyType != 1) {
                startIndex = ByteUtil.binarySearch(pageData, 0, endIndex, this, skf.keys[0]);
            } else {
                startIndex = ByteUtil.binarySearchDesc(pageData, 0, endIndex, this, skf.keys[0]);
            }
            if (startIndex < 0) {
                startIndex = -1 - startIndex;
            }
            if (re.keyType != 1 && startIndex < endIndex) {
                endIndex = startIndex + 1;
            }
        }
        // 检查每条记录
        int index = startIndex;
        for (; index < endIndex; index++) {
            loadLeafPageCursor(record, table, re, prefix, this, index);

            item = searchKey(record.pageData, record.recordStart, record.recordLength, skf.keys, skf.operator);

            if ((item & 1) != 0) {
                break;
            }
        }

        // Duplicates are handled as in insertIntoIndex: only re.keyType 2 and 3 reject a result
        // carrying bit 8.
        if (pageType == 4) {
            if ((re.keyType != 2 && re.keyType != 3) || (item & 8) == 0) {
                return splitPage(index, re.encodeSingle(skf, data), re, table, cursor, tableName);
            }
            // 插入重复键值
            throw SQLState.SQLException(
                    "Failed to insert a duplicate key for conflict with record " +
                    ByteUtil.toHex(record.decodeValue())
                    , 143360);
        }

        int nextPage;

        if (index < offsetTable.size() - 1) {
            nextPage = ByteCodec.readIntReversed(record.pageData, record.offset, 4);
        } else {
            // 如果插入值比当前最大索引项还大，插入索引页的最右边
            if (childPage == 0 && offsetTable.size() > 1) {
                setChildPage(getChildPageId(offsetTable.size() - 2));
                deleteOffset(offsetTable.size() - 2);
                writePage(cursor);
            }
            nextPage = childPage;
        }

        byte[] value;

        // 递归的插入记录到各级索引中
        byte[][] result = IndexPageLoader.getPage(
                nextPage,
                this,
                table,
                cursor,
                tableName).insertRecord(skf, data, record, re, table, cursor, tableName);

        // 下级索引页分裂成两个时，更新本页中指向它们的索引项
        if (result != null) {
            if (nextPage == childPage) {
                setChildPage(ByteCodec.readIntReversed(result[1], result[1].length - 4, 4));
                result = splitPage(index, result[0], re, table, cursor, tableName);
            } else {
                value = (index == 0) ? result[0] : trimCommonPrefix(result[0], cursor);
                if ((index == 0 && prefixLength != 0) ||
                        (value.length - (offsetTable.get(index + 1) - offsetTable.get(index)) > freeSpace)) {
                    removeEntryAt(index);
                    byte[][] tpr = splitPage(index, result[1], re, table, cursor, tableName);

                    if (tpr == null) {
                        result = splitPage(index, result[0], re, table, cursor, tableName);
                    } else {
                        IndexPage page1 = IndexPageLoader.getPage(
                                ByteCodec.readIntReversed(tpr[0], tpr[0].length - 4, 4),
                                this,
                                table,
                                cursor,
                                tableName);
                        int count = page1.offsetTable.size() - 1;
                        if (page1.pageType == 3 && page1.childPage > 0) {
                            count++;
                        }
                        if (count >= index) {
                            page1.splitPage(index, result[0], re, table, cursor, tableName);
                        } else {
                            IndexPageLoader.getPage(
                                    ByteCodec.readIntReversed(tpr[1], tpr[1].length - 4, 4),
                                    this,
                                    table,
                                    cursor,
                                    tableName)
                                    .splitPage(index - count, result[0], re, table, cursor, tableName);
                        }
                        result = tpr;
                    }
                } else {
                    deleteOffset(index);
                    insertEntry(index, value);
                    result = splitPage(index + 1, result[1], re, table, cursor, tableName);
                }
            }
        }
        return result;
    }

    /**
     * Returns a copy 4 bytes longer, with id written at the end by writeIntReversed, the layout
     * getChildPageId reads back.
     */
    private static byte[] appendPageId(byte[] bb, int id) {
        byte[] output = ByteUtil.resizeBytes(bb, 0, bb.length, bb.length + 4);
        ByteCodec.writeIntReversed(id, output, output.length - 4, 4);
        return output;
    }

    private void insertEntry(int offsetIndex, byte[] value) {
        insertBytes(offsetIndex, value, 0, value.length);
    }

    /**
     * Bytes go in exactly as given, with no prefix handling and no check against freeSpace, so
     * callers must trim and make room first. Example: with offsets 248, 251, 253 and 4 bytes at
     * index 1, bytes 251-253 move to 255-257, the new bytes fill 251-255, and the offsets become
     * 248, 251, 255, 257.
     */
    private void insertBytes(int offsetIndex, byte[] bytes, int offset, int length) {
        // The header copy of freeSpace is updated at once but reaches disk only with writePage.
        freeSpace -= length;

        ByteCodec.writeInt(freeSpace, pageData, 0x02, 2);

        int index = offsetTable.get(offsetIndex);

        int indexTotal = offsetTable.get(offsetTable.size() - 1);

        if (indexTotal > index) {
            ByteUtil.copy(pageData, index, pageData, index + length, indexTotal - index);
        }

        ByteUtil.copy(bytes, offset, pageData, index, length);

        // 调整该索引项的偏移及以后的偏移
        for (int i = offsetIndex; i < offsetTable.size(); i++) {
            offsetTable.set(i, offsetTable.get(i) + length);
        }

        // The new entry takes the old start offset; every offset from offsetIndex on has already
        // moved up by length.
        offsetTable.insert(offsetIndex, index);

        // 刷新偏移位图
        rebuildBitmap();
    }

    /**
     * Clears the bitmap and sets one bit per offset after the first, the inverse of readHeader:
     * offset 251 in formatVersion 0 sets bit 3 of byte 22.
     */
    private void rebuildBitmap() {
        int cg;
        int begin;
        int end;

        if (formatVersion == 0) {
            cg = 248;
            begin = 22;
            end = 248;
        } else {
            cg = 480;
            begin = 27;
            end = 480;
        }

        for (int i = begin; i < end; i++) {
            pageData[i] = 0;
        }

        for (int i = 1; i < offsetTable.size(); i++) {
            int k = offsetTable.get(i) - cg;
            pageData[begin + k / 8] |= (1 << (k % 8));
        }
    }


    /**
     * Deletes one row's entry: on a type 4 page it must match the key and hold the row's 3-byte
     * page reference and 1-byte row number. Returns true once removed, false if not found. On the
     * way back, a child left with no entries and no header child is cut out of its parent and its
     * sibling chain, then passed to ConditionEval.mergeChildPage.
     */
    protected boolean updateEntry(MultiKeyFilter mtq,
                                  byte[] rdata,
                                  PageBuffer buf,
                                  RowEncoder re,
                                  TableDefinition2 table,
                                  DataStore cursor,
                                  String tableName) throws SQLException {
        int item;

        // 检查每条记录
        for (int index = 0; index < offsetTable.size() - 1; index++) {
            loadLeafPage(buf, table, re, prefix, this, index);
            item = matchLeafEntries(buf, table, re, mtq);

            if (pageType == 4) {
                if ((item & 2) != 0) {
                    break;
                } else if ((item & 1) != 0 &&
                        TableDefinition2.readPageRef(rdata) ==
                        ByteCodec.readIntReversed(buf.bytes, buf.offset, 3) &&
                        TableDefinition2.readPageOffset(rdata) ==
                                ByteCodec.unsignedByte(buf.bytes[buf.offset + 3])) {
                    removeEntryAt(index);
                    writePage(cursor);
                    return true;
                }
            } else {
                int nextPage = ByteCodec.readIntReversed(buf.bytes, buf.offset, 4);
                if ((item & 4) == 0) {
                    IndexPage indexPage = IndexPageLoader.getPage(
                            nextPage,
                            this,
                            table,
                            cursor,
                            tableName);

                    if (indexPage.updateEntry(mtq, rdata, buf, re, table, cursor, tableName)) {
                        // The child is empty: it has no entries and no header child page.
                        if (indexPage.offsetTable.size() == 1 &&
                                indexPage.childPage == 0) {
                            removeEntryAt(index);
                            if (indexPage.prevPage > 0) {
                                IndexPage p2 = IndexPageLoader.loadPage(
                                        indexPage.prevPage,
                                        this,
                                        table,
                                        cursor,
                                        tableName);
                                p2.setNextPage(indexPage.nextPage);
                                p2.writeLinks(cursor);
                            }
                            if (indexPage.nextPage > 0) {
                                IndexPage p2 = IndexPageLoader.loadPage(
                                        indexPage.nextPage,
                                        this,
                                        table,
                                        cursor,
                                        tableName);
                                p2.setPrevPage(indexPage.prevPage);
                                p2.writeLinks(cursor);
                            }
                            // When the page numbered re.state, which splitPage keeps at the top,
                            // has nothing left, it turns back into a type 4 page by rewriting byte
                            // 0.
                            if (pageNumber == re.state &&
                                    offsetTable.size() == 1 &&
                                    childPage == 0) {
                                pageData[0] = 4;
                                pageType = 4;
                            }
                            writePage(cursor);
                            ConditionEval.mergeChildPage(indexPage, re, table, cursor, tableName);
                        }
                        return true;
                    }
                }
                // With bit 2, no later entry can hold the key, so the search stops without trying
                // childPage.
                if ((item & 2) != 0) {
                    return false;
                }
            }
        }
        if (childPage != 0) {
            IndexPage indexPage = IndexPageLoader.getPage(
                    childPage,
                    this,
                    table,
                    cursor,
                    tableName);
            if (indexPage.updateEntry(mtq, rdata, buf, re, table, cursor, tableName)) {
                if (indexPage.offsetTable.size() == 1 && indexPage.childPage == 0) {
                    // An emptied header child is replaced by the last entry's page, whose next
                    // link is cleared because it is now last on its level; with no entries left,
                    // childPage simply becomes 0.
                    if (offsetTable.size() == 1 || pageType == 4) {
                        setChildPage(0);
                    } else {
                        setChildPage(getChildPageId(offsetTable.size() - 2));
                        IndexPage p2 = IndexPageLoader.loadPage(
                                getChildPageId(offsetTable.size() - 2),
                                this,
                                table,
                                cursor,
                                tableName);
                        p2.setNextPage(0);
                        p2.writeLinks(cursor);
                        deleteOffset(offsetTable.size() - 2);
                    }
                    if (pageNumber == re.state && offsetTable.size() == 1 && childPage == 0) {
                        pageData[0] = 4;
                        pageType = 4;
                    }
                    writePage(cursor);
                    ConditionEval.mergeChildPage(indexPage, re, table, cursor, tableName);
                }
                return true;
            }
        }
        return false;
    }

    // 跟上面大部分类似，只是查找索引项过程中不解析多字段分隔
    protected boolean updateEntryByKey(SingleKeyFilter skf,
                                       byte[] rdata,
                                       PageRecord record,
                                       RowEncoder re,
                                       TableDefinition2 table,
                                       DataStore cursor,
                                       String tableName) throws SQLException {
        // Uses ascending binary search whatever re.keyType is, but narrows to one entry only when
        // keyType is not 1.
        int startIndex = 0, endIndex = offsetTable.size() - 1;

        if (prefixLength == 0) {
            startIndex = ByteUtil.binarySearch(pageData, 0, endIndex, this, skf.keys[0]);
            if (startIndex < 0) {
                startIndex = -1 - startIndex;
            }

            if (re.keyType != 1 && startIndex < endIndex) {
                endIndex = startIndex + 1;
            }
        }

        // 检查每条记录
        for (int index = startIndex; index < endIndex; index++) {
            loadLeafPageCursor(record, table, re, prefix, this, index);

            int item = searchKey(record.pageData, record.recordStart, record.recordLength, skf.keys, skf.operator);
            if (pageType == 4) {
                if ((item & 2) != 0) {
                    break;
                } else if ((item & 1) != 0 &&
                        TableDefinition2.readPageRef(rdata) ==
                        ByteCodec.readIntReversed(record.pageData, record.offset, 3) &&
                        TableDefinition2.readPageOffset(rdata) ==
                                ByteCodec.unsignedByte(record.pageData[record.offset + 3])) {
                    removeEntryAt(index);
                    writePage(cursor);
                    return true;
                }
            } else {
                int nextPage = ByteCodec.readIntReversed(record.pageData, record.offset, 4);
                if ((item & 4) == 0) {
                    IndexPage indexPage = IndexPageLoader.getPage(
                            nextPage,
                            this,
                            table,
                            cursor,
                            tableName);
                    if (indexPage.updateEntryByKey(skf, rdata, record, re, table, cursor, tableName)) {
                        if (indexPage.offsetTable.size() == 1 && indexPage.childPage == 0) {
                            removeEntryAt(index);
                            if (indexPage.prevPage > 0) {
                                IndexPage p2 = IndexPageLoader.loadPage(
                                        indexPage.prevPage,
                                        this,
                                        table,
                                        cursor,
                                        tableName);
                                p2.setNextPage(indexPage.nextPage);
                                p2.writeLinks(cursor);
                            }
                            if (indexPage.nextPage > 0) {
                                IndexPage p2 = IndexPageLoader.loadPage(
                                        indexPage.nextPage,
                                        this,
                                        table,
                                        cursor,
                                        tableName);
                                p2.setPrevPage(indexPage.prevPage);
                                p2.writeLinks(cursor);
                            }
                            if (pageNumber == re.state && offsetTable.size() == 1 && childPage == 0) {
                                pageData[0] = 4;
                                pageType = 4;
                            }
                            writePage(cursor);
                            ConditionEval.mergeChildPage(indexPage, re, table, cursor, tableName);
                        }
                        return true;
                    }
                }
                if ((item & 2) != 0) {
                    return false;
                }
            }
        }
        if (childPage != 0) {
            IndexPage indexPage = IndexPageLoader.getPage(
                    childPage,
                    this,
                    table,
                    cursor,
                    tableName);

            if (indexPage.updateEntryByKey(skf, rdata, record, re, table, cursor, tableName)) {
                if (indexPage.offsetTable.size() == 1 && indexPage.childPage == 0) {
                    if (offsetTable.size() == 1 || pageType == 4) {
                        setChildPage(0);
                    } else {
                        setChildPage(getChildPageId(offsetTable.size() - 2));
                        IndexPage p2 = IndexPageLoader.loadPage(
                                getChildPageId(offsetTable.size() - 2),
                                this,
                                table,
                                cursor,
                                tableName);
                        p2.setNextPage(0);
                        p2.writeLinks(cursor);
                        deleteOffset(offsetTable.size() - 2);
                    }
                    if (pageNumber == re.state && offsetTable.size() == 1 && childPage == 0) {
                        pageData[0] = 4;
                        pageType = 4;
                    }
                    writePage(cursor);
                    ConditionEval.mergeChildPage(indexPage, re, table, cursor, tableName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Deleting entry 0 of a prefix page would lose the prefix, so entry 1 is first rewritten in
     * full. Example: with prefixLength 3 and offsets 248, 258, 263, entry 1 grows to 8 bytes and
     * its start moves back to 255 over the tail of entry 0; deleting 248-255 then leaves it as the
     * new full entry 0.
     */
    private void removeEntryAt(int offsetIndex) throws SQLException {
        // 删除首项前，把下一项补全为带公共前缀的完整值
        if (prefixLength > 0 && offsetIndex == 0 && offsetTable.size() > 2) {
            byte[] bb = readPage(this, offsetIndex + 1);
            offsetTable.set(offsetIndex + 1, offsetTable.get(offsetIndex + 1) - prefixLength);
            ByteUtil.copy(bb, pageData, offsetTable.get(offsetIndex + 1));
        }
        deleteOffset(offsetIndex);
    }

    /**
     * Inverse of insertBytes, again without prefix handling. Example: with offsets 248, 251, 255,
     * 257 and index 1, bytes 255-257 move to 251, freeSpace grows by 4, and the offsets become
     * 248, 251, 253.
     */
    private void deleteOffset(int index) {
        // 刷新空闲空间位置
        freeSpace += offsetTable.get(index + 1) - offsetTable.get(index);
        ByteCodec.writeInt(freeSpace, pageData, 0x02, 2);

        int index1 = offsetTable.get(index);
        int index2 = offsetTable.get(index + 1);

        int indexTotal = offsetTable.get(offsetTable.size() - 1);
        if (indexTotal > index2) {
            ByteUtil.copy(pageData, index2, pageData, index1, indexTotal - index2);
        }

        // 调整该索引项的偏移及以后的偏移
        for (int i = index + 1; i < offsetTable.size(); i++) {
            offsetTable.set(i, offsetTable.get(i) - (index2 - index1));
        }

        offsetTable.remove(index);

        // 刷新偏移位图
        rebuildBitmap();
    }

    /**
     * Returns keyValue without the page prefix when it starts with it, otherwise the same array,
     * which splitPage tests by identity and length. If the key does not fit and the page has no
     * prefix yet, a prefix is first derived from entry 0 and the last entry, and the page is
     * rebuilt with it.
     */
    private byte[] trimCommonPrefix(byte[] keyValue, DataStore cursor) throws SQLException {
        if (freeSpace < keyValue.length && prefixLength == 0) {
            byte[] bb1 = readPage(this, 0);
            byte[] bb2 = readPage(this, offsetTable.size() - 2);
            int prefixLength = 0;
            // The local prefixLength shadows the field until rebuildWithPrefix stores it. The
            // shared run counts from byte 0 of both full entries, so 'abcx' and 'abcy' give 3.
            while (bb1.length > prefixLength && bb2.length > prefixLength && bb1[prefixLength] == bb2[prefixLength]) {
                prefixLength++;
            }

            // The prefix is shortened by 4 on type 4 pages, or by 7 on type 3 pages, when it would
            // reach that far into the end of entry 0, which keeps it out of the trailing page
            // numbers.
            if (pageType == 4) {
                if (prefixLength + 4 > bb1.length) {
                    prefixLength -= 4;
                }
            } else {
                if (prefixLength + 7 > bb1.length) {
                    prefixLength -= 7;
                }
            }

            // formatVersion 0 stores the prefix length in a single byte.
            if (prefixLength > 0xFF && formatVersion == 0) {
                prefixLength = 0xFF;
            }
            if (prefixLength > 0) {
                rebuildWithPrefix(bb1, prefixLength, cursor);
            }
        }

        if (prefixLength > 0 && keyValue.length > prefixLength &&
                ByteUtil.compare(prefix, keyValue, 0, prefixLength) == 0) {
            byte[] outKeyValue = new byte[keyValue.length - prefixLength];
            ByteUtil.copy(keyValue, prefixLength, outKeyValue, 0, outKeyValue.length);
            return outKeyValue;
        } else {
            return keyValue;
        }
    }

    /**
     * Rewrites every entry after entry 0 without its first prefixLen bytes, keeping entry 0 whole;
     * data must be entry 0 in full. Entries are all read before any deletion and deleted last to
     * first, so no bytes need moving; a 10-byte entry with prefixLen 3 is stored again as 7 bytes.
     */
    private void rebuildWithPrefix(byte[] data, int prefixLen, DataStore cursor) throws SQLException {
        ObjectVector list = new ObjectVector(offsetTable.size() - 1);
        for (int i = 1; i < offsetTable.size() - 1; i++) {
            list.add(readPage(this, i));
        }
        for (int i = offsetTable.size() - 2; i > 0; i--) {
            deleteOffset(i);
        }
        // Header positions match readHeader: 2 bytes at 24 or 1 byte at 20.
        prefixLength = prefixLen;
        if (formatVersion == 1) {
            ByteCodec.writeInt(prefixLength, pageData, 24, 2);
        } else {
            pageData[20] = (byte) prefixLength;
        }
        prefix = new byte[prefixLength];
        ByteUtil.copy(data, 0, prefix, 0, prefixLength);
        for (int i = 0; i < list.size(); i++) {
            byte[] bytes1 = (byte[]) list.get(i);
            byte[] value = new byte[bytes1.length - prefixLength];
            ByteUtil.copy(bytes1, prefixLength, value, 0, value.length);
            insertEntry(i + 1, value);
        }
        writePage(cursor);
    }

    /**
     * Inserts value at offsetIndex, splitting the page in two when it does not fit. Returns null
     * if it fit, otherwise the two separator keys with their page numbers for the parent; the page
     * numbered re.state is instead rewritten as the parent of both halves.
     */
    private byte[][] splitPage(int offsetIndex,
                               byte[] value,
                               RowEncoder re,
                               TableDefinition2 table,
                               DataStore cursor,
                               String tableName) throws SQLException {
        // 尝试将value的公共前缀去掉
        byte[] outKeyValue = trimCommonPrefix(value, cursor);
        // On a prefix page only a trimmed key may be stored, because readPage would prepend the
        // prefix to anything stored there.
        if (freeSpace >= outKeyValue.length && (prefixLength == 0 || outKeyValue.length < value.length)) {
            if (prefixLength == 0 || offsetIndex > 0) {
                insertEntry(offsetIndex, outKeyValue);
            } else {
                // A new entry 0 on a prefix page must be stored in full: the old entry 0 is read
                // whole and reinserted trimmed, then the new value goes before it.
                byte[] bb = readPage(this, offsetIndex);
                deleteOffset(offsetIndex);
                insertEntry(offsetIndex, trimCommonPrefix(bb, cursor));
                insertEntry(offsetIndex, value);
            }
            writePage(cursor);
            return null;
        }

        // The page numbered re.state keeps its number, so both halves get new pages; any other
        // page reuses its own number for the left half after table.releasePage.
        int leftPage;   // 左边页编号
        if (pageNumber == re.state) {
            leftPage = ConditionEval.allocatePage(re, table, cursor, tableName);
        } else {
            leftPage = pageNumber;
            table.releasePage(this);
        }
        int rightPage = ConditionEval.allocatePage(re, table, cursor, tableName);

        // 计算该页面需要分裂的点位
        int splitIndex;
        // Splits at the insert position when inserting at the end or when the key does not share
        // the prefix, so the new key begins the right half in full; otherwise it splits at the
        // middle, and 9 entries give index 4.
        if (offsetIndex == offsetTable.size() - 1 || (prefixLength > 0 && outKeyValue == value)) {
            splitIndex = offsetIndex;
        } else {
            splitIndex = (offsetTable.size() - 1) / 2;
        }

        // 先将左边页设置好
        byte[] leftBytes = buildIndexPage(
                table,
                pageType,
                prevPage,
                rightPage,
                0,
                splitIndex == 0 ? 0 : prefixLength,
                sequence);

        // 将前半部分索引项加入左边页
        cursor.writeAt(leftPage * pageSize, leftBytes);
        // The left half links to prevPage and the new right page, has no header child, and keeps
        // the prefix unless it receives no old entries.
        IndexPage page1 = IndexPageLoader.loadPage(leftPage, this, table, cursor, tableName);
        for (int j = 0; j < splitIndex; j++) {
            // When the new key becomes entry 0 of the left half, the old entry 0 is copied without
            // its prefix bytes, because the full new value will sit before it; all other entries
            // are copied as stored.
            if (j == 0 && offsetIndex == 0) {
                page1.insertBytes(
                        j,
                        pageData,
                        offsetTable.get(j) + prefixLength,
                        offsetTable.get(j + 1) - offsetTable.get(j) - prefixLength);
            } else {
                page1.insertBytes(j, pageData, offsetTable.get(j), offsetTable.get(j + 1) - offsetTable.get(j));
            }
        }

        // 设置右边页
        byte[] rightBytes = buildIndexPage(
                table,
                pageType,
                leftPage,
                nextPage,
                childPage,
                splitIndex == offsetTable.size() - 1 ? 0 : prefixLength,
                sequence);

        // The right half links back to the left half and on to nextPage, inherits childPage, and
        // drops the prefix only when it gets no old entries.
        cursor.writeAt(rightPage * pageSize, rightBytes);
        IndexPage page2 = IndexPageLoader.loadPage(rightPage, this, table, cursor, tableName);

        // 分裂点不在最后时，将后半部分加入右边页
        if (splitIndex != offsetTable.size() - 1) {
            int splitIndex1 = splitIndex;
            // The first old entry of the right half must be complete, so it is expanded with
            // readPage unless the new key takes position 0 there.
            if (offsetIndex != splitIndex) {
                page2.insertEntry(0, readPage(this, splitIndex));
                splitIndex1++;
            }
            for (int j = splitIndex1; j < offsetTable.size() - 1; j++) {
                page2.insertBytes(
                        j - splitIndex,
                        pageData,
                        offsetTable.get(j),
                        offsetTable.get(j + 1) - offsetTable.get(j));
            }
        }


        // 将值插入到页面中
        if (offsetIndex < splitIndex || splitIndex == 0) {
            // The new key goes in full when it lands at position 0 of either half, and trimmed
            // otherwise.
            page1.insertEntry(offsetIndex, offsetIndex == 0 ? value : outKeyValue);
        } else {
            page2.insertEntry(offsetIndex - splitIndex, offsetIndex == splitIndex ? value : outKeyValue);
        }

        // Refreshes each half's prefix array from its new entry 0.
        if (page1.prefixLength > 0) {
            readPage(page1, 0);
        }
        if (page2.prefixLength > 0) {
            readPage(page2, 0);
        }


        // The separators are read before a header child is set below, so a type 3 half yields its
        // own last entry.
        byte[] indexPageBytes1 = page1.readAll(table, cursor, tableName);
        byte[] indexPageBytes2 = page2.readAll(table, cursor, tableName);

        // 将各级索引的最后的带子页的索引项分解到子页和子-子页中
        if (page1.pageType == 3 && page1.childPage == 0) {
            // A type 3 half without a header child takes its last entry's page number as childPage
            // and drops that entry, as insertIntoIndex does.
            page1.setChildPage(page1.getChildPageId(page1.offsetTable.size() - 2));
            page1.deleteOffset(page1.offsetTable.size() - 2);
        }
        if (page2.pageType == 3 && page2.childPage == 0) {
            page2.setChildPage(page2.getChildPageId(page2.offsetTable.size() - 2));
            page2.deleteOffset(page2.offsetTable.size() - 2);
        }

        page1.writePage(cursor);
        page2.writePage(cursor);

        // 刷新当前索引页为递归索引页
        if (pageNumber == re.state) {
            // The page numbered re.state becomes a fresh type 3 page whose childPage is the right
            // half and whose sequence is incremented, with one entry: the left separator plus the
            // left page number. readHeader must rerun because pageData was replaced.
            byte[] pageStart = buildIndexPage(
                    table,
                    (byte) 3,
                    0,
                    0,
                    rightPage,
                    0,
                    ++sequence);

            cursor.writeAt(pageNumber * pageSize, pageStart);
            pageData = pageStart;
            readHeader(cursor, tableName);
            insertEntry(0, appendPageId(indexPageBytes1, leftPage));
            writePage(cursor);
        } else if (nextPage > 0) {
            // Otherwise the next sibling's prev link moves to the new right page; the left half
            // kept this page's number, so the previous sibling needs no change.
            IndexPage p2 = IndexPageLoader.loadPage(
                    nextPage,
                    this,
                    table,
                    cursor,
                    tableName);
            p2.setPrevPage(rightPage);
            p2.writeLinks(cursor);
        }

        // The caller replaces its entry for this page with these two separators, left first.
        return new byte[][]{appendPageId(indexPageBytes1, leftPage), appendPageId(indexPageBytes2, rightPage)};
    }
}
