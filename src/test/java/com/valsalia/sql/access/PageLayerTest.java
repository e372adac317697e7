package com.valsalia.sql.access;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.Cursor;
import com.healthmarketscience.jackcess.CursorBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.IndexBuilder;
import com.healthmarketscience.jackcess.IndexCursor;
import com.healthmarketscience.jackcess.RelationshipBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;
import com.valsalia.sql.RecordListResultRows;
import com.valsalia.sql.SingleKeyFilter;
import com.valsalia.sql.QueryParams;
import com.valsalia.storage.DataStore;
import com.valsalia.storage.DataStoreFactory;
import com.valsalia.storage.FileSource;
import com.valsalia.storage.OpenOptions;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.*;

/**
 * The page layer of the Access driver on Jet4 files made by Jackcess: the catalog, rows, index
 * lookups and row writes that Jackcess reads back.
 */
public class PageLayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DataStore store;
    private AccessDatabase2 database;

    @After
    public void close() throws SQLException {
        if (store != null) {
            store.release();
        }
        AccessDriver.releaseAll();
    }

    private File create(TableBuilder... tables) throws Exception {
        File file = new File(folder.getRoot(), "test.mdb");
        Database db = new DatabaseBuilder(file).setFileFormat(Database.FileFormat.V2000).create();
        for (TableBuilder table : tables) {
            table.toTable(db);
        }
        db.close();
        return file;
    }

    /** The table as the driver shares it: its database pooled, its store the database's. */
    private AccessTable2 openShared(File file, String table) throws SQLException {
        OpenOptions options = new OpenOptions();
        AccessTable2 shared = (AccessTable2) AccessTable2.openTable(3, new FileSource(file, options), table, 1, options);
        store = shared.getCursor();
        return shared;
    }

    private void releaseShared() {
        AccessDriver.releaseAll();
        store = null;
    }

    private TableDefinition2 open(File file, String table) throws SQLException {
        OpenOptions options = new OpenOptions();
        store = DataStoreFactory.open(new FileSource(file, options), 2, 0, options);
        database = new AccessDatabase2(null);
        database.open(store, null);
        return table == null ? null : database.openTable(database.findEntry(table, null, false), store, null);
    }

    /** Every live row of the table as its row reference and values. */
    private Map<List<Integer>, Object[]> scan(TableDefinition2 table) throws SQLException {
        Map<List<Integer>, Object[]> rows = new HashMap<List<Integer>, Object[]>();
        PageSnapshot snapshot = new PageSnapshot(table);
        AccessDataPage page;
        int pageNumber = 0;
        while ((page = table.locatePage(pageNumber, store, null)) != null) {
            pageNumber = page.pageNumber;
            for (int i = 0; i < page.rowCount; i++) {
                Object[] values = new Object[table.fieldCount];
                page.readRecordValues(values, snapshot, i, table, store, null);
                if (snapshot.pageNumber != 0) {
                    rows.put(Arrays.asList(pageNumber, i), values);
                }
            }
        }
        return rows;
    }

    private static TableBuilder items() {
        return new TableBuilder("Items")
                .addColumn(new ColumnBuilder("Id", DataType.LONG).setAutoNumber(true))
                .addColumn(new ColumnBuilder("L", DataType.LONG))
                .addColumn(new ColumnBuilder("S", DataType.TEXT))
                .addIndex(new IndexBuilder(IndexBuilder.PRIMARY_KEY_NAME).addColumns("Id").setPrimaryKey())
                .addIndex(new IndexBuilder("LIdx").addColumns("L"))
                .addIndex(new IndexBuilder("SIdx").addColumns("S"));
    }

    @Test
    public void catalogListsTablesQueriesAndRelationships() throws Exception {
        File file = new File(folder.getRoot(), "catalog.mdb");
        Database db = new DatabaseBuilder(file).setFileFormat(Database.FileFormat.V2000).create();
        Table parent = new TableBuilder("Parent").addColumn(new ColumnBuilder("Id", DataType.LONG))
                .addIndex(new IndexBuilder(IndexBuilder.PRIMARY_KEY_NAME).addColumns("Id").setPrimaryKey()).toTable(db);
        Table child = new TableBuilder("Child").addColumn(new ColumnBuilder("Id", DataType.LONG))
                .addColumn(new ColumnBuilder("ParentId", DataType.LONG)).toTable(db);
        new RelationshipBuilder(parent, child).addColumns("Id", "ParentId").setReferentialIntegrity().toRelationship(db);
        Map<String, Object> query = new HashMap<String, Object>();
        query.put("Id", 99);
        query.put("ParentId", 0);
        query.put("Name", "Totals");
        query.put("Type", (short) 5);
        query.put("Flags", 48);
        db.getSystemTable("MSysObjects").addRowFromMap(query);
        db.close();
        open(file, null);

        CatalogName table = database.findEntry("Child", null, false);
        assertEquals(1, table.kind);
        assertEquals(database.openTable(table, store, null).pageNumber, table.ordinal);
        assertEquals("TABLE", table.getTypeName());
        assertNull("a system table is hidden", database.findEntry("MSysObjects", null, false));
        assertEquals("SYSTEM TABLE", database.findEntry("MSysObjects", null, true).getTypeName());
        CatalogName saved = database.findEntry("Totals", null, false);
        assertEquals(5, saved.kind);
        assertEquals(99, saved.flags);
        assertEquals(48, saved.flagBits);
        assertEquals("ParentChild", ((CatalogName) database.recordsByType[8].get(0)).getName(null));
        Set<String> listed = new HashSet<String>();
        for (CatalogName entry : database.getFilteredEntries(null, null)) {
            listed.add(entry.getName(null));
        }
        assertEquals(new HashSet<String>(Arrays.asList("Parent", "Child")), listed);
        assertNotEquals(0, database.tablesPage);
        assertNull("a file without a password has none", database.getPassword(null));
    }

    @Test
    public void rowsOfEveryTypeReadAsJackcessWroteThem() throws Exception {
        File file = create(new TableBuilder("Types")
                .addColumn(new ColumnBuilder("Id", DataType.LONG).setAutoNumber(true))
                .addColumn(new ColumnBuilder("B", DataType.BYTE)).addColumn(new ColumnBuilder("I", DataType.INT))
                .addColumn(new ColumnBuilder("F", DataType.FLOAT)).addColumn(new ColumnBuilder("D", DataType.DOUBLE))
                .addColumn(new ColumnBuilder("M", DataType.MONEY))
                .addColumn(new ColumnBuilder("T", DataType.SHORT_DATE_TIME))
                .addColumn(new ColumnBuilder("Y", DataType.BOOLEAN)).addColumn(new ColumnBuilder("S", DataType.TEXT))
                .addColumn(new ColumnBuilder("Memo", DataType.MEMO)).addColumn(new ColumnBuilder("Ole", DataType.OLE)));
        char[] longText = new char[5000];
        Arrays.fill(longText, 'x');
        Date date = new Date(100000000000L);
        Database db = DatabaseBuilder.open(file);
        Table types = db.getTable("Types");
        types.addRow(null, (byte) 200, (short) -3, 1.5f, -2.25, new BigDecimal("12.3456"), date, true, "text \u00e9",
                "short memo", new byte[]{1, 2, 3});
        types.addRow(null, (byte) 1, (short) 7, 0f, 0d, BigDecimal.ONE, date, false, "x", new String(longText), null);
        db.close();
        TableDefinition2 table = open(file, "Types");

        List<Object[]> rows = new ArrayList<Object[]>(scan(table).values());
        assertEquals(2, rows.size());
        Object[] row = rows.get(0)[0].equals(1) ? rows.get(0) : rows.get(1);
        Object[] other = row == rows.get(0) ? rows.get(1) : rows.get(0);
        assertEquals(1, row[0]);
        assertEquals((short) 200, row[1]);
        assertEquals((short) -3, row[2]);
        assertEquals(1.5f, row[3]);
        assertEquals(-2.25, row[4]);
        assertEquals(0, new BigDecimal("12.3456").compareTo((BigDecimal) row[5]));
        assertEquals(date.getTime(), ((Date) row[6]).getTime());
        assertEquals(Boolean.TRUE, row[7]);
        assertEquals(Boolean.FALSE, other[7]);
        assertEquals("text \u00e9", new String((char[]) row[8]));
        assertEquals("short memo", new String((char[]) row[9]));
        assertEquals(new String(longText), new String((char[]) other[9]));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) row[10]);
        assertNull(other[10]);
    }

    @Test
    public void indexLookupsFindTheRowsAScanFinds() throws Exception {
        File file = create(items());
        Database db = DatabaseBuilder.open(file);
        for (int i = 0; i < 600; i++) {
            db.getTable("Items").addRow(null, i % 40 - 20, "s" + i);
        }
        db.close();
        TableDefinition2 table = open(file, "Items");
        Map<List<Integer>, Object[]> rows = scan(table);

        for (int index = 0; index < table.indexInfo.encoders.length; index++) {
            RowEncoder encoder = table.indexInfo.encoders[index];
            int column = encoder.columnIndexes[0];
            Object[] keys = encoder.queryKey.equals("SIdx") ? new Object[]{"s1", "S17", "s599", "s 1", "t"}
                    : new Object[]{-20, -1, 0, 7, 19, 300};
            for (Object key : keys) {
                byte[] encoded = ConditionEval.encodeKey(33, encoder, 0, key, null);
                byte[] flagged = new byte[encoded.length + 1];
                flagged[0] = 0x7F;
                System.arraycopy(encoded, 0, flagged, 1, encoded.length);
                SingleKeyFilter filter = new SingleKeyFilter(33, new int[]{0}, new Object[]{key});
                filter.keys = new byte[][]{flagged};
                RecordListResultRows found = table.openCursor(index, new QueryParams(), filter, null, store, null);
                Set<List<Integer>> byIndex = new HashSet<List<Integer>>();
                for (int i = 0; i < found.size(); i++) {
                    byte[] ref = (byte[]) found.get(i);
                    byIndex.add(Arrays.asList(TableDefinition2.readPageRef(ref), TableDefinition2.readPageOffset(ref)));
                }
                Set<List<Integer>> byScan = new HashSet<List<Integer>>();
                for (Map.Entry<List<Integer>, Object[]> entry : rows.entrySet()) {
                    Object value = entry.getValue()[column];
                    if (value instanceof char[] ? new String((char[]) value).equalsIgnoreCase((String) key)
                            : value.equals(key)) {
                        byScan.add(entry.getKey());
                    }
                }
                assertEquals(encoder.queryKey + " " + key, byScan, byIndex);
            }
        }
    }

    @Test
    public void rowsWrittenHereAreReadAndFoundByJackcess() throws Exception {
        File file = create(items().addColumn(new ColumnBuilder("Memo", DataType.MEMO))
                .addColumn(new ColumnBuilder("T", DataType.SHORT_DATE_TIME)));
        AccessTable2 writer = openShared(file, "Items");
        TableDefinition2 table = writer.tableData;
        char[] longText = new char[6000];
        Arrays.fill(longText, 'y');
        int count = 2000;
        List<byte[]> refs = new ArrayList<byte[]>();
        for (int i = 0; i < count; i++) {
            Object memo = i == 5 ? new String(longText) : "memo" + i;
            byte[] row = table.encodeRow(new int[]{1, 2, 3, 4},
                    new Object[]{(i * 37) % count, "s" + i, memo, new java.sql.Time(5 * 3600000L)}, writer, null);
            refs.add(table.insertRecord(row, store, null));
        }
        int deleted = 0;
        for (int i = 0; i < count; i += 7) {
            assertNotNull(table.readRecord(refs.get(i), store, null));
            deleted++;
        }
        for (int i = 3; i < count; i += 7) {
            byte[] ref = refs.get(i);
            byte[] old = AccessDataPage.loadRecordBytes(TableDefinition2.readPageRef(ref),
                    TableDefinition2.readPageOffset(ref), table, store, null);
            PageSnapshot snapshot = new PageSnapshot(table);
            AccessDataPage.parseRecordLayout(snapshot, table, old, 0, old.length);
            byte[] row = table.encodeRowWithBuffer(new int[]{1, 2}, new Object[]{count + i, "changed " + i}, snapshot,
                    writer, null);
            assertTrue(table.updateRecord(ref, old, row, store, null));
        }
        releaseShared();

        Database db = new DatabaseBuilder(file).setReadOnly(true).open();
        Table items = db.getTable("Items");
        assertEquals(count - deleted, items.getRowCount());
        Row sixth = CursorBuilder.findRowByPrimaryKey(items, 6);
        assertEquals(new String(longText), sixth.getString("Memo"));
        assertEquals(5 * 3600000L, ((java.time.LocalDateTime) sixth.get("T")).toLocalTime().toNanoOfDay() / 1000000);
        IndexCursor byL = CursorBuilder.createCursor(items.getIndex("LIdx"));
        int rows = 0;
        for (Row row : items) {
            rows++;
            assertTrue(CursorBuilder.findRowByPrimaryKey(items, row.get("Id")) != null);
            assertTrue(byL.findFirstRowByEntry(row.get("L")));
        }
        assertEquals(count - deleted, rows);
        int entries = 0;
        for (Row row : CursorBuilder.createCursor(items.getIndex("LIdx"))) {
            entries++;
        }
        assertEquals("deleted rows leave no index entry", count - deleted, entries);
        assertTrue(byL.findFirstRowByEntry(count + 3));
        assertEquals("changed 3", byL.getCurrentRow().getString("S"));
        IndexCursor byS = CursorBuilder.createCursor(items.getIndex("SIdx"));
        for (int i = 1; i < count; i += 97) {
            assertTrue("s" + i, i % 7 == 0 || byS.findFirstRowByEntry(i % 7 == 3 ? "changed " + i : "s" + i));
        }
        db.close();
    }

    @Test
    public void multiColumnAndDescendingIndexesTakeNewRowsInOrder() throws Exception {
        File file = create(new TableBuilder("Keys").addColumn(new ColumnBuilder("S", DataType.TEXT))
                .addColumn(new ColumnBuilder("L", DataType.LONG)).addColumn(new ColumnBuilder("D", DataType.DOUBLE))
                .addIndex(new IndexBuilder("Pair").addColumns("S", "L"))
                .addIndex(new IndexBuilder("Down").addColumns(false, "D")));
        AccessTable2 writer = openShared(file, "Keys");
        TableDefinition2 table = writer.tableData;
        for (int i = 0; i < 1500; i++) {
            table.insertRecord(table.encodeRow(new int[]{0, 1, 2}, new Object[]{"k" + i % 5, i, 20 - 1.5 * i},
                    writer, null), store, null);
        }
        releaseShared();
        Database db = new DatabaseBuilder(file).setReadOnly(true).open();
        Table keys = db.getTable("Keys");
        IndexCursor pair = CursorBuilder.createCursor(keys.getIndex("Pair"));
        IndexCursor down = CursorBuilder.createCursor(keys.getIndex("Down"));
        double last = Double.MAX_VALUE;
        for (Row row : down) {
            assertTrue(row.getDouble("D") <= last);
            last = row.getDouble("D");
        }
        for (Row row : keys) {
            assertTrue(pair.findFirstRowByEntry(row.get("S"), row.get("L")));
            assertTrue(down.findFirstRowByEntry(row.get("D")));
        }
        db.close();
    }

    @Test
    public void anEmptiedIndexIsRebuiltFromTheRows() throws Exception {
        File file = create(items());
        Database db = DatabaseBuilder.open(file);
        for (int i = 0; i < 1500; i++) {
            db.getTable("Items").addRow(null, (i * 7) % 1500, "s" + i);
        }
        db.close();
        TableDefinition2 table = open(file, "Items");
        int index = table.indexInfo.encoders[0].queryKey.equals("LIdx") ? 0 : table.indexInfo.encoders[1].queryKey
                .equals("LIdx") ? 1 : 2;
        IndexPage root = table.indexInfo.indexPages[index];
        byte[] blank = IndexPage.buildIndexPage(table, (byte) 4, 0, 0, 0, 0, (short) 0);
        System.arraycopy(blank, 0, root.pageData, 0, blank.length);
        root.writePage(store);
        root.readHeader(store, null);
        table.indexInfo.rebuildIndex(index, table, store, null);
        store.release();
        store = null;
        db = new DatabaseBuilder(file).setReadOnly(true).open();
        Table items = db.getTable("Items");
        IndexCursor byL = CursorBuilder.createCursor(items.getIndex("LIdx"));
        int entries = 0;
        int last = Integer.MIN_VALUE;
        for (Row row : byL) {
            entries++;
            assertTrue(row.getInt("L") >= last);
            last = row.getInt("L");
        }
        assertEquals(1500, entries);
        db.close();
    }

    @Test
    public void aDuplicatePrimaryKeyIsRefusedAndTheRowUndone() throws Exception {
        File file = create(new TableBuilder("Keys").addColumn(new ColumnBuilder("Id", DataType.LONG))
                .addColumn(new ColumnBuilder("S", DataType.TEXT))
                .addIndex(new IndexBuilder(IndexBuilder.PRIMARY_KEY_NAME).addColumns("Id").setPrimaryKey()));
        AccessTable2 writer = openShared(file, "Keys");
        TableDefinition2 table = writer.tableData;
        for (int i = 0; i < 10; i++) {
            table.insertRecord(table.encodeRow(new int[]{0, 1}, new Object[]{i, "s" + i}, writer, null),
                    store, null);
        }
        try {
            table.insertRecord(table.encodeRow(new int[]{0, 1}, new Object[]{5, "again"}, writer, null),
                    store, null);
            fail("a second row with key 5 was written");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to insert a duplicate key"));
        }
        releaseShared();
        Database db = new DatabaseBuilder(file).setReadOnly(true).open();
        assertEquals(10, db.getTable("Keys").getRowCount());
        assertEquals("s5", CursorBuilder.findRowByPrimaryKey(db.getTable("Keys"), 5).get("S"));
        db.close();
    }

    @Test
    public void aFileThatIsNotJetIsRefused() throws Exception {
        File file = folder.newFile("plain.mdb");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[4096]);
        out.close();
        try {
            open(file, null);
            fail("a zero-filled file was opened");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("An invalid Access database"));
        }
    }
}
