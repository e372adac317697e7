package com.valsalia.sql.access;

import com.valsalia.global.ByteCodec;
import com.valsalia.global.DataBuffer;
import com.valsalia.global.NameMap;
import com.valsalia.global.StringCodec;
import com.valsalia.sql.IndexDefinition;
import com.valsalia.sql.MultiKeyFilter;
import com.valsalia.sql.SingleKeyFilter;

/**
 * One index of a table: its columns and sort orders, its root page and the encoding of its leaf
 * entries.
 */
class RowEncoder extends IndexDefinition {
    /** Offset of the index record in the table definition. */
    int columnCount;
    int rowCount;
    int maxRows;
    /** Table column of each index column. */
    int[] columnIndexes;
    /** Sort order of each index column: 80 ascending, 81 descending. */
    int[] columnOffsets;
    int keyLength;
    /** Number of index columns. */
    int count;
    /** Row and page of the index's usage map record, and the record's bytes. */
    int size;
    int position;
    byte[] buffer;
    /** Root index page. */
    int state;
    byte flags;
    /** Index name. */
    String queryKey;
    /** Name as a String or as encoded bytes. */
    private Object key;
    TableDefinition2 table;

    RowEncoder(TableDefinition2 table) {
        this.table = table;
    }

    void setKeyBytes(Object key) {
        this.key = key instanceof char[] ? new String((char[]) key) : key;
        queryKey = getName(null);
    }

    public String getName(String encoding) {
        return key instanceof String ? (String) key : StringCodec.decode((byte[]) key, encoding);
    }

    /**
     * Registers the index under its name (queryKey, the name the optimizer's filter gives it) at
     * its position i in the table's index list (AccessTable2.buildIndexes). The optimizer takes a
     * registered name that is a column's for that column's index, so a name of another column
     * than the index's one column is left out.
     */
    void collectNames(String tableName, NameMap names, int i) {
        for (int c = 0; c < table.columns.length; c++) {
            if (table.columns[c].getDisplayName().equalsIgnoreCase(queryKey) && (columnIndexes.length > 1 || columnIndexes[0] != c)) {
                return;
            }
        }
        names.put(queryKey, i);
    }

    /** The position of the named column in the index key, ignoring case; -1 when absent. */
    int lookupColumn(String name) {
        for (int i = 0; i < columnIndexes.length; i++) {
            if (table.columns[columnIndexes[i]].getDisplayName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a leaf entry: per column a flag byte (0x7F, or 0x00 for no value; complemented for
     * descending columns) and the key, then the row's 3-byte page and 1-byte row.
     */
    byte[] encodeBatch(MultiKeyFilter filter, byte[] rowRef) {
        DataBuffer entry = new DataBuffer(keyLength + count + 4);
        for (int i = 0; i < filter.keys.length; i++) {
            byte[] key = filter.keys[i][0];
            int flag = key == null ? 0x00 : 0x7F;
            entry.writeByte(columnOffsets[i] == 81 ? flag ^ 0xFF : flag);
            if (key != null) {
                entry.write(key);
            }
        }
        return appendRef(entry, rowRef);
    }

    /** Builds a leaf entry from the flagged key of the filter and the row reference. */
    byte[] encodeSingle(SingleKeyFilter filter, byte[] rowRef) {
        DataBuffer entry = new DataBuffer(filter.keys[0].length + 4);
        entry.write(filter.keys[0]);
        return appendRef(entry, rowRef);
    }

    private static byte[] appendRef(DataBuffer entry, byte[] rowRef) {
        byte[] ref = new byte[4];
        ByteCodec.writeIntReversed(TableDefinition2.readPageRef(rowRef), ref, 0, 3);
        ref[3] = (byte) TableDefinition2.readPageOffset(rowRef);
        entry.write(ref);
        return entry.toByteArray();
    }
}
