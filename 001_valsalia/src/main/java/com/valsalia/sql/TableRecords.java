package com.valsalia.sql;

import com.valsalia.data.ValueHolder;
import com.valsalia.global.ValueConverter;
import com.valsalia.sql.common.Column;
import com.valsalia.storage.OpenOptions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The rows of a file table read in order, as the source of its temporary indexes (RowHandle): a
 * SELECT whose WHERE compares a column with a value, on a table with no index of its own for it,
 * takes the records from such an index. Rows are numbered from 1 in the order they are read. Where
 * rows keep their numbers (a sheet's, whose deleted rows stay blank), the indexes take each
 * committed change (RowHandle.onUpdate, onChange, onDelete); elsewhere a change of the table drops
 * them, and the next lookup builds them again.
 */
final class TableRecords extends TableObject {
    static final Map<BaseTable, TableRecords> sources = Collections.synchronizedMap(new WeakHashMap<BaseTable, TableRecords>());
    private final BaseTable table;
    private AbstractTable opened;
    private byte[] rowId;
    private final FieldBuffer buffer;
    private final int columns;
    /**
     * Whether the rows keep their numbers (the table has the pseudo column RECNO(), a row's number
     * from its id), so that a change can be followed row by row.
     */
    private final boolean numbered;

    private TableRecords(AbstractTable opened) throws SQLException {
        this.opened = opened;
        this.table = opened.getTable();
        this.columns = table.getColumnCount();
        this.buffer = new FieldBuffer(1, columns, 0);
        this.numbered = table.checkRecnoColumn(0, "RECNO()", null) == 2;
    }

    /**
     * The records whose column equals value, from the table's temporary index of the column;
     * null when the column's type or length takes none.
     */
    static List<Object> find(AbstractTable opened, int column, Object value, String charset) throws SQLException {
        BaseTable table = opened.getTable();
        TableRecords source;
        synchronized (sources) {
            source = sources.get(table);
            if (source == null) sources.put(table, source = new TableRecords(opened));
        }
        synchronized (source) {
            source.opened = opened;
            Column definition = table.getColumn(column);
            // a date written as text is looked up as a date, as the WHERE compares it (Operators)
            if (value instanceof String && definition.getType() >= Types.DATE && definition.getType() <= Types.TIMESTAMP) value = ValueConverter.convert(definition.getType(), value, 0, charset);
            OpenOptions options = new OpenOptions();
            options.encoding = charset;
            RowHandle.ensureIndex(source, definition.getName(), new Object[] {new ValueHolder(definition), options});
            int slot = source.indexes.find(definition.getName());
            if (slot < 0) return null;
            List<Object> records = new ArrayList<Object>();
            for (int row : ((ResultSink) source.indexSinks[slot]).getRows(value, charset)) {
                source.rowId = table.seekRowId(table.getMinRowId(), row + opened.getHeaderRows());
                // a record's bytes are read into the one buffer again for the next row
                if (source.advance(0)) records.add(source.record() instanceof byte[] ? ((byte[]) source.record()).clone() : source.record());
            }
            return records;
        }
    }

    /**
     * A statement changes the table's rows: where rows don't keep their numbers (the rows after a
     * deleted one move up), its temporary indexes are dropped.
     */
    static void changed(BaseTable table) {
        TableRecords source = sources.get(table);
        if (source != null && !source.numbered && sources.remove(table) != null) {
            synchronized (source) {
                if (source.handle != null) source.handle.close();
            }
        }
    }

    /**
     * A logged change (69 insert, 71 update, 72 delete) is written: the temporary indexes take it
     * under the row's number, with the row's values before and after.
     */
    static void changed(BaseTable table, ChangeRecord change) throws SQLException {
        TableRecords source = sources.get(table);
        if (source == null || !source.numbered || source.handle == null) return;
        synchronized (source) {
            int row = table.rowNumberOf(change.rowId) - source.opened.getHeaderRows();
            Object[] before = source.values(change.oldValues, change.charset);
            Object[] after = source.values(change.newValues, change.charset);
            if (change.operation == 69) source.handle.onUpdate(row, after, 0, change.charset);
            else if (change.operation == 71) source.handle.onChange(row, before, 0, after, 0, change.charset);
            else if (change.operation == 72) source.handle.onDelete(row, before, 0, change.charset);
        }
    }

    /** The values of a logged row, by column, as readValue reads them. */
    private Object[] values(Object record, String charset) throws SQLException {
        Object[] values = new Object[columns];
        for (int i = 0; record != null && i < columns; i++) values[i] = asText(table.readField(record, table.getColumn(i), 0, charset), table.getColumn(i), charset);
        return values;
    }

    public String getName() {
        return opened.getTableName();
    }

    public int columnCount() {
        return columns;
    }

    public Column getColumn(int position) throws SQLException {
        return table.getColumn(position);
    }

    /**
     * Counts the rows by reading them; the row the source is on stays its row.
     */
    public int countRows(boolean exact) throws SQLException {
        byte[] at = rowId;
        int count = 0;
        for (rewind(); advance(1); ) count++;
        rowId = at;
        return count;
    }

    public void rewind() {
        rowId = null;
    }

    /**
     * Moves count rows on (0: reads the row rowId names); a deleted row of a sheet is still a
     * row, with no values.
     */
    public boolean advance(int count) throws SQLException {
        rowId = rowId == null ? table.seekRowId(table.getMinRowId(), opened.getHeaderRows() + count) : count == 0 ? rowId : table.seekRowId(rowId, count);
        byte[][] ids = new byte[1][];
        if (rowId == null || table.fetchRows(opened.getStatement().getTransaction(), rowId, 1, ids, buffer, 0) < 1) return false;
        rowId = ids[0];
        return true;
    }

    /** A column's value on the row, keyed as the WHERE compares it (asText). */
    public Object readValue(Column column, int sequence, String encoding) throws SQLException {
        Object record = record();
        return asText(record == null ? null : table.readField(record, column, sequence, encoding), column, encoding);
    }

    /** A text field a table reads as char[] (Access) or as bytes (Paradox, with no charset) is a String. */
    static Object asText(Object value, Column column, String encoding) throws SQLException {
        int type = column.getType();
        return value instanceof char[] || value instanceof byte[] && (type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR)
                ? ValueConverter.toText(value, encoding) : value;
    }

    private Object record() {
        return buffer.records[0].length > 0 ? buffer.records[0] : buffer.values[0];
    }
}
