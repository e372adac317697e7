package com.valsalia.sql;

import com.valsalia.data.ValueHolder;
import com.valsalia.global.FileTable;
import com.valsalia.global.StringCodec;
import com.valsalia.sql.common.Column;
import com.valsalia.storage.OpenOptions;
import org.junit.Test;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Temporary column indexes (RowHandle.ensureIndex) over a table of rows: an index held in memory
 * and one spilled to its temporary file give the rows a scan gives, before and after rows are
 * inserted, changed and deleted through the handle.
 */
public class TemporaryIndexTest {

    /** A table whose records are the row's text fields joined by tabs. */
    static class Sheet extends TableOwner {
        final List<String> rows = new ArrayList<String>();
        final Column[] columns = {new Column("ID", Types.INTEGER, 1, 4, 10, 0),
                new Column("NAME", Types.VARCHAR, 1, 60, 60, 0)};

        public boolean isClosed() { return false; }
        public String getName() { return "SHEET"; }
        public boolean matches(byte[] record, int length) { return record != null; }
        public Object readField(byte[] record, int length, Column column, int sequence, String charset) {
            String field = StringCodec.decode(record, null).split("\t")[Arrays.asList(columns).indexOf(column)];
            return column.getType() == Types.INTEGER ? (Object) Integer.valueOf(field) : field;
        }
        public int columnCount() { return columns.length; }
        public int getEnd() { return rows.size() + 1; }
        public int countRows(boolean exact, int batchSize) { return rows.size(); }
        public int fetchRow(Object tx, int row, int count, CursorState state, int mode) {
            String r = rows.get(row - 1);
            state.values = r == null ? null : StringCodec.encode(r, null);
            return r == null ? 0 : 1;
        }
        public Column getColumnMeta(int position) { return columns[position]; }

        byte[] record(int row) { return StringCodec.encode(rows.get(row - 1), null); }

        int[] scan(String name) {
            List<Integer> found = new ArrayList<Integer>();
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) != null && rows.get(i).split("\t")[1].equals(name)) found.add(i + 1);
            }
            return found.stream().mapToInt(Integer::intValue).sorted().toArray();
        }
    }

    private static Sheet sheet(int count) {
        Sheet s = new Sheet();
        for (int i = 1; i <= count; i++) s.rows.add(i + "\tname" + (i % 97));
        return s;
    }

    private static ResultSink index(Sheet s, String column) throws SQLException {
        RowHandle.ensureIndex(s, column, new Object[] {new ValueHolder(s.columns[1]), new OpenOptions()});
        return (ResultSink) s.indexSinks[s.indexes.indexOf(column)];
    }

    private static int[] lookup(ResultSink sink, String name) throws SQLException {
        int[] rows = sink.getRows(name, null);
        Arrays.sort(rows);
        return rows;
    }

    /** The same rows as a scan, then row events keep the index in step. */
    private static void checkInStep(Sheet s, ResultSink sink) throws SQLException {
        for (String name : new String[] {"name0", "name5", "name96", "none"}) {
            assertArrayEquals(name, s.scan(name), lookup(sink, name));
        }
        s.rows.add((s.rows.size() + 1) + "\tname5");
        s.handle.onUpdate(s.rows.size(), s.record(s.rows.size()), 0, null);
        byte[] old = s.record(10);
        s.rows.set(9, "10\tfresh");
        s.handle.onChange(10, old, 0, s.record(10), 0, null);
        old = s.record(5);
        s.rows.set(4, null);
        s.handle.onDelete(5, old, 0, null);
        for (String name : new String[] {"name5", "name10", "fresh"}) {
            assertArrayEquals(name, s.scan(name), lookup(sink, name));
        }
    }

    @Test
    public void indexInMemoryGivesTheRowsOfAScan() throws SQLException {
        Sheet s = sheet(3000);
        ResultSink sink = index(s, "NAME");
        assertTrue(sink instanceof DirectSink);
        checkInStep(s, sink);
    }

    @Test
    public void indexSpilledToItsFileGivesTheSameRows() throws SQLException {
        Sheet s = sheet(6000);
        ResultSink sink = index(s, "NAME");
        assertTrue(sink instanceof SpillSink);
        checkInStep(s, sink);
    }

    /** Rows read by a cursor, as value arrays. */
    static class Rows extends TableObject {
        final List<Object[]> rows = new ArrayList<Object[]>();
        final Column[] columns = {new Column("CODE", Types.VARCHAR, 1, 10, 10, 0),
                new Column("ID", Types.INTEGER, 1, 4, 10, 0), new Column("NOTE", Types.VARCHAR, 1, 200, 200, 0)};
        int position;

        public String getName() { return "t"; }
        public int columnCount() { return columns.length; }
        public Column getColumn(int i) { return columns[i]; }
        public int countRows(boolean exact) { return rows.size(); }
        public void rewind() { position = 0; }
        public boolean advance(int count) { position += count; return position <= rows.size(); }
        public Object readValue(Column column, int sequence, String encoding) {
            return rows.get(position - 1)[Arrays.asList(columns).indexOf(column)];
        }
    }

    /** One-byte BOOLEAN keys of more rows than memory takes spill to the file as well. */
    @Test
    public void aBooleanIndexSpilledToItsFileGivesTheRowsOfAScan() throws SQLException {
        Rows t = new Rows();
        t.columns[1] = new Column("FLAG", Types.BOOLEAN, 1, 1, 1, 0);
        for (int i = 1; i <= 270000; i++) t.rows.add(new Object[] {"c", i % 3 == 0, "n"});
        RowHandle.ensureIndex(t, "FLAG", new Object[] {new ValueHolder(t.columns[1]), new OpenOptions()});
        ResultSink sink = (ResultSink) t.indexSinks[t.indexes.indexOf("FLAG")];
        assertTrue(sink instanceof SpillSink);
        assertEquals(90000, sink.getRows(true, null).length);
    }

    /** Shortest keys first, until the estimated size passes maxBytes; long text is never indexed. */
    @Test
    public void buildIndexesStopsAtTheMemoryLimit() throws SQLException {
        Rows t = new Rows();
        for (int i = 1; i <= 2000; i++) t.rows.add(new Object[] {"c" + (i % 10), i, "note"});
        OpenOptions options = new OpenOptions();
        options.maxBytes = 20000; // ID: 4 bytes x 4000 estimated rows fit, CODE's 10 x 4000 more do not
        FileTable sinks = new FileTable();
        RowHandle.buildIndexes(t, sinks, options);
        assertEquals(1, sinks.size());
        assertEquals(-1, t.indexes.indexOf("T.\u0000"));
        ResultSink id = (ResultSink) sinks.get(t.indexes.indexOf("T.\u0001"));
        assertArrayEquals(new int[] {7}, id.getRows(7, null));
        t.rows.add(new Object[] {"c1", 7, "again"});
        t.handle.onUpdate(2001, t.rows.get(2000), 0, null);
        assertArrayEquals(new int[] {7, 2001}, id.getRows(7, null));
    }
}
