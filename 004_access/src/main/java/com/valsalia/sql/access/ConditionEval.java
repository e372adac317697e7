package com.valsalia.sql.access;

import com.valsalia.global.ByteCodec;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.DataBuffer;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectVector;
import com.valsalia.global.SQLState;
import com.valsalia.global.ValueConverter;
import com.valsalia.sql.Filter;
import com.valsalia.sql.Statement2;
import com.valsalia.sql.TransRecord;
import com.valsalia.storage.DataStore;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;

/**
 * The index set of a table: each index with its root page, the index key encoding and the upkeep
 * of the index entries when rows are written, changed and deleted.
 */
class ConditionEval {
    /**
     * Sort codes of the printable ASCII characters in text index keys, from the space on: letters
     * of either case share a code, a code above 0xFF takes two bytes. The apostrophe and the
     * hyphen (0) are left out of the primary codes by the file format and are not encoded here.
     */
    private static final int[] TEXT_KEY_CODES = {0x07, 0x09, 0x0A, 0x0C, 0x0E, 0x10, 0x12, 0, 0x14, 0x16, 0x18,
            0x2C, 0x1A, 0, 0x1C, 0x1E, 0x36, 0x38, 0x3A, 0x3C, 0x3E, 0x40, 0x42, 0x44, 0x46, 0x48, 0x20, 0x22, 0x2E,
            0x30, 0x32, 0x24, 0x26, 0x4A, 0x4C, 0x4D, 0x4F, 0x51, 0x53, 0x55, 0x57, 0x59, 0x5B, 0x5C, 0x5E, 0x60,
            0x62, 0x64, 0x66, 0x68, 0x69, 0x6B, 0x6D, 0x6F, 0x71, 0x73, 0x75, 0x76, 0x78, 0x27, 0x29, 0x2A, 0x2B02,
            0x2B03, 0x2B07, 0x4A, 0x4C, 0x4D, 0x4F, 0x51, 0x53, 0x55, 0x57, 0x59, 0x5B, 0x5C, 0x5E, 0x60, 0x62, 0x64,
            0x66, 0x68, 0x69, 0x6B, 0x6D, 0x6F, 0x71, 0x73, 0x75, 0x76, 0x78, 0x2B09, 0x2B0B, 0x2B0D, 0x2B0F};
    RowEncoder[] encoders;
    /** Root page of each index. */
    IndexPage[] indexPages;
    /** The table's logical indexes that take part in a relationship; null when it has none. */
    IntList relations;

    ConditionEval(RowEncoder[] encoders, TableDefinition2 table, DataStore cursor, String tableName)
            throws SQLException {
        this.encoders = encoders;
        indexPages = new IndexPage[encoders.length];
        for (int i = 0; i < encoders.length; i++) {
            encoders[i].count = encoders[i].columnIndexes.length;
            indexPages[i] = IndexPageLoader.getPage(encoders[i].state, table, table, cursor, tableName);
        }
    }

    /** Takes the index names in the table's charset (AccessTable2.syncVersion). */
    void setVersion(AccessTable2 table, String version) {
        for (int i = 0; i < encoders.length; i++) {
            encoders[i].queryKey = encoders[i].getName(version);
        }
    }

    /**
     * Encodes the filter as keys of the index (IndexPage.buildFilter) when the index can answer
     * it: not when it tests a text column, whose keys only approximate the file's order, nor a
     * descending one; then the rows are scanned.
     */
    static boolean evaluate(Filter filter, TableDefinition2 table, RowEncoder re, String tableName) throws SQLException {
        for (int i = 0; i < filter.columnIndexes.length; i++) {
            int type = table.columns[re.columnIndexes[filter.columnIndexes[i]]].getType();
            if (type == Types.VARCHAR || type == Types.LONGVARCHAR || re.columnOffsets[filter.columnIndexes[i]] == 81) {
                return false;
            }
        }
        IndexPage.buildFilter(filter, re, null, tableName);
        return true;
    }

    /**
     * Rows of DatabaseMetaData.getIndexInfo (kind 3: every index, only unique ones when unique is
     * set) or getPrimaryKeys (kind 4), one a key column; the caller fills the table columns 0-2.
     */
    ObjectVector getIndices(Statement2 statement, TableDefinition2 table, boolean unique, int kind, String charset) {
        ObjectVector rows = new ObjectVector();
        for (int i = 0; i < encoders.length; i++) {
            RowEncoder re = encoders[i];
            if (kind == 4 ? re.keyType != 3 : unique && re.keyType < 2) {
                continue;
            }
            for (int j = 0; j < re.columnIndexes.length; j++) {
                String column = table.columns[re.columnIndexes[j]].getName(charset);
                if (kind == 4) {
                    rows.add(new Object[]{null, null, null, column, (short) (j + 1), re.getName(charset)});
                } else {
                    rows.add(new Object[]{null, null, null, re.keyType < 2, null, re.getName(charset),
                            (short) DatabaseMetaData.tableIndexOther, (short) (j + 1), column,
                            re.columnOffsets[j] == 81 ? "D" : "A", null, null, null});
                }
            }
        }
        return rows;
    }

    /** Whether an index of the table has the name, ignoring case. */
    boolean containsIndex(String name, String encoding) {
        for (int i = 0; i < encoders.length; i++) {
            if (name.equalsIgnoreCase(encoders[i].getName(encoding))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the table has a primary key index. */
    boolean hasPrimaryKey() {
        for (int i = 0; i < encoders.length; i++) {
            if (encoders[i].keyType == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refuses a row whose key in a unique index or the primary key already belongs to another
     * row. The entries themselves change when the row is written (onRecordWritten,
     * onRecordUpdated, evaluateRecord); rowRef is null for a row not written yet.
     */
    void updateIndexes(TransRecord statement, byte[] rowRef, byte[] oldRow, byte[] newRow, AccessTable2 table,
                       String tableName) throws SQLException {
        if (newRow == null) {
            return;
        }
        for (int i = 0; i < encoders.length; i++) {
            RowEncoder re = encoders[i];
            if (re.keyType < 2) {
                continue;
            }
            ObjectVector found = new ObjectVector(2);
            indexPages[i].searchIndex(found, IndexPage.buildKeysForType(25, re, newRow, table.tableData,
                    table.getCursor(), tableName), new PageBuffer(re.count), re, table.tableData, table.getCursor(),
                    tableName);
            for (int j = 0; j < found.size(); j++) {
                if (rowRef == null || !Arrays.equals((byte[]) found.get(j), rowRef)) {
                    throw SQLState.SQLException("Failed to insert a duplicate key for conflict with record "
                            + ByteUtil.toHex((byte[]) found.get(j)), 143360);
                }
            }
        }
    }

    /** Adds the entries of a new row to every index. */
    void onRecordWritten(byte[] rowRef, byte[] row, TableDefinition2 table, DataStore cursor, String tableName)
            throws SQLException {
        for (int i = 0; i < encoders.length; i++) {
            RowEncoder re = encoders[i];
            indexPages[i].insertIntoIndex(IndexPage.buildSearchKeys(re, row, table, cursor, tableName), rowRef,
                    new PageBuffer(re.count), re, table, cursor, tableName);
        }
    }

    /**
     * Removes the entries of a deleted row from every index. The keys are searched with operator
     * 29 (greater or equal), so that equal keys match in every kind of index.
     */
    void evaluateRecord(byte[] rowRef, byte[] row, TableDefinition2 table, DataStore cursor, String tableName)
            throws SQLException {
        for (int i = 0; i < encoders.length; i++) {
            RowEncoder re = encoders[i];
            indexPages[i].updateEntry(IndexPage.buildKeysForType(29, re, row, table, cursor, tableName), rowRef,
                    new PageBuffer(re.count), re, table, cursor, tableName);
        }
    }

    /** Enters every row of the table into index i, whose root page has been written empty. */
    void rebuildIndex(int i, TableDefinition2 table, DataStore cursor, String tableName) throws SQLException {
        RowEncoder re = encoders[i];
        byte[] rowRef = TableDefinition2.emptyRef;
        while (TableDefinition2.readPageRef(rowRef = table.seekRecord(rowRef, 1, cursor, tableName))
                < TableDefinition2.invalidPage) {
            byte[] row = AccessDataPage.loadRecordBytes(TableDefinition2.readPageRef(rowRef),
                    TableDefinition2.readPageOffset(rowRef), table, cursor, tableName);
            indexPages[i].insertIntoIndex(IndexPage.buildSearchKeys(re, row, table, cursor, tableName), rowRef,
                    new PageBuffer(re.count), re, table, cursor, tableName);
        }
    }

    /** Moves the entries of a changed row. */
    void onRecordUpdated(byte[] rowRef, byte[] oldRow, byte[] newRow, TableDefinition2 table, DataStore cursor,
                         String tableName) throws SQLException {
        evaluateRecord(rowRef, oldRow, table, cursor, tableName);
        onRecordWritten(rowRef, newRow, table, cursor, tableName);
    }

    /** Takes a free page for a new index page. */
    static int allocatePage(RowEncoder re, TableDefinition2 table, DataStore cursor, String tableName)
            throws SQLException {
        return table.readPageCount(cursor, tableName);
    }

    /** Frees an index page that lost its last entry and was unlinked from its parent. */
    static void mergeChildPage(IndexPage page, RowEncoder re, TableDefinition2 table, DataStore cursor,
                               String tableName) throws SQLException {
        table.loadTableDefinition(page, cursor, tableName);
    }

    /**
     * The key of a value in column col of the index, without its flag byte; null for no value.
     * Numbers are stored most significant byte first with the sign bit flipped, so that the bytes
     * sort as the numbers do; negative floating point numbers have all bits flipped. Text without
     * its trailing spaces is a sort code a char (TEXT_KEY_CODES; other chars by their upper-case
     * low byte, which only approximates the file's order), ended by 0x01 0x00.
     */
    static byte[] encodeKey(int op, RowEncoder re, int col, Object value, String tableName) throws SQLException {
        if (value == null) {
            return null;
        }
        switch (re.table.columns[re.columnIndexes[col]].getType()) {
            case Types.BIT:
            case Types.BOOLEAN:
                return new byte[]{(byte) (ValueConverter.toBoolean(value) ? 0x00 : 0xFF)};
            case Types.TINYINT:
                return new byte[]{(byte) ValueConverter.toShort(value, tableName)};
            case Types.SMALLINT:
                return signFlipped(ValueConverter.toShort(value, tableName), 2);
            case Types.INTEGER:
                return signFlipped(ValueConverter.toInt(value, tableName), 4);
            case 1112:
                return signFlipped(ValueConverter.toBigDecimal(value, tableName).movePointRight(4).longValue(), 8);
            case Types.REAL:
                return floatFlipped(Float.floatToIntBits(ValueConverter.toFloat(value, tableName)), 4);
            case Types.DOUBLE:
                return floatFlipped(Double.doubleToLongBits(ValueConverter.toDouble(value, tableName)), 8);
            case Types.TIMESTAMP:
                Date date = ValueConverter.toTimestamp(value, tableName);
                return floatFlipped(Double.doubleToLongBits((date.getTime() + 2209161600000L) / 8.64E07), 8);
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                String text = ValueConverter.toText(value, tableName);
                int end = text.length();
                while (end > 0 && text.charAt(end - 1) == ' ') {
                    end--;
                }
                DataBuffer key = new DataBuffer(end + 2);
                for (int i = 0; i < end; i++) {
                    char c = text.charAt(i);
                    int code = c >= 0x20 && c < 0x7F ? TEXT_KEY_CODES[c - 0x20] : 0;
                    if (code == 0) {
                        code = Character.toUpperCase(c) & 0xFF;
                    }
                    if (code > 0xFF) {
                        key.writeByte(code >> 8);
                    }
                    key.writeByte(code);
                }
                key.writeByte(0x01);
                key.writeByte(0x00);
                return key.toByteArray();
            default:
                return ValueConverter.toBytes(value, tableName);
        }
    }

    private static byte[] signFlipped(long value, int length) {
        byte[] key = new byte[length];
        ByteCodec.writeIntReversed((int) (value >>> 32), key, 0, length > 4 ? length - 4 : 0);
        ByteCodec.writeIntReversed((int) value, key, length > 4 ? length - 4 : 0, Math.min(length, 4));
        key[0] ^= 0x80;
        return key;
    }

    private static byte[] floatFlipped(long bits, int length) {
        byte[] key = signFlipped(bits, length);
        if (bits < 0) {
            for (int i = 0; i < length; i++) {
                key[i] ^= 0xFF;
            }
            key[0] ^= 0x80;
        }
        return key;
    }
}
