/*
 * Reads and writes one Paradox table or index file through a buffered DataStore, with the header
 * counters in memory and its blocks in a RecordCache. A table object has primary null and may link
 * to an index object through secondary; index objects point back to their table through primary
 * and reuse its field maps and crypt key. Records sit in chains of blocks linked both ways, and
 * key blocks form levels whose root block number is header.keyFieldCount and whose depth is
 * header.sortOrderId. Static helpers turn field values into stored bytes and back, and link
 * helpers pack a block number and record position into a reference. rebuildFrom sorts every record
 * to regenerate an index; open must run first because it creates file, blockCache and the field
 * maps.
 */
package com.valsalia.sql.paradox;

import com.valsalia.cursor.FieldCodec;
import com.valsalia.cursor.JulianDay;
import com.valsalia.cursor.Scrambler;
import com.valsalia.engine.Literals;
import com.valsalia.engine.Operators;
import com.valsalia.engine.RecordSorter;
import com.valsalia.global.ByteCodec;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.IntList;
import com.valsalia.global.NameMap;
import com.valsalia.global.ObjectVector;
import com.valsalia.global.SQLState;
import com.valsalia.global.SortSettings;
import com.valsalia.global.StringCodec;
import com.valsalia.global.ValueConverter;
import com.valsalia.sql.IntListResultRows;
import com.valsalia.sql.MultiKeyFilter;
import com.valsalia.sql.QueryParams;
import com.valsalia.sql.RecordListResultRows;
import com.valsalia.sql.ResultRows;
import com.valsalia.storage.DataSource;
import com.valsalia.storage.DataStore;
import com.valsalia.storage.DataStoreFactory;
import com.valsalia.storage.OpenOptions;
import com.valsalia.storage.PageBuffer;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

/**
 * One instance per opened file; several instances are chained through primary and secondary.
 */
class ParadoxIndex {

    /**
     * Source the file is opened from; its typeCode must fall in the same file-type group as the
     * header's fileType, which open and checkIndexDefinition check.
     */
    protected DataSource table = null;
    /**
     * Buffered store created by open; every block and header read or write goes through it, and
     * release sets it back to null.
     */
    protected DataStore file = null;
    /**
     * Parsed header whose counters are changed in memory by the insert, remove and rebuild methods
     * and saved by endAccess. header.firstBlock is the tail of the record chain, because appends
     * go to it and backward walks start from it; header.lastBlock is where forward walks begin.
     */
    protected ParadoxHeader header = new ParadoxHeader();
    /**
     * Block objects keyed by block number; getBlock fills it lazily and removeBlock drops a block
     * whose links were patched directly on disk, so the next getBlock builds a fresh object.
     */
    private RecordCache blockCache;

    /**
     * Next index in the chain; an index of type one, four or seven sets itself here on its table
     * in checkIndexDefinition, after which the table's readRecord, query and getRecord go through
     * it.
     */
    protected ParadoxIndex secondary = null;
    /**
     * Table object this index belongs to; null when this object is the table itself, which is how
     * open tells the two apart.
     */
    protected ParadoxIndex primary = null;
    /**
     * Number of leading key fields: primaryKeyFieldCount for a table, computed by
     * checkIndexDefinition for an index.
     */
    int keyCount;
    String keyName;
    /**
     * 1 or 2 for type three, five, six or eight indexes depending on header flag 0x20, and 3 for
     * the other index types; rebuildFrom passes 84 to the sorter when it is 1 and 92 otherwise.
     */
    int keyType;
    /**
     * Filled only by initIndexKeys, mapping each artificial key name to its key position;
     * indexOfName dereferences it, so initIndexKeys has to run first.
     */
    private transient NameMap nameIndex = null;

    /**
     * Indexed by table column, holding the position of that column among this file's fields.
     */
    protected int[] fieldToColumn = null; // fields that used in index file
    /**
     * Indexed by this file's field position, holding the table column; for a table both arrays are
     * the same identity array.
     */
    protected int[] columnToField = null; // columns that defined in primary key table
    /**
     * Built lazily by findFieldIndex and reset to null by open, so names are decoded again after a
     * header is reread.
     */
    private volatile NameMap fieldNameIndex = null;

    // link placed before the first record
    protected static final byte[] ZERO_LINK = {
        0, 0, 0, 0
    };
    // link placed after the last record
    protected static final byte[] END_LINK = {
        -1, -1, 0, 0
    };

    /**
     * Looks up a name registered by initIndexKeys and returns its key position.
     */
    protected int indexOfName(String filedName) {
        return nameIndex.indexOf(filedName);
    }

    /**
     * Only stores the source; open must be called before any file or block method.
     */
    protected ParadoxIndex(DataSource es) {
        table = es;
    }

    /**
     * Delegates to release so a forgotten object still lets go of its store and its index chain.
     */
    protected void finalize() throws SQLException {
        release();
    }

    /**
     * Clears the links, releases the store, then releases the secondary chain recursively; the
     * finally blocks set file and secondary to null even when a release throws.
     */
    protected void release() {
        table = null;
        primary = null;
        if (file != null) {
            try {
                // An SQLException from the store is swallowed so the secondary chain below is
                // still released.
                file.release();
            } catch (SQLException e) {
            } finally {
                file = null;
            }
        }
        try {
            if (secondary != null) {
                secondary.release();
            }
        } finally {
            secondary = null;
        }
    }

    // --------------------------------------------------------------------------
    protected Block getBlock(int blockId) throws SQLException {
        // Returns the cached Block for blockId, or creates one sized from this header, gives it
        // its number and this index, and caches it so later calls get the same object.
        Block block = blockCache.getRecord(blockId);
        if (block == null) {
            block = new Block(header.blockSize, header.recordSize);
            block.number = blockId;
            block.setIndex(this);
            blockCache.putRecord(block);
        }
        return block;
    }

    private void addBlock(Block block) {
        blockCache.putRecord(block);
    }

    /**
     * Drops the cached object so the next getBlock for this number starts from a new Block.
     */
    private void removeBlock(int blockId) {
        blockCache.removeRecordAt(blockId);
    }

    // --------------------------------------------------------------------------
    protected synchronized void open(ParadoxIndex primary, int mode, int tag, OpenOptions arg) throws SQLException {
        // A negative cacheSize selects a 1024 buffer here and also gives RecordCache a null source
        // below; any other value selects 16384.
        file = DataStoreFactory.openBuffered(table, mode, tag, arg, arg.cacheSize < 0 ? 1024 : 16384);
        // The header must be read before anything else, since block sizes, counts and file type
        // all come from it.
        header.readHeader(file);
        blockCache = new RecordCache(arg.cacheSize < 0 ? null : table);
        // Forces findFieldIndex to rebuild its name map from the newly read field names.
        fieldNameIndex = null;
        this.primary = primary;
        // A table needs both its header type and its source type code in group zero/two; an index
        // is checked against its table by checkIndexDefinition, which also sets keyCount.
        if (primary == null) {
            if (!ParadoxHeader.isTypeZeroOrTwo(header.fileType) || !ParadoxHeader.isTypeZeroOrTwo((byte) table.typeCode())) {
                throw SQLState.SQLException("An invalid Paradox file type in" + table, 786692);
            }
            keyCount = header.primaryKeyFieldCount;
        } else {
            checkIndexDefinition(arg.charset);
        }
        // Runs after keyCount is known, because the secondary-index mapping splits key fields from
        // the rest by keyCount.
        buildFieldMapping(arg.charset);
    }

    /**
     * Fills fieldToColumn and columnToField from the header, the same way initIndexKeys does but
     * without registering any names.
     */
    private void buildFieldMapping(String charset) throws SQLException {
        if (ParadoxHeader.isTypeZeroOrTwo(header.fileType)) {
            // both fieldToColumn and columnToField are one-to-one
            columnToField = fieldToColumn = new int[header.fieldCount];
            for (int i = 0; i < header.fieldCount; i++) {
                fieldToColumn[i] = i;
            }
        } else if (ParadoxHeader.isTypeThreeFiveSixEight(header.fileType)) { // secondary index
            // The last field of a type three, five, six or eight index is left out because
            // copyFields puts the record's block number there; e.g. fieldCount 4 maps fields 0 to
            // 2.
            int fieldsCount = header.fieldCount - 1;
            fieldToColumn = new int[primary.header.fields.length];
            columnToField = new int[fieldsCount];
            for (int i = 0; i < fieldsCount; i++) {
                int column;
                // Key fields carry a one-based column number; the other fields are looked up in
                // the table header by the name in defaultValue, and the type member of the
                // returned column is used as the column number.
                if (i < keyCount) {
                    column = header.fields[i].fieldNumber - 1;
                } else {
                    column = ParadoxHeader.findColumn(primary.header, header.fields[i].defaultValue, charset).type;
                }
                fieldToColumn[column] = i;
                columnToField[i] = column;
            }
        } else if (primary != null) {
            fieldToColumn = primary.fieldToColumn;
            columnToField = primary.fieldToColumn;
        }
        // A linked secondary receives this fieldToColumn array in both of its fields.
        if (secondary != null) {
            secondary.fieldToColumn = fieldToColumn;
            secondary.columnToField = fieldToColumn;
        }
    }

    /**
     * <p>
     * Check validation of the secondary given index define,
     * throw it out at once if error is found.</p>
     *
     * @param charset the specified charset
     * @throws SQLException
     */
    protected void checkIndexDefinition(String charset) throws SQLException {
        // The index header's type and its source's type code must fall in the same group (one,
        // three/five/six/eight, or four/seven); any other pairing fails at the else branch.
        if ((ParadoxHeader.isTypeOne(header.fileType)
                && ParadoxHeader.isTypeOne((byte) table.typeCode()))
                || (ParadoxHeader.isTypeThreeFiveSixEight(header.fileType)
                && ParadoxHeader.isTypeThreeFiveSixEight((byte) table.typeCode()))
                || (ParadoxHeader.isTypeFourOrSeven(header.fileType)
                && ParadoxHeader.isTypeFourOrSeven((byte) table.typeCode()))) {
            if (ParadoxHeader.isTypeOne(header.fileType) || ParadoxHeader.isTypeFourOrSeven(header.fileType)) {
                // Registering here is what sends the table's inserts, reads and queries through
                // this index.
                primary.secondary = this;
            }
            if (ParadoxHeader.isTypeThreeFiveSixEight(header.fileType)) {
                // Field count minus the trailing block-number field minus the table's key fields;
                // e.g. 5 fields with 2 table key fields gives keyCount 2, and 0 or less is
                // rejected.
                keyCount = header.fieldCount - 1 - primary.header.primaryKeyFieldCount;
                if (keyCount <= 0) {
                    throw SQLState.SQLException(
                            "The primary key number of " + table
                            + " doesn't equal to the primary key number fields in "
                            + primary.table + ".", 786692);
                }
                keyType = (header.flags & 0x20) == 0 ? 1 : 2;
                for (int i = 0; i < (header.fields.length - 1); i++) {
                    ParadoxColumn pf;
                    if (i < keyCount) {
                        // A fieldNumber above the table's field count is retried with only its low
                        // byte, so with 5 table fields 0x0103 becomes 3; if the low byte is still
                        // too large the method throws.
                        if (header.fields[i].fieldNumber > primary.header.fields.length) {
                            if ((header.fields[i].fieldNumber & 255) > primary.header.fields.length) {
                                throw SQLState.SQLException("Failed to find a column "
                                        + "have a field number " + header.fields[i].fieldNumber + " in "
                                        + primary.table, 786692);
                            } else {
                                header.fields[i].fieldNumber = header.fields[i].fieldNumber & 255;
                            }
                        }
                        pf = primary.header.fields[header.fields[i].fieldNumber - 1];
                    } else if ((i - keyCount) < primary.header.fields.length) {
                        pf = primary.header.fields[i - keyCount];
                    } else {
                        pf = ParadoxHeader.findColumn(primary.header, header.fields[i].defaultValue, charset);
                    }
                    // Each index field must match the table column in both type and size, or the
                    // whole open fails.
                    if (header.fields[i].getType() != pf.getType()) {
                        throw SQLState.SQLException(
                                "The type of secondary index field in "
                                + primary.table + " doesn't equal to its type "
                                + " in "
                                + table + ".", 786692);
                    }
                    if (header.fields[i].getSize() != pf.getSize()) {
                        throw SQLState.SQLException(
                                "The length of secondary index field in "
                                + primary.table + " doesn't equal to its type"
                                + " in "
                                + table + ".", 786692);
                    }
                    // Copies the table column's name bytes into the index field, so getKeyNames
                    // and findFieldIndex decode table column names from index fields.
                    header.fields[i].defaultValue = pf.defaultValue;
                }
            } else {
                // For index types one, four and seven every field is a key field, and their number
                // must equal the table's key field count.
                keyCount = header.fieldCount;
                if (keyCount != primary.header.primaryKeyFieldCount) {
                    throw SQLState.SQLException("The primary key number of " + primary.table
                            + " doesn't equal to the number fields in " + table + ".", 786692);
                }
                keyType = 3;
                if (ParadoxHeader.isTypeOne(header.fileType)) {
                    // A type-one index also sets keyType on the table object.
                    primary.keyType = keyType;
                }
                // Fields are compared by position with the table's leading fields, which are its
                // key fields.
                for (int i = 0; i < header.fields.length; i++) {
                    ParadoxColumn pf = primary.header.fields[i];
                    if (header.fields[i].getType() != pf.getType()) {
                        throw SQLState.SQLException(
                                "The type of primay index field in "
                                + primary.table + "  doesn't equal to its type "
                                + " in " + table + ".", 786692);
                    }
                    if (header.fields[i].getSize() != pf.getSize()) {
                        throw SQLState.SQLException("The length of primay index field in "
                                + primary.table + " doesn't equal to its type"
                                + " in " + table + ".", 786692);
                    }
                    header.fields[i].defaultValue = pf.defaultValue;
                }
            }
        } else {
            throw SQLState.SQLException(
                    "An invalid Paradox index type in" + table, 786692);
        }
    }

    /**
     * Builds a fresh index record from the table record at bufferOfs, tagged with recNo, using
     * copyFields.
     */
    protected byte[] formatRecord(int recNo, byte[] buffer, int bufferOfs) throws SQLException {
        byte[] record = new byte[header.recordSize];
        copyFields(record, recNo, buffer, bufferOfs);
        return record;
    }

    /**
     * Here buffer is the destination index record and record is the source table record. Each
     * field except the last is copied from the table column given by columnToField; the length
     * member serves as the field's byte offset, as readField also uses it.
     */
    private void copyFields(byte[] buffer, int recNo, byte[] record,
            int recOfs) throws SQLException {
        for (int i = 0; i < (header.fields.length - 1); i++) {
            ParadoxColumn pf = header.fields[i];
            System.arraycopy(record, recOfs + primary.header.fields[columnToField[i]].length,
                    buffer, pf.length, pf.getSize());
            switch (pf.getType()) {
                case Types.CHAR:
                case Types.VARCHAR: {
                    // When hasFlag01 is set, text fields are decrypted in the destination with the
                    // table's active key.
                    if (header.hasFlag01) {
                        // need to decrypt
                        Scrambler.decrypt(primary.header.activeCryptKey, buffer, pf.length, pf.getSize());
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // The trailing field receives recNo as a two-byte word at that field's offset.
        Block.putWord(recNo, buffer, header.fields[header.fields.length - 1].length);
    }

    /**
     * Lays out blockSize key bytes taken from the summary's nulls, then three words: the block
     * number from offset, the record count from length, and zero. With blockSize 10, bytes 10–11
     * hold the block, 12–13 the count and 14–15 zero.
     */
    protected static final byte[] buildBlockHeader(ValueBuffer block,
            int blockSize) {
        byte[] b = new byte[blockSize + 6];
        writeBlockHeader(b, block.offset, block.length, block.nulls, 0, blockSize);
        return b;
    }

    /**
     * Copies nullsize bytes from nulls starting at nullSrc to the front of buffer and writes the
     * three words after them; rebuildFrom and packBlocks call it with a block's record area at 6
     * to take the first record's key.
     */
    private static void writeBlockHeader(byte[] buffer, int blk, int count,
            byte[] nulls, int nullSrc,
            int nullsize) {
        System.arraycopy(nulls, nullSrc, buffer, 0, nullsize);
        Block.putWord(blk, buffer, nullsize);
        Block.putWord(count, buffer, nullsize + 2);
        Block.putWord(0, buffer, nullsize + 4);
    }

    /**
     * <p>
     * Builds the key field names of this index and registers them in indexes.</p>
     *
     * @param indexes
     * @throws SQLException
     */
    protected void initIndexKeys(NameMap
            indexes, int indexNo, String charset) throws SQLException {
        // The artificial names are the upper-cased table name, a dot, and the char whose code is
        // the column number; a table "orders" with keyCount 2 yields "ORDERS." followed by char 0
        // and char 1.
        if (ParadoxHeader.isTypeZeroOrTwo(header.fileType)) {
            // both fieldToColumn and columnToField are one-to-one
            columnToField = fieldToColumn = new int[header.fieldCount];
            // The map is sized to four times the key count.
            nameIndex = new NameMap(keyCount << 2, true);
            String[] indexFields = new String[keyCount];
            final String prefix = table.getName().toUpperCase() + ".";
            for (int i = 0; i < header.fieldCount; i++) {
                fieldToColumn[i] = i; // treat this as a 1-1 mapping
                if (i < keyCount) {
                    indexFields[i] = prefix + (char) i;
                    nameIndex.put(indexFields[i], i);
                }
            }
            keyName = Operators.joinNames(indexFields); // an artificial name

            // The joined key names are registered under indexNo so a lookup by that column set
            // finds this index.
            indexes.put(keyName, indexNo);
        } else if (ParadoxHeader.isTypeThreeFiveSixEight(header.fileType)) { // secondary index
            int fieldsCount = header.fieldCount - 1;
            fieldToColumn = new int[primary.header.fields.length];
            columnToField = new int[fieldsCount];
            String[] allFields = new String[fieldsCount];
            nameIndex = new NameMap(keyCount << 2, true);
            final String prefix = primary.table.getName().toUpperCase() + ".";
            for (int i = 0; i < fieldsCount; i++) {
                int column;
                if (i < keyCount) {
                    column = header.fields[i].fieldNumber - 1;
                } else {
                    column = ParadoxHeader.findColumn(primary.header, header.fields[i].defaultValue, charset).type;
                }
                fieldToColumn[column] = i;
                columnToField[i] = column;
                allFields[i] = prefix + (char) column;

                if (i < keyCount) {
                    nameIndex.put(allFields[i], i);
                }
            }
            keyName = Operators.joinNames(allFields);
            indexes.put(keyName, indexNo);

            keyName = Operators.joinNames(java.util.Arrays.copyOf(allFields, keyCount));
            indexes.put(keyName, indexNo);

        }

        // Passes this fieldToColumn on to a linked secondary in both of its fields, as
        // buildFieldMapping does.
        if (secondary != null) {
            secondary.fieldToColumn = fieldToColumn;
            secondary.columnToField = fieldToColumn;
        }
    }

    /**
     * Decodes, in key order, the table column names that the key fields map to; it reads primary,
     * so it works only on an index object.
     */
    protected String[] getKeyNames(String charset) {
        String[] keys = new String[keyCount];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = StringCodec.decode(primary.header.fields[columnToField[i]].defaultValue, charset);
        }
        return keys;
    }

    /**
     * Seeks to the start and runs initHeader, which resets the header counters and writes an empty
     * block 1, then empties the block cache and does the same for each linked secondary.
     */
    protected synchronized void flush() throws SQLException {
        file.seek(0L);
        initHeader(file, header);
        blockCache.clear();
        if (secondary != null) {
            secondary.flush();
        }
    }

    /**
     * Maps each field's decoded name to that field's type member on first use; getField treats a
     * negative result as not found.
     */
    protected synchronized int findFieldIndex(String field, String charset) {
        if (fieldNameIndex == null) {
            fieldNameIndex = new NameMap(header.fields.length, true);
            for (int i = 0; i < header.fields.length; i++) {
                fieldNameIndex.put(StringCodec.decode(header.fields[i].defaultValue, charset),
                        header.fields[i].type);
            }
        }
        return fieldNameIndex.indexOf(field);
    }

    /**
     * The value from findFieldIndex is used directly as a position in header.fields.
     */
    protected synchronized ParadoxColumn getField(String field, String charset) throws SQLException {
        int index = findFieldIndex(field, charset);
        if (index >= 0) {
            return header.fields[index];
        } else {
            return null;
        }
    }

    // --------------------------------------------------------------------------
    /** Reopens the file, and the files of its index chain, in the access mode. */
    protected boolean upgradeAccessMode(int mode) throws SQLException {
        // Always reports true; a failure in setAccessMode reaches the caller as an exception.
        setAccessMode(mode);
        return true;
    }

    /**
     * Switches this store and then every store down the secondary chain.
     */
    protected void setAccessMode(int mode) throws SQLException {
        file.setAccessMode(mode);
        if (secondary != null) secondary.setAccessMode(mode);
    }

    protected void refresh() throws SQLException {
        header.flushHeaderCache(file);
    }

    // After records change only the counters are written: the field names of an index file stand
    // for the table's columns in memory (checkIndexDefinition), not in the file.
    protected void endAccess() throws SQLException {
        header.flushHeaderCache(file);
    }

    protected void syncHeader() throws SQLException {
        header.loadHeaderCache(file);
    }

    // --------------------------------------------------------------------------
    protected synchronized Object readRecord(byte[] buffer, ParadoxIndex[] indexes) throws SQLException {
        // Adds the record in buffer. An uninitialised header (lastBlock 0) is reset first; without
        // a linked index the record is appended to the tail block, otherwise the linked index
        // inserts it, and the header is saved last.
        if (header.lastBlock == 0) {
            initHeader(file, header);
        }
        Object r;
        if (secondary == null) {
            r = writeNewRecord(header.firstBlock, buffer);
        } else {
            r = secondary.writeRecord(buffer, indexes);
        }
        endAccess();
        return r;
    }

    /**
     * Appends buffer to block recNo and returns the record's key bytes plus its link; a full block
     * is split by insertRecord with the position at the end. modifiedTime acts as the record
     * count: inserts add one, removals subtract one and rebuilds set it.
     */
    private byte[] writeNewRecord(int recNo, byte[] buffer) throws SQLException {
        Block block = getBlock(recNo);
        if (block.count == header.maxRecordCount) {
            return (byte[]) insertRecord(block.count, block, block.count, buffer, null, false);
        } else {
            block.append(buffer);
            block.write(file, header);
            header.modifiedTime++;
            return buildBlockBytes(block, block.count - 1, header.keyRecordSize);
        }
    }

    /**
     * Delegates to the block, which reads count records into recordArray.
     */
    protected synchronized Object[] readRecords(int blockId, byte[] recordArray, int count, ParadoxIndex[] indexes) throws SQLException {
        return getBlock(blockId).readRecords(this, recordArray, count, indexes);
    }

    /**
     * Inserts record at bytePosition in block; a full block goes to insertRecord instead. With
     * withIndex it also returns the block summary before and after, and result[2] stays null
     * because no split happened here.
     */
    protected Object updateRecord(Block block, int bytePosition, byte[] record,
            ParadoxIndex[] indexes,
            boolean withIndex) throws SQLException {
        Object[] result;

        if (block.count == header.maxRecordCount) {
            return insertRecord(bytePosition, block, bytePosition, record, indexes, withIndex);
        }

        // store the previous record for index update
        ValueBuffer old = null;

        if (withIndex) {
            // remember the previous value of the record
            old = Block.summarize(block);
        }

        // The record goes in before the key bytes are copied, so b describes the record at its new
        // position.
        block.insert(bytePosition, record);

        byte[] b = buildBlockBytes(block, bytePosition, header.keyRecordSize);

        block.write(file, header);

        if (withIndex) {
            Block.refreshSummary(old, block, !ParadoxHeader.isTypeOneFourSeven(header.fileType));
        }

        header.modifiedTime++;

        if (withIndex) {
            // Zero/two files get five slots with 3 and 4 mirroring 1 and 2; writeRecord checks
            // slot 2 to detect a split.
            result = new Object[ParadoxHeader.isTypeZeroOrTwo(header.fileType) ? 5 : 3];
            result[0] = b;
            result[1] = old;
            if (result.length > 3) {
                result[3] = result[1];
            }
            return result;
        } else {
            return b;
        }
    }

    /**
     * Splits block by moving records into a newly allocated block linked right after it, inserts
     * record into whichever half holds insertPos, and writes both. With withIndex it returns the
     * key bytes and the summaries of both halves.
     */
    protected Object insertRecord(int bytePosition, Block block, int insertPos, byte[] record,
            ParadoxIndex[] indexes,
            boolean withIndex) throws SQLException {
        int nextBlkNo = allocateBlock();
        Object[] result;

        // create a new block after the original one
        Block other = new Block(header.blockSize, header.recordSize);
        other.number = nextBlkNo;
        blockCache.putRecord(other);

        // now mutual link the two blocks
        other.prevBlock = block.number;
        other.nextBlock = block.nextBlock;

        // The word at block offset 2 is the previous link, so the old successor is patched on disk
        // to point back at the new block, and its cached copy is dropped.
        if (block.nextBlock != 0) {
            // update the previous link of the next block
            header.writeToBlock(block.nextBlock, 2, ByteCodec.toWordBytes(nextBlkNo), 0, 2, file);
            removeBlock(block.nextBlock);
        } else if (header.firstBlock == block.number) {
            // update the header
            header.firstBlock = nextBlkNo;
        }

        block.nextBlock = other.number;

        // store the previous record for index update
        ValueBuffer old = null;
        ValueBuffer old2 = null;

        if (withIndex) {
            // remember the previous value of the record
            old = Block.summarize(block);
        }

        // now let them take half of the original records
        block.splitInto(bytePosition, other);

        byte[] b;

        // After the split, positions below the original's new count stay in it and the rest move
        // to the new block; e.g. if the original keeps 5 records, insertPos 7 becomes position 2
        // of the new block.
        if (insertPos < block.count || (insertPos == 0 && block.count == 0)) {
            // insert into the original block
            block.insert(insertPos, record);
            b = buildBlockBytes(block, insertPos, header.keyRecordSize);
        } else {
            insertPos -= block.count;
            other.insert(insertPos, record);
            b = buildBlockBytes(other, insertPos, header.keyRecordSize);
        }

        // Both halves are written before their summaries are refreshed, so those summaries reflect
        // the stored contents.
        block.write(file, header);
        other.write(file, header);

        if (withIndex) {
            Block.refreshSummary(old, block, !ParadoxHeader.isTypeOneFourSeven(header.fileType));
            old2 = Block.summarizeKeys(other, !ParadoxHeader.isTypeOneFourSeven(header.fileType));
        }

        header.modifiedTime++;

        if (withIndex) {
            result = new Object[ParadoxHeader.isTypeZeroOrTwo(header.fileType) ? 5 : 3];
            result[0] = b;
            result[1] = old;
            result[2] = old2;
            if (result.length > 3) {
                result[3] = result[1];
                result[4] = result[2];
                // Moved records now live in a different block, so for each index the index key is
                // rebuilt with the new block number and handed to findExact; pos starts past the
                // 6-byte block header and steps one record at a time.
                if (indexes != null) {
                    // re-point the index entries of the records moved to the new block
                    for (int i = 0; i < indexes.length; i++) {
                        int pos = 6;
                        for (int j = 0; j < other.count; j++) {
                            byte[] buffer = indexes[i].formatRecord(other.number, other.records, pos);
                            indexes[i].findExact(buffer);
                            pos += other.recordSize;
                        }
                    }
                }
            }
            return result;
        } else {
            return b;
        }
    }

    /**
     * Free blocks form a list through their first word, the next link, headed by header.fieldNamesOffset.
     * numRecordsPerBlock counts blocks in use: it rises here and falls in releaseBlock.
     */
    private int allocateBlock() throws SQLException {
        // A non-zero head of the free list is reused: its first word is read as the next free
        // block and becomes the new head.
        if (header.fieldNamesOffset != 0) {
            // reuse the first free block
            int nextBlkNo = header.fieldNamesOffset;

            // read the next pointer of the free block
            byte[] buffer = new byte[2];
            header.readFromBlock(nextBlkNo, 0, buffer, file);

            // the block is no longer free
            header.fieldNamesOffset = ByteCodec.readInt(buffer, 0, 2);
            header.numRecordsPerBlock++;

            return nextBlkNo;
        } else {
            // With no free block a new one is appended past the end, refused once fileBlocks
            // exceeds 65536.
            if (header.fileBlocks > 65536) {
                throw SQLState.SQLException("Paradox file " + file
                        + " can't beyond a maximum file size of "
                        + (65536 * header.blockSize) + ".", 786950);
            }

            try {
                // append a new block at the end of file
                return header.fileBlocks + 1;
            } finally {
                header.fileBlocks = header.recordLength2 = header.recordLength2 + 1;
                header.numRecordsPerBlock++;
            }
        }
    }

    /**
     * <p>
     * Write a record/row to table,
     * all pre/post conditions of column value can be done in this step.</p>
     *
     * @param values
     * @param indexGetters
     * @throws SQLException if fail to write record to table
     */
    private synchronized Object writeRecord(byte[] values, ParadoxIndex[] indexGetters) throws SQLException {
        // A root number or level count of zero means the index was never set up, so the header is
        // reset to one empty root block.
        if (header.lastBlock == 0 || header.keyFieldCount == 0
                || header.sortOrderId == 0) {
            initHeader(file, header);
        }

        // Inserts the key from the root down sortOrderId levels; the result holds the new entry in
        // slot 0 and, when the root split, summaries of both halves in slots 1 and 2.
        Block block = getBlock(header.keyFieldCount);
        Object[] result = block.insertKey(this, header.sortOrderId, values,
                header.keyRecordSize, indexGetters);

        block.write(file, header);

        if (result[2] != null) { // the root block was split
            // A split root keeps its fixed number header.lastBlock: its old contents move to a
            // newly allocated block and the root is rebuilt with two entries.
            int nextBlkNo = allocateBlock();

            // move the content of the first block to a newly allocated block
            Block nextKeyBlk = getBlock(header.lastBlock);
            // The block object read at header.lastBlock is renumbered to the new block and written
            // there, linked back to the root number.
            addBlock(nextKeyBlk);
            nextKeyBlk.number = nextBlkNo;
            blockCache.putRecord(nextKeyBlk);

            nextKeyBlk.prevBlock = header.lastBlock;

            nextKeyBlk.write(file, header);

            // The moved block's successor still points back at the root number, so its previous
            // link is patched on disk and its cached copy dropped.
            if (nextKeyBlk.nextBlock != 0) {
                header.writeToBlock(nextKeyBlk.nextBlock, 2, ByteCodec.toWordBytes(nextBlkNo), 0, 2, file);
                removeBlock(nextKeyBlk.nextBlock);
            }

            // Whichever half's summary still names the root number now names the block its
            // contents moved to.
            if (((ValueBuffer) result[1]).offset == header.lastBlock) {
                ((ValueBuffer) result[1]).offset = nextBlkNo;
            } else if (((ValueBuffer) result[2]).offset == header.lastBlock) {
                ((ValueBuffer) result[2]).offset = nextBlkNo;
            }

            // the first block becomes the new root holding the keys of both halves
            Block rootBlk = new Block(header.blockSize, header.recordSize);
            rootBlk.number = header.lastBlock;
            blockCache.putRecord(rootBlk);
            rootBlk.nextBlock = nextBlkNo;

            // Each root entry is built by buildBlockHeader from a half's summary (key bytes, block
            // number, count); only the second call asks for summaries, which replace slots 1 and
            // 2.
            updateRecord(rootBlk, 0, buildBlockHeader((ValueBuffer) result[1], header.keyRecordSize),
                    indexGetters, false);
            Object[] rootResult = (Object[]) updateRecord(rootBlk, 1,
                    buildBlockHeader((ValueBuffer) result[2], header.keyRecordSize), indexGetters, true);
            result[1] = rootResult[1];
            result[2] = rootResult[2];

            // increment the index level
            header.keyFieldCount = header.lastBlock;
            header.sortOrderId++;
        }

        endAccess();
        // A type-one file returns the entry with the table-side summaries from slots 3 and 4;
        // other types return only the entry bytes.
        return ParadoxHeader.isTypeOne(header.fileType)
                ? new Object[]{result[0], result[3], result[4]}
                : result[0];
    }

    // --------------------------------------------------------------------------
    protected synchronized void fetchRecords(int level, Object container,
            MultiKeyFilter desc) throws SQLException {
        // Lets the block add the records matching desc to container.
        getBlock(level).collect(container, this, desc);
    }

    /**
     * Runs a filtered scan and returns the matching rows.
     *
     * @param query
     * @param desc
     * @param charset
     * @throws SQLException
     */
    protected ResultRows query(QueryParams query, MultiKeyFilter desc, String charset) throws SQLException {
        // A table collects records in an ObjectVector. An index collects block numbers in an
        // IntList, after re-encoding text keys so they compare against the stored key bytes.
        Object container;
        byte[][][] copy = null;
        if (primary == null) {
            container = new ObjectVector(5);
        } else {
            container = new IntList(5);
            // The caller's keys are kept in copy and a new array is built, so desc is unchanged
            // once the method returns.
            copy = desc.keys;
            desc.keys = new byte[copy.length][][];
            for (int i = 0; i < copy.length; i++) {
                desc.keys[i] = new byte[copy[i].length][];
                for (int j = 0; j < copy[i].length; j++) {
                    // fieldToColumn turns the filtered table column into this index's field
                    // position to learn its type.
                    final int index = fieldToColumn[desc.columnIndexes[i]];
                    switch (header.fields[index].getType()) {
                        case Types.CHAR:
                        case Types.VARCHAR: {
                            desc.keys[i][j] = ByteUtil.copy(copy[i][j]);
                            // Text keys are decrypted first only when hasFlag01 is set, and are
                            // then always encrypted with the table's active key.
                            if (header.hasFlag01) {
                                Scrambler.decrypt(primary.header.activeCryptKey,
                                        desc.keys[i][j], 0, desc.keys[i][j].length);
                            }
                            Scrambler.encrypt(primary.header.activeCryptKey,
                                    desc.keys[i][j], 0, desc.keys[i][j].length);
                            break;
                        }
                        default: {
                            desc.keys[i][j] = copy[i][j];
                            break;
                        }
                    }
                }
            }
        }

        secondary.fetchIndexedRecords(container, desc);

        if (primary != null) {
            // restore the original values
            if (copy != null) {
                desc.keys = copy;
            }

            IntList el = (IntList) container;
            // The table's tail block is always scanned as well, then the block numbers are sorted
            // and each block's matching records are fetched from the table.
            if (primary.header.firstBlock > 0 && !el.contains(primary.header.firstBlock)) {
                el.add(primary.header.firstBlock);
            }
            el.sort();
            container = new ObjectVector(el.size());
            for (int i = 0; i < el.size(); i++) {
                primary.fetchRecords(el.get(i), container, desc);
            }
        }

        // The result row type is 91 when hasFlag10 is set and 90 otherwise.
        if (container instanceof ObjectVector) {
            return new RecordListResultRows(charset,
                    (ObjectVector) container,
                    header.hasFlag10 ? 91 : 90);
        }
        return new IntListResultRows(charset,
                (IntList) container,
                header.hasFlag10 ? 91 : 90);
    }

    private synchronized void fetchIndexedRecords(Object container, MultiKeyFilter desc) throws SQLException {
        // Nothing is collected unless both a root block and a level count are set.
        if (header.keyFieldCount > 0 && header.sortOrderId > 0) {
            getBlock(header.keyFieldCount).collectLevel(container, this, header.sortOrderId, desc);
        }
    }

    // --------------------------------------------------------------------------
    /**
     * <p>
     * Just depends on  its type to  return data.</p>
     *
     * @param buffer
     * @param offset
     * @param column
     * @param blobDefaultType low bit: return a raw copy of CHAR/VARCHAR bytes
     * @param charset
     */
    protected static final Object readField(byte[] buffer, int offset, ParadoxColumn column,
            int blobDefaultType, String charset) throws SQLException {
        // The length member holds the field's offset within the record.
        offset += column.length;
        final int size = column.getSize();
        final int type = column.getType();

        switch (type) {
            case Types.BIT: {
                // A zero byte is null and -128 is false; any other value is true, matching
                // writeField's -127 for true.
                return (buffer[offset] == 0) ? null : (buffer[offset] != -128)
                        ? Boolean.TRUE : Boolean.FALSE;
            }

            case Types.VARBINARY: {
                if (buffer[offset] == 0) {
                    return null;
                }
                return FieldCodec.trim(buffer, offset, size, (byte) 0);
            }

            case Types.CHAR:
            case Types.VARCHAR: {
                // The low bit returns the raw field bytes even when the field is empty.
                if ((blobDefaultType & 1) != 0) {
                    return ByteUtil.subArray(buffer, offset, size);
                }

                if (buffer[offset] == 0) {
                    return null;
                }

                return FieldCodec.trim(buffer, offset, size, (byte) 0);
            }

            case Types.NUMERIC:
            case Types.DECIMAL: {
                return ValueConverter.toBigDecimal(FieldCodec.decodeNumber(buffer, offset, size, column.getScale()), charset);
            }

            case Types.INTEGER:
            case Types.DATE: {
                // Stored ints have their sign bit flipped: a value read as 0x80000005 gives 5, one
                // read as 0x7FFFFFFB gives -5, and 0 is null.
                int n = ByteCodec.readIntReversed(buffer, offset, size);
                if (n < 0) {
                    n &= 0x7FFFFFFF; // unset the highest (sign) bit
                } else if (n == 0) {
                    return null;
                } else {
                    n |= 0x80000000; // set the highest (sign) bit
                }

                if (type == Types.DATE) {
                    // The day count is shifted by a constant and passed to JulianDay.toDate, the
                    // inverse of writeField's DATE case.
                    return JulianDay.toDate(1721426L + n - 1L);
                }
                return Integer.valueOf(n);
            }

            case Types.SMALLINT: {
                // Same sign-bit flip as INTEGER on 16 bits: a value read as 0x8003 gives 3, and 0
                // is null.
                short n = (short) ByteCodec.readIntReversed(buffer, offset, size);
                if (n < 0) {
                    n &= 0x7FFF; // unset the highest (sign) bit
                } else if (n == 0) {
                    return null;
                } else {
                    n |= 0x8000; // set the highest (sign) bit
                }
                return new Short(n);
            }

            case Types.DOUBLE:
            case 1112: {
                // ByteBuffer reads the eight bytes big-endian. A set top bit means a non-negative
                // double with that bit added; otherwise all bits were inverted, so e.g. stored
                // 0xBFF0000000000000 gives 1.0.
                long n = java.nio.ByteBuffer.wrap(buffer, offset, size).getLong();
                if (n < 0) {
                    n &= 0x7FFFFFFFFFFFFFFFL; // unset the highest (sign) bit
                } else if (n == 0) {
                    return null;
                } else {
                    n = ~n; // invert the bits
                }

                // Type 1112 returns a BigDecimal rounded half-even to 6 decimals unless the value
                // is positive infinity, which falls through to a Double.
                if (type == 1112) {
                    double d = Double.longBitsToDouble(n);
                    if (d != Double.POSITIVE_INFINITY) {
                        return new BigDecimal(d).setScale(6,
                                BigDecimal.ROUND_HALF_EVEN);
                    }
                }

                return Double.valueOf(Double.longBitsToDouble(n));
            }

            case Types.TIME: {
                int n = ByteCodec.readIntReversed(buffer, offset, size);
                if (n < 0) {
                    n &= 0x7FFFFFFF; // unset the highest (sign) bit
                } else if (n == 0) {
                    return null;
                } else {
                    n |= 0x80000000; // set the highest (sign) bit
                }

                // Decoded like INTEGER and used as milliseconds for the Time.
                return new java.sql.Time(n);
            }

            case Types.TIMESTAMP: {
                long n = java.nio.ByteBuffer.wrap(buffer, offset, size).getLong();
                if (n < 0) {
                    n &= 0x7FFFFFFFFFFFFFFFL; // unset the highest (sign) bit
                } else if (n == 0) {
                    return null;
                } else {
                    n |= 0x8000000000000000L; // set the highest (sign) bit
                }

                // Drops the low 8 bits, doubles the rest and subtracts a constant, the inverse of
                // writeField's TIMESTAMP encoding.
                return new java.sql.Timestamp((n >> 8 << 1) - 37603860701983744L);
            }

            default: {
                return new String("Unknow");
            }
        }
    }

    /**
     * <p>
     * A clear field set the value to 0.</p>
     *
     * @param buffer
     * @param offset
     * @param column
     * @return false if the column type can't be cleared
     */
    protected static final boolean clearField(byte[] buffer, int offset,
            ParadoxColumn column) {
        // Every listed type, INTEGER included, is cleared by zero-filling size bytes at the
        // field's offset; any other type returns false and leaves buffer untouched.
        offset += column.length;
        final int size = column.getSize();
        int p = 0;
        switch (column.getType()) {
            case Types.BIT:
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.SMALLINT:
            case Types.DOUBLE:
            case Types.VARCHAR:
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case 1112:
            case 1113:
            case 1114: {
                break;
            }

            case Types.INTEGER: {
                // auto-increment columns are cleared like other integers
                if (column.isAutoIncrement()) {
                }
                break;
            }

            default: {
                return false;
            }
        }
        for (int j = offset; j < (offset + size); j++) {
            buffer[j] = (byte) p;
        }
        return true;
    }

    /**
     * <p>
     * Write any kind of vlaue to buffer,
     * be sure fill length of segment in arg buffer is as same as it at field type.</p>
     *
     * @param buffer
     * @param offset
     * @param column
     * @param value
     * @param charset
     * @throws SQLException if fail to write record to table
     */
    protected static final void writeField(byte[] buffer, int offset, ParadoxColumn column,
            Object value,
            String charset) throws SQLException {
        byte[] source = null;

        // Null is stored as a cleared field; a type clearField rejects raises an error instead.
        if (value == null) {
            if (!clearField(buffer, offset, column)) {
                throw SQLState.SQLException("You can't use "
                        + (value == null ? "null" : value.getClass().getName())
                        + " for "
                        + StringCodec.decode(column.defaultValue, charset)
                        + ".", 139264);
            }
            return;
        } else {
            // A byte[] value is copied as-is, with no conversion or sign flip.
            if (value instanceof byte[]) {
                source = (byte[]) value;
            } else {
                switch (column.getType()) {
                    case Types.BIT: {
                        source = new byte[1];
                        if (ValueConverter.toBoolean(value)) {
                            // True is -127 and false -128, so a stored zero byte can mean null in
                            // readField.
                            source[0] = -127;
                        } else {
                            source[0] = -128;
                        }
                        break;
                    }
                    case Types.CHAR:
                    case Types.VARCHAR: {
                        source = ValueConverter.toBytes(value, charset);
                        break;
                    }
                    case Types.NUMERIC:
                    case Types.DECIMAL: {
                        source = FieldCodec.encodeNumber(
                                ValueConverter.toBigDecimal(value, charset).toString(),
                                column.getScale());
                        break;
                    }
                    case Types.INTEGER: {
                        source = ByteCodec.intToBytes(ValueConverter.toInt(value, charset));
                        break;
                    }
                    case Types.SMALLINT: {
                        source = ByteCodec.shortToBytes(ValueConverter.toShort(value, charset));
                        break;
                    }
                    case Types.DOUBLE:
                    case 1112: {
                        source = FieldCodec.numberToBytes(ValueConverter.toDouble(value, charset));
                        // Non-negative doubles get the top bit set and negative ones have every
                        // byte inverted; -1.0 (0xBFF0…) becomes 0x400F FFFF FFFF FFFF.
                        if (source[0] >= 0) {
                            source[0] |= 0x80;
                        } else {
                            for (int i = 0; i < source.length; i++) {
                                source[i] ^= 0xFF;
                            }
                        }
                        break;
                    }
                    case Types.DATE: {
                        // Stores the day number shifted by the same constant readField removes.
                        source = ByteCodec.intToBytes((int) (JulianDay.toDayNumber(
                                ValueConverter.toDate(value, charset)) + 1L - 1721426L));
                        break;
                    }
                    case Types.TIME: {
                        // Truncates to whole seconds: 12345 ms is stored as 12000.
                        source = ByteCodec.intToBytes((int) (
                                ValueConverter.toTime(value, charset).getTime() / 1000) * 1000);
                        break;
                    }
                    case Types.TIMESTAMP: {
                        // Addition binds tighter than the shifts, so this computes ((millis +
                        // constant) >> 1) << 8.
                        source = ByteCodec.longToBytes((
                                ValueConverter.toTimestamp(value, charset).getTime()) + 37603860701983744L >> 1 << 8);
                        break;
                    }
                    default: {
                        throw SQLState.SQLException("Error: column "
                                + StringCodec.decode(column.defaultValue, charset)
                                + " can't accept "
                                + value
                                + " as value because it has an unkown type '"
                                + (column.flags)
                                + "'.",
                                139264);
                    }
                }

                // Converted integer-like values get the top bit of their first byte flipped: int 5
                // with first byte 0x00 gets 0x80, and a negative value loses that bit.
                switch (column.getType()) {
                    case Types.INTEGER:
                    case Types.SMALLINT:
                    case Types.DATE:
                    case Types.TIME:
                    case Types.TIMESTAMP: {
                        // flip the sign bit
                        if (source[0] >= 0) {
                            source[0] |= 0x80;
                        } else {
                            source[0] &= 0x7F;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        int length = source.length;
        int size = column.getSize();

        // now copy and complete the field with zeros
        if (length >= size) {
            System.arraycopy(source, 0, buffer, offset += column.length, size);
        } else {
            System.arraycopy(source, 0, buffer, offset += column.length, length);
            for (int j = length; j < size; j++) {
                buffer[offset + j] = 0;
            }
        }
    }

    // --------------------------------------------------------------------------
    protected static void initHeader(DataStore dataTable,
            ParadoxHeader header) throws SQLException {
        // Resets the file to a single block in use with an empty free list and record count 0;
        // types one, four and seven also get root block 1 and one level.
        header.fileBlocks = 1;
        header.lastBlock = 1;
        header.numRecordsPerBlock = 1;
        header.recordLength2 = 1;
        header.firstBlock = 1;
        header.modifiedTime = 0;
        header.fieldNamesOffset = 0;
        header.numTableFields = 0;
        if (ParadoxHeader.isTypeOneFourSeven(header.fileType)) {
            header.keyFieldCount = 1;
            header.sortOrderId = 1; // index levels
        }
        // The counters are set before the header cache is loaded, and block 1 is then written
        // empty.
        header.loadHeaderCache(dataTable);
        header.writeBlock(1, Block.emptyBlock(header), dataTable);
    }

    // --------------------------------------------------------------------------
    protected boolean isNullLink(byte[] ref) {
        // Matches the ZERO_LINK constant by identity or any reference whose block number reads as
        // 0.
        return ref == ZERO_LINK || readLink(ref) == 0;
    }

    protected boolean isEndLink(byte[] ref) {
        // END_LINK is shorter than a full reference, so readLink reads its first two bytes, which
        // give 0xFFFF.
        return ref == END_LINK || readLink(ref) == 0xFFFF;
    } // end of link

    // --------------------------------------------------------------------------
    protected int getLinkSize() {
        // The key bytes plus two words, block number and record position.
        return header.keyRecordSize + 4;
    } // 4 for block number and record offset

    /**
     * A full-length reference keeps its block word after the key bytes; shorter ones such as
     * ZERO_LINK and END_LINK keep it at byte 0, and null or under two bytes reads as 0.
     */
    protected int readLink(byte[] ref) {
        if (ref == null || ref.length < 2) {
            return 0;
        }
        if (ref.length < header.keyRecordSize + 4) {
            return ByteCodec.readIntReversed(ref, 0, 2);
        } else {
            return ByteCodec.readIntReversed(ref, header.keyRecordSize, 2);
        }
    }

    protected int readOffset(byte[] ref) {
        // Only full-length references carry a position; anything shorter reads as position 0.
        if (ref == null || ref.length < header.keyRecordSize + 4) {
            return 0;
        }
        return ByteCodec.readIntReversed(ref, header.keyRecordSize + 2, 2);
    }

    protected byte[] makeLink(int block, int offset) {
        byte[] ref = new byte[header.keyRecordSize + 4];
        // Packs block and offset as (block << 16) + offset after the key bytes, which stay zero;
        // block 3, offset 5 gives 0x00030005.
        ByteCodec.writeIntReversed((block << 16) + offset, ref, header.keyRecordSize, 4);
        return ref;
    }

    protected static final byte[] buildBlockBytes(Block block,
            int pos, int comment) {
        // comment is the key size: those bytes are copied from record pos past the 6-byte block
        // header, and the link follows. With recordSize 20 and pos 2 the copy starts at byte 46.
        byte[] buffer = new byte[comment + 4];
        System.arraycopy(block.records, 6 + (pos * block.recordSize), buffer, 0, comment);
        ByteCodec.writeIntReversed((block.number << 16) + pos, buffer, comment, 4);
        return buffer;
    }

    private synchronized byte[] readBlockBytes(DataStore dataStore,
            Block block, int pos) throws SQLException {
        // Builds the reference from the cached block contents; dataStore is not used here.
        return buildBlockBytes(block, pos, header.keyRecordSize);
    }

    // --------------------------------------------------------------------------
    protected int recordIndexOf(byte[] ref) throws SQLException {
        // Returns a 1-based ordinal: 0 for the before-first link, record count + 1 for the
        // after-last link or an unknown block. Otherwise it walks forward from header.lastBlock
        // summing counts; blocks of 10 and 8 records with ref block 2, position 2 give 10 + 2 + 1
        // = 13.
        int link = readLink(ref);
        if (link <= 0) {
            return 0;
        }
        if (link >= 0xFFFF) {
            return header.modifiedTime + 1;
        }

        int count = readOffset(ref);
        for (int blk = header.lastBlock; blk > 0;) {
            Block block = getBlock(blk);
            if (blk == link) {
                return count + 1;
            }
            count += block.count;
            blk = block.nextBlock;
        }
        return header.modifiedTime + 1; // not found
    }

    /**
     * Moves offset records from ref; from the before-first link it counts forward from the head
     * block, and from the after-last link it counts back from the tail.
     */
    protected byte[] getRecordAt(byte[] ref, int offset) throws SQLException {
        int blockId = readLink(ref);
        if (blockId <= 0) {
            // start of index, so count from the first record
            return offset <= 0 ? ZERO_LINK : seekRecord(file, header.lastBlock, offset - 1);
        }
        if (blockId >= 0xFFFF) {
            // end of index, so count back from the last record
            return offset >= 0 ? END_LINK : seekRecordFrom(file, header.firstBlock, offset, true);
        }
        // The target position within the ref's block decides the direction: non-negative seeks
        // forward and may cross into later blocks, negative walks back.
        int currentPos = offset + readOffset(ref);
        return currentPos >= 0
                ? seekRecord(file, blockId, currentPos)
                : seekRecordFrom(file, blockId, currentPos, false);
    }

    /**
     * Starts from the given block and looks forward for the wanted record.
     *
     * @param blockId block number to start from
     * @param offset record number in an initial block. If parameter is greater the number of records
     * in initial block, search will continue in the subsequent blocks
     * @return found record, or <code>END_LINK</code> if not found
     */
    private byte[] seekRecord(DataStore dataStore, int blockId, int offset) throws SQLException {
        // Subtracts each block's count while offset lies past its end; e.g. counts 10 then 8 with
        // offset 13 end at record 3 of the second block. Running off the chain, or visiting more
        // blocks than fileBlocks, returns END_LINK.
        Block block = null;
        if (blockId > 0) {
            block = getBlock(blockId);
            int iterationCount = 0; // avoids infinite loop if some links are ill set
            while (offset >= block.count) {
                offset -= block.count;
                blockId = block.nextBlock;
                if (blockId == 0) {
                    block = null;
                    break;
                }
                block = getBlock(blockId);
                iterationCount++;
                if (iterationCount > header.fileBlocks) {
                    block = null;
                    break;
                }
            }
        }
        if (block == null) {
            return END_LINK;
        }

        return readBlockBytes(dataStore, block, offset);
    }

    /**
     * Finds the given block by walking back from the last block, then moves
     * backward from it to the wanted record.
     *
     * @param blockId block number to start from
     * @param offset record number in the initial block; negative values continue in the prior blocks
     * @param fromFirst whether the offset counts from the end of the initial block
     * @return found record, or <code>ZERO_LINK</code>, if not found
     */
    private byte[] seekRecordFrom(DataStore dataStore, int blockId, int offset, boolean fromFirst) throws SQLException {
        Block block = null;
        int iterationCount = 0; // avoids infinite loop if some links are ill set
        if (blockId > 0) {
            // The start block is first found by walking back from the tail via prevBlock, and the
            // same counter also bounds the step-back loop below.
            for (int blk = header.firstBlock; blk > 0 && iterationCount <= header.fileBlocks;) {
                block = getBlock(blk);
                iterationCount++;
                if (blk == blockId) {
                    break;
                }
                blk = block.prevBlock;
                block = null;
            }
        }
        if (block != null && block.number == blockId) {
            // With fromFirst the offset counts from the block's end, so -1 on a tail block of 6
            // records becomes 5.
            if (fromFirst) {
                offset += block.count;
            }
            // Each step back adds the earlier block's count until the offset is non-negative;
            // reaching the head without success returns ZERO_LINK.
            while (offset < 0) {
                blockId = block.prevBlock;
                if (blockId == 0) {
                    block = null;
                    break;
                }
                block = getBlock(blockId);
                iterationCount++;
                if (iterationCount > header.fileBlocks) {
                    block = null;
                    break;
                }
                offset += block.count;
            }
        }

        if (block == null) {
            return ZERO_LINK;
        }

        return readBlockBytes(dataStore, block, offset);
    }

    protected synchronized int readRecordsInto(byte[] ref, byte[][] list,
            int count, byte[][] buffer, int buffOffset) throws SQLException {
        // A before-first or after-last reference puts that sentinel in list[0] (when list is
        // given) and reads nothing.
        int blockId = readLink(ref);
        if (blockId <= 0) {
            if (list != null) {
                list[0] = ZERO_LINK;
            }
            return 0;
        }
        if (blockId >= 0xFFFF) {
            if (list != null) {
                list[0] = END_LINK;
            }
            return 0;
        }

        int offset = readOffset(ref);
        Block block = getBlock(blockId);

        // Skips whole blocks until offset falls inside one; ending past the chain counts as
        // after-last.
        while (offset >= block.count) {
            offset -= block.count;
            if ((blockId = block.nextBlock) == 0) {
                if (list != null) {
                    list[0] = END_LINK;
                }
                return 0;
            }
            block = getBlock(blockId);
        }
        int totalCount = 0;
        int iterationCount = 0;

        while (true) {
            // iterationCount is the running total and tells copyRecords where in buffer this
            // block's records go.
            int copied = block.copyRecords(offset, buffer, iterationCount, count);

            if (list != null) {
                for (int i = 0; i < copied; i++) {
                    list[totalCount + i] = buildBlockBytes(block, offset + i,
                            header.keyRecordSize);
                }
            }

            totalCount += copied;
            count -= copied;
            // Stops once count records were copied or the chain ends, and returns how many were
            // copied.
            if (count <= 0 || block.nextBlock == 0) {
                return totalCount;
            }

            int blk = block.nextBlock;
            offset = 0;
            block = getBlock(blk);
            iterationCount += copied;
        }
    }

    //------------------------------------------------------------------------------
    protected boolean fillRecords(MultiKeyFilter desc, String charset) throws SQLException {
        for (int i = 0; i < desc.columnIndexes.length; i++) {
            final int itemOp = desc.operators[i];
            // only a text column compares an = as a prefix of its keys
            final int type = header.fields[fieldToColumn[desc.columnIndexes[i]]].getType();
            final boolean text = type == Types.CHAR || type == Types.VARCHAR;
            // A text column keeps operator 34 during conversion, so the literal becomes raw bytes
            // for a prefix match; other columns convert it with operator 0.
            Object o = Literals.convert(itemOp == 34 && !text ? 0 : itemOp, desc.values[i], 1, charset);

            if (itemOp != 37 && itemOp != 36) {
                if (itemOp == 34 && text) {
                    byte[] bytes = (byte[]) o;
                    desc.keys[i] = new byte[][]{
                        encodeField(desc.columnIndexes[i], bytes, charset)
                    };
                    // The encoded key is zero-padded to the field size, so it is cut back to the
                    // literal's length; with field size 10 and "AB", the key keeps 2 bytes. A
                    // literal longer than the field returns false.
                    if (bytes.length != desc.keys[i][0].length) {
                        if (bytes.length >= desc.keys[i][0].length) {
                            return false;
                        }
                        desc.keys[i][0] = ByteUtil.subArray(desc.keys[i][0], 0, bytes.length);
                    }
                } else if (itemOp != 84 && itemOp != 92) {
                    desc.keys[i] = new byte[][]{
                        encodeField(desc.columnIndexes[i], o, charset)
                    };
                } else {
                    // just a flag denoting the operation
                    desc.keys[i] = new byte[0][];
                }
            } else {
                Object[] r = (Object[]) o;
                // Operator 37 takes two bounds and returns false unless evaluating operator 31 on
                // them yields true; operator 36 returns false for an empty list.
                if (itemOp == 37) {
                    Object bounds = Operators.evaluate(31, r[0], r[1], 0, charset);
                    if (!(bounds instanceof Boolean) || !((Boolean) bounds).booleanValue()) {
                        return false;
                    }
                } else if (r.length == 0) {
                    return false;
                }
                desc.keys[i] = new byte[r.length][];
                for (int j = 0; j < r.length; j++) {
                    desc.keys[i][j] = encodeField(desc.columnIndexes[i], r[j], charset);
                }
                // Several keys for operator 36 are sorted by their bytes.
                if (itemOp == 36 && desc.keys[i].length > 1) {
                    ByteUtil.sort(desc.keys[i]);
                }
            }
        }
        return true;
    }

    private byte[] encodeField(int selColumn, Object value, String charset)
            throws SQLException {
        ParadoxColumn column = header.fields[fieldToColumn[selColumn]];
        byte[] buffer = new byte[column.getSize()];
        // Passing -column.length cancels the offset writeField adds, so the value lands at byte 0
        // of a field-sized buffer.
        writeField(buffer, -column.length, column, value, charset);
        return buffer;
    }

    protected synchronized byte[] getRecord(byte[] ref) throws SQLException {
        byte[] r;
        if (secondary == null) {
            // A table with no index hands the reference to getValue, which removes the record
            // through Block.remove.
            r = (byte[]) getValue(readLink(ref), ref, false);
        } else {
            r = getRecordFromIndex(ref);
        }
        return r;
    }

    protected synchronized byte[] getRecordFromIndex(byte[] ref) throws SQLException {
        // The linked index looks the key up from its root.
        return secondary.readKeyFields(ref);
    }

    /**
     * Removes the referenced record from blockId; a table without an index keeps trying later
     * blocks with offset -1. A hit frees the block if it emptied, lowers the record count and
     * saves the header.
     */
    protected Object getValue(int blockId, byte[] link, boolean withIndex) throws SQLException {
        Block block = getBlock(blockId);
        Object r = block.remove(this, readOffset(link), link,
                header.keyRecordSize, withIndex);

        if (secondary == null) {
            // search through all the block chain
            while (r == null && block.nextBlock != 0) {
                block = getBlock(block.nextBlock);
                r = block.remove(this, -1, link, header.keyRecordSize, withIndex);
            }
        }

        if (r != null) {
            releaseBlock(block);
            header.modifiedTime--;
            endAccess();
        }
        return r;
    }

    protected Object[] getValues(int blockId, byte[] link) throws SQLException {
        Block block = getBlock(blockId);
        // Removes a key entry; on success the block is released and the counts saved as in
        // getValue.
        Object[] r = block.removeKey(this, link, header.keyRecordSize);

        if (r != null) {
            releaseBlock(block);
            header.modifiedTime--;
            endAccess();
        }
        return r;
    }

    protected void releaseBlock(Block newBlk) throws SQLException {
        // An empty block goes to the free list unless it is block 1 of a zero/two file or the root
        // (keyFieldCount) of a one/four/seven file; any other block is just written back.
        if (newBlk.count <= 0
                && (ParadoxHeader.isTypeOneFourSeven(header.fileType) || newBlk.number != 1)
                && (!ParadoxHeader.isTypeOneFourSeven(header.fileType) || newBlk.number != header.keyFieldCount)) {

            // unlink the empty block and put it into the free list
            removeBlock(newBlk.number);
            if (newBlk.prevBlock != 0) {
                // update the next link of the previous block
                header.writeToBlock(newBlk.prevBlock, 0, ByteCodec.toWordBytes(newBlk.nextBlock), 0, 2, file);
                removeBlock(newBlk.prevBlock);
            }

            if (newBlk.nextBlock != 0) {
                // update the previous link of the next block
                header.writeToBlock(newBlk.nextBlock, 2, ByteCodec.toWordBytes(newBlk.prevBlock), 0, 2, file);
                removeBlock(newBlk.nextBlock);
            }

            // If the removed block was the tail, its predecessor becomes the tail.
            if (header.firstBlock == newBlk.number) {
                header.firstBlock = newBlk.prevBlock;
            }

            // Pushes the block onto the free list: its next link is the old head, and the old
            // head's previous link is set to this block.
            newBlk.nextBlock = header.fieldNamesOffset;
            newBlk.prevBlock = 0;

            if (header.fieldNamesOffset != 0) {
                header.writeToBlock(newBlk.nextBlock, 2, ByteCodec.toWordBytes(newBlk.number),
                        0, 2, file);
            }

            newBlk.write(file, header);

            // block is free now
            header.fieldNamesOffset = newBlk.number;
            // The block becomes the free-list head and the in-use block count drops by one.
            header.numRecordsPerBlock--;
        } else {
            newBlk.write(file, header);
        }
    }

    private synchronized byte[] readKeyFields(byte[] ref) throws SQLException {
        // Searches from the root through sortOrderId levels and returns the first element found,
        // or null; the header is saved only on a hit.
        Object[] recLocaters = getBlock(header.keyFieldCount).findKey(this,
                header.sortOrderId, ref, header.keyRecordSize);
        if (recLocaters == null) {
            return null;
        }

        endAccess();
        return (byte[]) recLocaters[0];
    }

    protected synchronized byte[] updateByKey(byte[] ref, byte[] buffer) throws SQLException {
        if (secondary == null) {
            // A table without an index updates in place; with one, the linked index updates by
            // key.
            return updateAt(readLink(ref), ref, buffer);
        } else {
            return secondary.findRecord(ref, buffer);
        }
    }

    protected byte[] updateAt(int blockId, byte[] ref, byte[] buffer) throws SQLException {
        // Same search as getValue, calling Block.update; only a changed block is written back.
        Block block = getBlock(blockId);
        byte[] r = block.update(this, readOffset(ref), ref, header.keyRecordSize, buffer);
        if (secondary == null) {

            // if the index do not know which block the record is in,
            // search through all the block chain
            while (r == null && block.nextBlock != 0) {
                block = getBlock(block.nextBlock);
                r = block.update(this, -1, ref, header.keyRecordSize, buffer);
            }
        }

        if (r != null) {
            block.write(file, header);
        }
        return r;
    }

    protected synchronized byte[] findExact(byte[] targetKey) throws SQLException {
        // Passes the key as both the search key and the new contents to the linked index.
        return secondary.findRecord(targetKey, targetKey);
    }

    protected byte[] readBlock(int blkNo, byte[] key) throws SQLException {
        Block block = getBlock(blkNo);

        // The block is written back only when Block.locate returns a result.
        byte[] r = Block.locate(block, key, header.keyRecordSize);
        if (r != null) {
            block.write(file, header);
        }
        return r;
    }

    private synchronized byte[] findRecord(byte[] targetKey, byte[] buffer) throws SQLException {
        // Updates from the root block down through sortOrderId levels.
        return getBlock(header.keyFieldCount).updateKey(this,
                header.sortOrderId, targetKey, header.keyRecordSize, buffer);
    }

    /**
     * <p>
     * Rebuilds the given index from the records of this file.</p>
     *
     * @param source the index to rebuild
     * @param arg options to open a paradox file
     * @throws SQLException
     */
    protected void rebuildFrom(ParadoxIndex source, OpenOptions arg) throws SQLException {
        // Called on the table file to rebuild source from the table's blocks. Each sort record is
        // source's key prefix followed by the record, recordSize + keyRecordSize bytes.
        int[] indexedFields = SortSettings.DEFAULT_ORDER;

        // source_record holds one index record; record holds the key prefix followed by that
        // record, the unit the sorter handles.
        byte[] source_record = new byte[source.header.recordSize];
        byte[] record = new byte[source.header.recordSize + source.header.keyRecordSize];
        RecordSorter packer = new RecordSorter(source.keyType == 1 ? 84 : 92,
                record.length,
                source.header.keyRecordSize,
                source.header.recordSize,
                indexedFields, null, arg);

        // fetch all records from all blocks
        int blk = header.lastBlock;
        int blockCount = 0;
        while (blk != 0) {
            Block block = getBlock(blk);
            int offset = 6;
            // Type three, five, six or eight sources get one sort entry per table record, tagged
            // with the current block number.
            if (ParadoxHeader.isTypeThreeFiveSixEight(source.header.fileType)) {
                for (int i = 0; i < block.count; i++) {
                    source.copyFields(source_record, blk, block.records, offset);
                    source.copyRecord(record, source_record);
                    packer.add(record, 1, arg.charset);
                    offset += block.recordSize;
                }
            } else {
                // Other index types get one entry per block: the first record's key, the block
                // number and its record count.
                writeBlockHeader(source_record, blk, block.count, block.records, offset,
                        source.header.keyRecordSize);

                source.copyRecord(record, source_record);

                packer.add(record, 1, arg.charset);
            }
            blk = block.nextBlock;

            blockCount++;
            // Visiting more blocks than the in-use count means the links loop, so the rebuild
            // stops with an error.
            if (blockCount > header.numRecordsPerBlock) {
                throw SQLState.SQLException(" Found some recursive block information in "
                        + table, 143360);
            }
        }

        // With no records nothing is written to source.
        if (packer.size() == 0) {
            packer.release();
            return;
        }

        // rebuild index
        packer.sort(1, arg.charset);
        // Type three, five, six or eight indexes become a plain chain; other types get leaf blocks
        // plus upper levels.
        if (ParadoxHeader.isTypeThreeFiveSixEight(source.header.fileType)) {
            source.rebuildBlocks(packer, record);
        } else {
            source.packBlocks(packer, record);
        }
        source.endAccess();
        packer.release();
        packer = null;
        // rebuild secondary index if exists
        if (ParadoxHeader.isTypeThreeFiveSixEight(source.header.fileType) && source.secondary != null) {
            source.rebuildFrom(source.secondary, arg);
        }
    }

    /**
     * header is the destination and link is the source. The source's leading keyRecordSize bytes
     * are copied as the sort prefix, then the whole source after it. Character fields are
     * encrypted with primary's key at their offsets in the destination.
     */
    private void copyRecord(byte[] header, byte[] link) throws SQLException {
        ByteUtil.copy(link, 0, header, 0, this.header.keyRecordSize);
        ByteUtil.copy(link, 0, header, this.header.keyRecordSize, link.length);
        // The last field holds the block number and is skipped.
        for (int i = 0; i < (this.header.fields.length - 1); i++) {
            ParadoxColumn column = this.header.fields[i];
            switch (column.getType()) {
                case Types.CHAR:
                case Types.VARCHAR: {
                    Scrambler.encrypt(primary.header.activeCryptKey, header, column.length, column.getSize());
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * <p>
     * Writes the sorted records into a plain chain of blocks.</p>
     *
     * @param packer
     * @param record
     * @throws SQLException
     */
    private void rebuildBlocks(RecordSorter packer, byte[] record) throws SQLException {
        // The record count becomes the sorted count, and the chain starts at header.lastBlock.
        header.modifiedTime = packer.size();
        // create the first block
        Block block = new Block(header.blockSize, header.recordSize);
        block.prevBlock = 0;
        block.number = header.lastBlock;
        block.count = 0;

        for (int i = 0; i < packer.size(); i++) {
            // With hasFlag10 the sorted records are taken in reverse order.
            if (header.hasFlag10) {
                packer.get(packer.size() - 1 - i, record);
            } else {
                packer.get(i, record);
            }
            block.append(record);

            if (block.count == header.maxRecordCount || i == (packer.size() - 1)) {
                // A next block is allocated only when records remain; e.g. 25 records and a
                // maximum of 10 give blocks of 10, 10 and 5 with the last one unlinked.
                if (i < packer.size() - 1) {
                    block.nextBlock = allocateBlock();
                } else {
                    block.nextBlock = 0;
                }
                block.write(file, header);

                // The same object is reused for the next block, cleared past its 6-byte header.
                if (block.nextBlock > 0) {
                    block.prevBlock = block.number;
                    block.number = block.nextBlock;
                    block.count = 0;
                    ByteUtil.clear(block.records, 6, header.blockSize - 6);
                }
            }
        }
        // The last block written becomes the tail.
        header.firstBlock = block.number;
    }

    /**
     * <p>
     * Writes the sorted records into leaf blocks and builds the upper index levels.</p>
     *
     * @param packer
     * @param record
     * @throws SQLException
     */
    private void packBlocks(RecordSorter packer, byte[] record) throws SQLException {
        // vblks collects one entry per written block for the level above
        header.modifiedTime = packer.size();
        PageBuffer vblks = new PageBuffer(record.length, packer.bufferSize(), 500);

        // create the first block
        Block block = new Block(header.blockSize, header.recordSize);
        // If all records fit in one block, it is written at header.lastBlock; otherwise leaves
        // start in a new block and that number is kept for the root.
        if (packer.size() <= header.maxRecordCount) {
            block.prevBlock = 0;
            block.number = header.lastBlock;
        } else {
            block.prevBlock = header.lastBlock;
            block.number = allocateBlock();
        }
        block.count = 0;

        for (int i = 0; i < packer.size(); i++) {
            if (header.hasFlag10) {
                packer.get(packer.size() - 1 - i, record);
            } else {
                packer.get(i, record);
            }
            block.append(record);

            if (block.count == header.maxRecordCount || i == (packer.size() - 1)) {
                // The chain ends after the final record only while fewer entries than a block
                // holds have been collected; otherwise another block is allocated.
                if (i >= packer.size() - 1 && vblks.getBlockCount() < header.maxRecordCount) {
                    block.nextBlock = 0;
                } else {
                    block.nextBlock = allocateBlock();
                }
                block.write(file, header);

                // create the virtual block here because the contents will be destroyed later
                writeBlockHeader(record, block.number, Block.recordCount(block),
                        block.records, 6,
                        header.keyRecordSize);
                vblks.addBlock(record);

                if (block.nextBlock > 0) {
                    block.prevBlock = block.number;
                    block.number = block.nextBlock;
                    block.nextBlock = 0;
                    block.count = 0;
                    ByteUtil.clear(block.records, 6, header.blockSize - 6);
                }
            }
        }

        // More than one leaf needs upper levels, and the returned level number becomes
        // sortOrderId; with one leaf the head is also the tail.
        if (vblks.getBlockCount() > 1) {
            // build index levels
            header.sortOrderId = packLevel(vblks, record, (short) 2, block);
        } else {
            header.firstBlock = block.number;
        }
        vblks.release();
    }

    private short packLevel(PageBuffer vblks, byte[] record,
            short index, Block block) throws SQLException {
        // Writes this level's entries into blocks and collects one entry per written block for the
        // next level up.
        PageBuffer nvblks = new PageBuffer(vblks);

        // When every entry fits in one block, the current block number becomes the tail and the
        // remaining entries go into the root at header.lastBlock.
        if (vblks.getBlockCount() <= header.maxRecordCount) {
            // this level fits into the root block
            header.firstBlock = block.number;
            block.prevBlock = 0;
            block.number = header.lastBlock;
            block.nextBlock = header.lastBlock + 1;
            block.count = 0;
        }

        for (int i = 0; i < vblks.getBlockCount(); i++) {
            vblks.read(i, record);
            block.append(record);

            if (block.count == header.maxRecordCount || i == (vblks.getBlockCount() - 1)) {
                // The next block is allocated unless this is the final entry and nvblks holds no
                // entries.
                if (!(i >= vblks.getBlockCount() - 1 && nvblks.getBlockCount() <= 0)) {
                    block.nextBlock = allocateBlock();
                }
                block.write(file, header);
                // The record count also grows by the entries written at each level.
                header.modifiedTime += block.count;

                // create the virtual block here because the contents will be destroyed later
                writeBlockHeader(record, block.number, Block.recordCount(block), block.records, 6, header.keyRecordSize);
                nvblks.addBlock(record);

                if (block.nextBlock > 0) {
                    block.prevBlock = block.number;
                    block.number = block.nextBlock;
                    block.nextBlock = 0;
                    block.count = 0;
                }
            }
        }

        // Each recursion adds one to index, so the value returned is the number of the topmost
        // level built.
        if (nvblks.getBlockCount() > 1) {
            index = header.sortOrderId = packLevel(nvblks, record, (short) (index + 1), block);
        }

        vblks.release();

        return index;
    }
}
