package com.valsalia.sql.access;

import com.valsalia.global.ByteCodec;
import com.valsalia.global.ValueConverter;
import com.valsalia.storage.DataStore;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

/**
 * The index set of a table: each index with its root page, the index key encoding and the upkeep
 * of the index entries when rows are written, changed and deleted.
 */
class ConditionEval {
    RowEncoder[] encoders;
    /** Root page of each index. */
    IndexPage[] indexPages;

    ConditionEval(RowEncoder[] encoders, TableDefinition2 table, DataStore cursor, String tableName)
            throws SQLException {
        this.encoders = encoders;
        indexPages = new IndexPage[encoders.length];
        for (int i = 0; i < encoders.length; i++) {
            encoders[i].count = encoders[i].columnIndexes.length;
            indexPages[i] = IndexPageLoader.getPage(encoders[i].state, table, table, cursor, tableName);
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
     * sort as the numbers do; negative floating point numbers have all bits flipped. Text is
     * upper case, one byte a char, ended by a zero byte.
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
                String text = ValueConverter.toText(value, tableName).toUpperCase();
                byte[] key = new byte[text.length() + 1];
                for (int i = 0; i < text.length(); i++) {
                    key[i] = (byte) text.charAt(i);
                }
                return key;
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
