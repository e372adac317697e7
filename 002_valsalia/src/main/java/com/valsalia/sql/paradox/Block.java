package com.valsalia.sql.paradox;

import com.valsalia.global.ByteCodec;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.IntList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.MultiKeyFilter;
import com.valsalia.storage.DataStore;

import java.sql.SQLException;
import java.util.List;

/**
 * One block of a Paradox file: a 6-byte head (next block, previous block, offset of the last
 * record, little-endian words) followed by count records of recordSize bytes. In a primary index
 * a record is a key followed by three words (block number, record count, 0); level 1 entries
 * point at blocks of the table, higher levels at blocks of the index itself.
 */
class Block {
    int number;
    int count;
    int nextBlock;
    int prevBlock;
    int recordSize;
    byte[] records;

    Block(int blockSize, int recordSize) {
        this.recordSize = recordSize;
        records = new byte[blockSize];
    }

    /**
     * Reads the block from the file of the given index.
     */
    void setIndex(ParadoxIndex index) throws SQLException {
        int n = index.header.readBlock(number, records, index.file);
        nextBlock = ByteCodec.readInt(records, 0, 2);
        prevBlock = ByteCodec.readInt(records, 2, 2);
        count = n < 6 ? 0 : ByteCodec.readShort(records, 4, 2) / recordSize + 1;
    }

    private int offsetOf(int pos) {
        return 6 + pos * recordSize;
    }

    void append(byte[] record) {
        System.arraycopy(record, 0, records, offsetOf(count++), recordSize);
    }

    void insert(int pos, byte[] record) {
        System.arraycopy(records, offsetOf(pos), records, offsetOf(pos + 1), (count - pos) * recordSize);
        System.arraycopy(record, 0, records, offsetOf(pos), recordSize);
        count++;
    }

    private byte[] removeAt(int pos) {
        byte[] r = ByteUtil.subArray(records, offsetOf(pos), recordSize);
        System.arraycopy(records, offsetOf(pos + 1), records, offsetOf(pos), (count - pos - 1) * recordSize);
        count--;
        ByteUtil.clear(records, offsetOf(count), recordSize);
        return r;
    }

    /**
     * The records from pos on move to other, which follows this block.
     */
    void splitInto(int pos, Block other) {
        int moved = count - pos;
        System.arraycopy(records, offsetOf(pos), other.records, offsetOf(other.count), moved * recordSize);
        other.count += moved;
        ByteUtil.clear(records, offsetOf(pos), moved * recordSize);
        count = pos;
    }

    void write(DataStore file, ParadoxHeader header) throws SQLException {
        ByteCodec.writeInt(nextBlock, records, 0, 2);
        ByteCodec.writeInt(prevBlock, records, 2, 2);
        ByteCodec.writeInt((count - 1) * recordSize, records, 4, 2);
        header.writeBlock(number, records, file);
    }

    int copyRecords(int offset, byte[][] buffer, int start, int max) {
        int n = Math.min(max, count - offset);
        for (int i = 0; i < n; i++) {
            if (buffer[start + i] == null || buffer[start + i].length < recordSize)
                buffer[start + i] = new byte[recordSize];
            System.arraycopy(records, offsetOf(offset + i), buffer[start + i], 0, recordSize);
        }
        return Math.max(n, 0);
    }

    private int compareKey(int pos, byte[] key, int keyLength) {
        return ByteUtil.compare(records, offsetOf(pos), keyLength, key, 0, keyLength);
    }

    // position of the record whose key equals that of key, or -1
    private int find(byte[] key, int keyLength) {
        for (int i = 0; i < count; i++)
            if (compareKey(i, key, keyLength) == 0)
                return i;
        return -1;
    }

    // the entry whose range holds key: the last one with a key not above it, else the first
    private int childFor(byte[] key, int keyLength) {
        int i = count - 1;
        while (i > 0 && compareKey(i, key, keyLength) > 0)
            i--;
        return i;
    }

    private int childAt(int pos, int keyLength) {
        return getWord(records, offsetOf(pos) + keyLength);
    }

    /**
     * Inserts record into this table block after the records with a key below its own; a key that
     * is there already is refused.
     */
    Object[] readRecords(ParadoxIndex data, byte[] record, int keyLength, ParadoxIndex[] indexes) throws SQLException {
        int pos = count;
        while (pos > 0 && compareKey(pos - 1, record, keyLength) > 0)
            pos--;
        if (pos > 0 && compareKey(pos - 1, record, keyLength) == 0)
            throw SQLState.SQLException("Failed to insert a duplicate key into " + data.table.getName() + ".", 143360);
        return (Object[]) data.updateRecord(this, pos, record, indexes, true);
    }

    /**
     * Adds the records of this table block that pass the filter.
     */
    void collect(Object container, ParadoxIndex data, MultiKeyFilter desc) {
        for (int i = 0; i < count; i++)
            if (matches(data, i, desc))
                ((List) container).add(ByteUtil.subArray(records, offsetOf(i), recordSize));
    }

    /**
     * Walks down from this index block: at level 1 the table blocks are listed (an IntList) or
     * their matching records collected.
     */
    void collectLevel(Object container, ParadoxIndex index, int level, MultiKeyFilter desc) throws SQLException {
        int keyLength = index.header.keyRecordSize;
        for (int i = 0; i < count; i++) {
            int child = childAt(i, keyLength);
            if (level > 1)
                index.getBlock(child).collectLevel(container, index, level - 1, desc);
            else if (!(container instanceof IntList))
                index.primary.fetchRecords(child, container, desc);
            else if (!((IntList) container).contains(child))
                ((IntList) container).add(child);
        }
    }

    private boolean matches(ParadoxIndex data, int pos, MultiKeyFilter desc) {
        for (int i = 0; i < desc.columnIndexes.length; i++) {
            ParadoxColumn f = data.header.fields[data.fieldToColumn[desc.columnIndexes[i]]];
            int at = offsetOf(pos) + f.length;
            byte[][] keys = desc.keys[i];
            int op = desc.operators[i];
            boolean ok;
            if (op == 84 || op == 92) {
                ok = true;
            } else if (op == 36) {
                ok = false;
                for (int j = 0; j < keys.length && !ok; j++)
                    ok = ByteUtil.compare(records, at, f.getSize(), keys[j], 0, keys[j].length) == 0;
            } else if (op == 37) {
                ok = ByteUtil.compare(records, at, f.getSize(), keys[0], 0, keys[0].length) >= 0
                    && ByteUtil.compare(records, at, f.getSize(), keys[1], 0, keys[1].length) <= 0;
            } else {
                // 34 compares as many bytes as the value has
                int len = op == 34 ? keys[0].length : f.getSize();
                int c = ByteUtil.compare(records, at, len, keys[0], 0, keys[0].length);
                ok = op == 28 ? c > 0 : op == 29 ? c < 0 : op == 30 ? c >= 0 : op == 31 ? c <= 0
                    : op == 32 || op == 33 ? c != 0 : c == 0;
            }
            if (!ok)
                return false;
        }
        return true;
    }

    /**
     * Removes the record at pos, or with pos -1 the one whose key matches link. Returns the record,
     * or with withIndex the record and this block's summary; null if there is none.
     */
    Object remove(ParadoxIndex data, int pos, byte[] link, int keyLength, boolean withIndex) {
        int i = pos >= 0 && pos < count && compareKey(pos, link, keyLength) == 0 ? pos : find(link, keyLength);
        if (i < 0)
            return null;
        byte[] r = removeAt(i);
        return withIndex ? new Object[]{r, summarize(this)} : r;
    }

    Object[] removeKey(ParadoxIndex data, byte[] link, int keyLength) {
        return (Object[]) remove(data, -1, link, keyLength, true);
    }

    /**
     * Replaces the record at pos, or the one whose key matches ref, by buffer; returns its link.
     */
    byte[] update(ParadoxIndex data, int pos, byte[] ref, int keyLength, byte[] buffer) {
        int i = pos >= 0 && pos < count && compareKey(pos, ref, keyLength) == 0 ? pos : find(ref, keyLength);
        if (i < 0)
            return null;
        System.arraycopy(buffer, 0, records, offsetOf(i), recordSize);
        return ParadoxIndex.buildBlockBytes(this, i, keyLength);
    }

    static byte[] locate(Block block, byte[] key, int keyLength) {
        return block.update(null, -1, key, keyLength, key);
    }

    /**
     * Deletes the table record with the key of ref through this index block; returns the record
     * and this block's summary, or null. Entries of freed table blocks are dropped.
     */
    Object[] findKey(ParadoxIndex index, int level, byte[] ref, int keyLength) throws SQLException {
        if (count == 0)
            return null;
        int i = childFor(ref, keyLength);
        int child = childAt(i, keyLength);
        Object[] r;
        if (level > 1) {
            Block sub = index.getBlock(child);
            r = sub.findKey(index, level - 1, ref, keyLength);
        } else {
            r = index.primary.getValues(child, ref);
        }
        if (r == null)
            return null;
        ValueBuffer s = (ValueBuffer) r[1];
        if (s.length == 0 && level == 1 && child != 1) {
            removeAt(i);
            index.header.modifiedTime--;
        } else {
            putEntry(i, s, keyLength);
        }
        write(index.file, index.header);
        return new Object[]{r[0], summarize(this)};
    }

    /**
     * Replaces the table record with the key of key by buffer; returns its link or null.
     */
    byte[] updateKey(ParadoxIndex index, int level, byte[] key, int keyLength, byte[] buffer) throws SQLException {
        if (count == 0)
            return null;
        int child = childAt(childFor(key, keyLength), keyLength);
        if (level > 1)
            return index.getBlock(child).updateKey(index, level - 1, key, keyLength, buffer);
        return index.primary.updateAt(child, key, buffer);
    }

    /**
     * Inserts the table record values through this index block. The result holds the link of the
     * new record, the summaries of this block and of a block split off it (or null), and those of
     * the table blocks.
     */
    Object[] insertKey(ParadoxIndex index, int level, byte[] values, int keyLength, ParadoxIndex[] indexes) throws SQLException {
        int i = count == 0 ? 0 : childFor(values, keyLength);
        int child = count == 0 ? index.primary.header.lastBlock : childAt(i, keyLength);
        Object[] r;
        if (level > 1) {
            Block sub = index.getBlock(child);
            r = sub.insertKey(index, level - 1, values, keyLength, indexes);
            sub.write(index.file, index.header);
        } else {
            r = index.primary.readRecords(child, values, keyLength, indexes);
        }
        // an index file's own records (types other than 0 and 2) carry no table summaries
        Object[] result = {r[0], null, null, r.length > 3 ? r[3] : null, r.length > 3 ? r[4] : null};
        if (count == 0) {
            Object[] u = (Object[]) index.updateRecord(this, 0,
                ParadoxIndex.buildBlockHeader((ValueBuffer) r[1], keyLength), null, true);
            result[1] = u[1];
        } else {
            putEntry(i, (ValueBuffer) r[1], keyLength);
            result[1] = summarize(this);
        }
        if (r[2] != null) {
            Object[] u = (Object[]) index.updateRecord(this, i + 1,
                ParadoxIndex.buildBlockHeader((ValueBuffer) r[2], keyLength), null, true);
            result[1] = u[1];
            result[2] = u[2];
        }
        return result;
    }

    // rewrites entry pos from the summary of its child
    private void putEntry(int pos, ValueBuffer s, int keyLength) {
        byte[] e = ParadoxIndex.buildBlockHeader(s, keyLength);
        System.arraycopy(e, 0, records, offsetOf(pos), e.length);
    }

    /**
     * A Paradox short: most significant byte first, with the sign bit set for values from 0 up.
     */
    static void putWord(int value, byte[] buffer, int offset) {
        ByteCodec.writeIntReversed(value ^ 0x8000, buffer, offset, 2);
    }

    private static int getWord(byte[] buffer, int offset) {
        return ByteCodec.readIntReversed(buffer, offset, 2) ^ 0x8000;
    }

    /**
     * The first record, number and record count of a block.
     */
    static ValueBuffer summarize(Block block) {
        ValueBuffer s = new ValueBuffer();
        refreshSummary(s, block, false);
        return s;
    }

    static ValueBuffer summarizeKeys(Block block, boolean keepsFirst) {
        return summarize(block);
    }

    static void refreshSummary(ValueBuffer summary, Block block, boolean keepsFirst) {
        summary.nulls = ByteUtil.subArray(block.records, 6, block.recordSize);
        summary.offset = block.number;
        summary.length = block.count;
    }

    static byte[] emptyBlock(ParadoxHeader header) {
        byte[] b = new byte[header.blockSize];
        ByteCodec.writeInt(-header.recordSize, b, 4, 2);
        return b;
    }

    /**
     * The records counted by the entries of an index block.
     */
    static int recordCount(Block block) {
        int n = 0;
        for (int i = 0; i < block.count; i++)
            n += getWord(block.records, block.offsetOf(i) + block.recordSize - 4);
        return n;
    }
}
