package com.valsalia.sql.access;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.CursorBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.IndexBuilder;
import com.healthmarketscience.jackcess.RelationshipBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

/** The Access driver through DriverManager, on a Jet4 file made by Jackcess. */
public class AccessDriverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void release() {
        AccessDriver.releaseAll();
    }

    private File shop() throws Exception {
        File file = new File(folder.getRoot(), "shop.mdb");
        Database db = new DatabaseBuilder(file).setFileFormat(Database.FileFormat.V2000).create();
        new TableBuilder("Items").addColumn(new ColumnBuilder("Id", DataType.LONG))
                .addColumn(new ColumnBuilder("Name", DataType.TEXT))
                .addIndex(new IndexBuilder(IndexBuilder.PRIMARY_KEY_NAME).addColumns("Id").setPrimaryKey()).toTable(db);
        db.getTable("Items").addRow(1, "pen");
        db.getTable("Items").addRow(2, "ink");
        db.close();
        Class.forName("com.valsalia.sql.access.AccessDriver");
        return file;
    }

    /** Closes the connection and the driver's files, and opens the file with Jackcess. */
    private static Database reopen(Connection c, File file) throws Exception {
        c.close();
        AccessDriver.releaseAll();
        return new DatabaseBuilder(file).setReadOnly(true).open();
    }

    @Test
    public void mainPrintsTheBanner() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            AccessDriver.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().startsWith("Access JDBC"));
    }

    @Test
    public void aFileDescribesItsTablesColumnsAndKeys() throws Exception {
        Connection c = DriverManager.getConnection("jdbc:access:" + shop().getPath());
        DatabaseMetaData md = c.getMetaData();
        ResultSet rs = md.getTables(null, null, "%", null);
        assertTrue(rs.next());
        assertEquals("Items", rs.getString("TABLE_NAME"));
        assertEquals("TABLE", rs.getString("TABLE_TYPE"));
        assertFalse("system tables are hidden", rs.next());
        List<String> types = new ArrayList<String>();
        for (rs = md.getTableTypes(); rs.next(); ) types.add(rs.getString(1));
        assertEquals(Arrays.asList("TABLE", "SYSTEM TABLE", "LINKED TABLE", "VIEW"), types);
        rs = md.getColumns(null, null, "Items", "%");
        assertTrue(rs.next());
        assertEquals("Id", rs.getString("COLUMN_NAME"));
        assertEquals(java.sql.Types.INTEGER, rs.getInt("DATA_TYPE"));
        assertTrue(rs.next());
        assertEquals("Name", rs.getString("COLUMN_NAME"));
        assertEquals(java.sql.Types.VARCHAR, rs.getInt("DATA_TYPE"));
        assertFalse(rs.next());
        rs = md.getPrimaryKeys(null, null, "Items");
        assertTrue(rs.next());
        assertEquals("Id", rs.getString("COLUMN_NAME"));
        assertEquals(1, rs.getInt("KEY_SEQ"));
        assertFalse(rs.next());
        c.close();
    }

    @Test
    public void aRelationshipIsDescribedAndCascadesADeleteAndAnUpdate() throws Exception {
        File file = new File(folder.getRoot(), "rel.mdb");
        Database db = new DatabaseBuilder(file).setFileFormat(Database.FileFormat.V2000).create();
        Table parent = new TableBuilder("Parent").addColumn(new ColumnBuilder("Id", DataType.LONG))
                .addIndex(new IndexBuilder(IndexBuilder.PRIMARY_KEY_NAME).addColumns("Id").setPrimaryKey()).toTable(db);
        Table child = new TableBuilder("Child").addColumn(new ColumnBuilder("ParentId", DataType.LONG)).toTable(db);
        Table loose = new TableBuilder("Loose").addColumn(new ColumnBuilder("ParentId", DataType.LONG)).toTable(db);
        new RelationshipBuilder(parent, child).addColumns("Id", "ParentId").setReferentialIntegrity()
                .setCascadeDeletes().setCascadeUpdates().toRelationship(db);
        new RelationshipBuilder(parent, loose).addColumns("Id", "ParentId").toRelationship(db);
        parent.addRow(1);
        parent.addRow(2);
        child.addRow(1);
        child.addRow(2);
        db.close();
        Class.forName("com.valsalia.sql.access.AccessDriver");
        Connection c = DriverManager.getConnection("jdbc:access:" + file.getPath());
        for (ResultSet rs : new ResultSet[]{c.getMetaData().getExportedKeys(null, null, "Parent"),
                c.getMetaData().getImportedKeys(null, null, "Child")}) {
            assertTrue(rs.next());
            assertEquals("Parent", rs.getString("PKTABLE_NAME"));
            assertEquals("Id", rs.getString("PKCOLUMN_NAME"));
            assertEquals("Child", rs.getString("FKTABLE_NAME"));
            assertEquals("ParentId", rs.getString("FKCOLUMN_NAME"));
            assertEquals(1, rs.getInt("KEY_SEQ"));
            assertEquals(DatabaseMetaData.importedKeyCascade, rs.getInt("DELETE_RULE"));
            assertFalse("a relationship that is not enforced is no key", rs.next());
        }
        assertEquals(1, c.createStatement().executeUpdate("delete from Parent where Id = 1"));
        c.close();
        AccessDriver.releaseAll();
        c = DriverManager.getConnection("jdbc:access:" + folder.getRoot().getPath());
        assertEquals("a folder's file names the tables", 1, c.createStatement().executeUpdate("update \"rel.mdb\".Parent set Id = 5 where Id = 2"));
        db = reopen(c, file);
        assertEquals("the child row of the deleted row goes with it", 1, db.getTable("Child").getRowCount());
        assertEquals("the child row follows its parent's new key", 5, db.getTable("Child").iterator().next().get("ParentId"));
        db.close();
    }

    @Test
    public void aKeyOverTwoColumnsNumbersThemInOrder() throws Exception {
        File file = new File(folder.getRoot(), "rel.mdb");
        Database db = new DatabaseBuilder(file).setFileFormat(Database.FileFormat.V2000).create();
        Table parent = new TableBuilder("Parent").addColumn(new ColumnBuilder("A", DataType.LONG)).addColumn(new ColumnBuilder("B", DataType.LONG))
                .addIndex(new IndexBuilder(IndexBuilder.PRIMARY_KEY_NAME).addColumns("A", "B").setPrimaryKey()).toTable(db);
        Table child = new TableBuilder("Child").addColumn(new ColumnBuilder("A", DataType.LONG)).addColumn(new ColumnBuilder("B", DataType.LONG)).toTable(db);
        new RelationshipBuilder(parent, child).addColumns("A", "A").addColumns("B", "B").setReferentialIntegrity().toRelationship(db);
        db.close();
        Class.forName("com.valsalia.sql.access.AccessDriver");
        Connection c = DriverManager.getConnection("jdbc:access:" + file.getPath());
        ResultSet rs = c.getMetaData().getExportedKeys(null, null, "Parent");
        List<String> keys = new ArrayList<>();
        while (rs.next()) keys.add(rs.getString("FKCOLUMN_NAME") + rs.getInt("KEY_SEQ"));
        assertEquals(Arrays.asList("A1", "B2"), keys);
        c.close();
    }

    /** The SQL the driver writes for a unique index and a cascade takes names with a space. */
    @Test
    public void namesWithASpaceTakeAUniqueIndexAndACascadingDelete() throws Exception {
        File file = new File(folder.getRoot(), "rel.mdb");
        Database db = new DatabaseBuilder(file).setFileFormat(Database.FileFormat.V2000).create();
        Table parent = new TableBuilder("Parent").addColumn(new ColumnBuilder("Id", DataType.LONG))
                .addIndex(new IndexBuilder(IndexBuilder.PRIMARY_KEY_NAME).addColumns("Id").setPrimaryKey()).toTable(db);
        Table child = new TableBuilder("Child Rows").addColumn(new ColumnBuilder("Parent Id", DataType.LONG)).toTable(db);
        new RelationshipBuilder(parent, child).addColumns("Id", "Parent Id").setReferentialIntegrity().setCascadeDeletes().toRelationship(db);
        parent.addRow(1);
        parent.addRow(2);
        child.addRow(1);
        child.addRow(2);
        db.close();
        Class.forName("com.valsalia.sql.access.AccessDriver");
        Connection c = DriverManager.getConnection("jdbc:access:" + file.getPath());
        Statement st = c.createStatement();
        assertEquals(1, st.executeUpdate("create index ByParent on \"Child Rows\" (\"Parent Id\" UNIQUE)"));
        assertEquals(1, st.executeUpdate("delete from Parent where Id = 1"));
        db = reopen(c, file);
        assertTrue(db.getTable("Child Rows").getIndex("ByParent").isUnique());
        assertEquals(1, db.getTable("Child Rows").getRowCount());
        db.close();
    }

    /**
     * Writes a saved query the way the file keeps one, as Jackcess's API makes none: its
     * MSysObjects row (Flags: 0 select, 32 delete) and its MSysQueries rows {Attribute, Name1,
     * Name2, Expression, Flag}.
     */
    private static void saveQuery(Database db, int id, String name, int flags, Object[]... rows) throws Exception {
        db.getSystemTable("MSysObjects").addRowFromMap(row("Id", id, "ParentId", 251658241, "Name", name, "Type", 5, "Flags", flags));
        for (int i = 0; i < rows.length; i++)
            db.getSystemTable("MSysQueries").addRowFromMap(row("ObjectId", id, "Attribute", rows[i][0], "Order", new byte[]{(byte) i},
                    "Name1", rows[i][1], "Name2", rows[i][2], "Expression", rows[i][3], "Flag", rows[i][4]));
    }

    private static java.util.Map<String, Object> row(Object... pairs) {
        java.util.Map<String, Object> map = new java.util.HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void savedSelectQueriesAreViewsOfTheirTablesRows() throws Exception {
        File file = shop();
        Database db = new DatabaseBuilder(file).open();
        db.getTable("Items").addRow(3, "ink");
        Table sales = new TableBuilder("Sales").addColumn(new ColumnBuilder("ItemId", DataType.LONG))
                .addColumn(new ColumnBuilder("Qty", DataType.LONG)).toTable(db);
        new RelationshipBuilder(db.getTable("Items"), sales).addColumns("Id", "ItemId").setReferentialIntegrity().toRelationship(db);
        sales.addRow(1, 5);
        sales.addRow(2, 3);
        sales.addRow(3, 4);
        Object[] select = {1, null, null, null, 1}, items = {5, "Items", null, null, 0}, name = {6, null, null, "Items.Name", 0};
        saveQuery(db, 1001, "Dear", 0, select, items, name, new Object[]{8, null, null, "Items.Id>1", 0});
        saveQuery(db, 1002, "Names", 0, select, items, name, new Object[]{6, "N", null, "Count(*)", 0},
                new Object[]{9, null, null, "Items.Name", 0}, new Object[]{11, "D", null, "Items.Name", 0});
        saveQuery(db, 1003, "Sold", 0, select, items, new Object[]{5, "Sales", null, null, 0}, name,
                new Object[]{6, null, null, "Sales.Qty", 0}, new Object[]{7, "Items", "Sales", "Items.Id = Sales.ItemId", 1},
                new Object[]{11, null, null, "Sales.Qty", 0});
        saveQuery(db, 1004, "Both", 128, new Object[]{1, null, null, null, 9}, new Object[]{3, null, null, null, 0},
                new Object[]{5, null, null, "SELECT Name FROM Items WHERE Id=1", 0}, new Object[]{5, null, null, "SELECT Name FROM Sales, Items WHERE Id=ItemId AND Qty>3", 0});
        db.close();
        Connection c = DriverManager.getConnection("jdbc:access:" + file.getPath());
        ResultSet rs = c.getMetaData().getTables(null, null, "%", new String[]{"VIEW"});
        for (String view : new String[]{"Both", "Dear", "Names", "Sold"}) {
            assertTrue(rs.next());
            assertEquals(view, rs.getString("TABLE_NAME"));
        }
        assertFalse(rs.next());
        assertEquals("ink ink", rows(c, "select * from Dear"));
        assertEquals("pen 1 ink 2", rows(c, "select * from Names"));
        assertEquals("ink 3 ink 4 pen 5", rows(c, "select * from Sold"));
        assertEquals("pen ink", rows(c, "select * from Both"));
        c.close();
        AccessDriver.releaseAll();
        c = DriverManager.getConnection("jdbc:access:" + folder.getRoot().getPath());
        assertEquals("a folder's file names the view", "ink 3 ink 4 pen 5", rows(c, "select * from \"shop.mdb\".Sold"));
        c.close();
    }

    /** The values of a query's rows, row by row, separated by spaces. */
    private static String rows(Connection c, String sql) throws SQLException {
        StringBuilder s = new StringBuilder();
        ResultSet rs = c.createStatement().executeQuery(sql);
        while (rs.next())
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) s.append(s.length() > 0 ? " " : "").append(rs.getString(i));
        return s.toString();
    }

    @Test
    public void actionQueriesAreProcedures() throws Exception {
        File file = shop();
        Database db = new DatabaseBuilder(file).open();
        saveQuery(db, 1005, "Purge", 32, new Object[]{1, null, null, null, 5}, new Object[]{5, "Items", null, null, 0},
                new Object[]{8, null, null, "Id=?", 0});
        db.close();
        Connection c = DriverManager.getConnection("jdbc:access:" + file.getPath());
        ResultSet rs = c.getMetaData().getProcedures(null, null, "%");
        assertTrue(rs.next());
        assertEquals("Purge", rs.getString("PROCEDURE_NAME"));
        assertEquals("DELETE FROM Items WHERE Id=?;", rs.getString("REMARKS"));
        assertEquals(DatabaseMetaData.procedureNoResult, rs.getInt("PROCEDURE_TYPE"));
        assertFalse(rs.next());
        rs = c.getMetaData().getProcedureColumns(null, null, "Purge", "%");
        assertTrue(rs.next());
        assertEquals(DatabaseMetaData.procedureColumnIn, rs.getInt("COLUMN_TYPE"));
        assertFalse(rs.next());
        rs = c.getMetaData().getTables(null, null, "%", null);
        assertTrue(rs.next());
        assertFalse("an action query is no view", rs.next());
        c.close();
    }

    /** The JET4 template the driver copies was made once by Jackcess: an empty V2000 database. */
    @Test
    public void createDatabaseMakesAJet4FileThatTakesTablesAndRows() throws Exception {
        Class.forName("com.valsalia.sql.access.AccessDriver");
        Connection c = DriverManager.getConnection("jdbc:access:" + folder.getRoot().getPath());
        Statement st = c.createStatement();
        assertEquals(1, st.executeUpdate("create database sales"));
        st.executeUpdate("create table \"sales.MDB\".Orders (Id integer, Item varchar(20))");
        assertEquals(1, st.executeUpdate("insert into \"sales.MDB\".Orders (Id, Item) values (7, 'nib')"));
        Database db = reopen(c, new File(folder.getRoot(), "sales.MDB"));
        assertEquals(Database.FileFormat.V2000, db.getFileFormat());
        assertEquals("nib", db.getTable("Orders").iterator().next().get("Item"));
        db.close();
    }

    @Test
    public void aFolderListsEachFileAsASchema() throws Exception {
        shop();
        Connection c = DriverManager.getConnection("jdbc:access:" + folder.getRoot().getPath());
        ResultSet rs = c.getMetaData().getTables(null, null, "Items", null);
        assertTrue(rs.next());
        assertEquals("shop.mdb", rs.getString("TABLE_SCHEM"));
        c.close();
    }

    @Test
    public void aSelectReadsTheRowsItsWhereAccepts() throws Exception {
        Connection c = DriverManager.getConnection("jdbc:access:" + shop().getPath());
        ResultSet rs = c.createStatement().executeQuery("select Name from Items where Id = 2");
        assertTrue(rs.next());
        assertEquals("ink", rs.getString(1));
        assertFalse(rs.next());
        c.close();
    }

    /** The first column of each row a query gives, in the order given. */
    private static List<Integer> ids(Statement st, String sql) throws SQLException {
        List<Integer> ids = new ArrayList<Integer>();
        for (ResultSet rs = st.executeQuery(sql); rs.next(); ) ids.add(rs.getInt(1));
        return ids;
    }

    /**
     * A WHERE on an indexed column finds its rows in the index's order, where a scan (a NOT the
     * index can't answer) finds the same rows in the file's order.
     */
    @Test
    public void aWhereOnAnIndexedColumnIsAnsweredThroughTheIndex() throws Exception {
        File file = new File(folder.getRoot(), "many.mdb");
        Database db = new DatabaseBuilder(file).setFileFormat(Database.FileFormat.V2000).create();
        Table many = new TableBuilder("Many").addColumn(new ColumnBuilder("Id", DataType.LONG))
                .addColumn(new ColumnBuilder("Qty", DataType.LONG)).addIndex(new IndexBuilder("IdIdx").addColumns("Id")).toTable(db);
        for (int i = 0; i < 500; i++) many.addRow((i * 7) % 500, i % 50);
        db.close();
        Class.forName("com.valsalia.sql.access.AccessDriver");
        Connection c = DriverManager.getConnection("jdbc:access:" + file.getPath());
        Statement st = c.createStatement();
        st.executeUpdate("create index QtyIdx on Many (Qty)");
        for (String[] q : new String[][]{{"Id", "> 480", "<= 480"}, {"Qty", ">= 47", "< 47"}}) {
            List<Integer> byIndex = ids(st, "select " + q[0] + " from Many where " + q[0] + q[1]);
            List<Integer> byScan = ids(st, "select " + q[0] + " from Many where not (" + q[0] + q[2] + ")");
            assertNotEquals(byScan, byIndex);
            Collections.sort(byScan);
            assertEquals(q[0] + q[1], byScan, byIndex);
        }
        assertEquals(Arrays.asList(49), ids(st, "select Id from Many where Id = 49"));
        assertEquals(ids(st, "select Id from Many where not (Qty <> 7)"), ids(st, "select Id from Many where Qty = 7"));
        st.executeUpdate("insert into Many (Id, Qty) values (999, 48)");
        st.executeUpdate("delete from Many where Id = 490");
        List<Integer> found = ids(st, "select Id from Many where Id > 480");
        assertTrue(found.contains(999));
        assertFalse(found.contains(490));
        assertTrue(ids(st, "select Id from Many where Qty = 48").contains(999));
        c.close();
    }

    @Test
    public void insertUpdateAndDeleteReachTheFileWhenCommitted() throws Exception {
        File file = shop();
        Connection c = DriverManager.getConnection("jdbc:access:" + file.getPath());
        Statement st = c.createStatement();
        assertEquals(1, st.executeUpdate("insert into Items (Id, Name) values (3, 'paper')"));
        assertEquals(1, st.executeUpdate("update Items set Name = 'quill' where Id = 1"));
        assertEquals(1, st.executeUpdate("delete from Items where Id = 2"));
        c.setAutoCommit(false);
        st.executeUpdate("insert into Items (Id, Name) values (4, 'ink')");
        c.commit();
        st.executeUpdate("insert into Items (Id, Name) values (5, 'nib')");
        st.executeUpdate("update Items set Name = 'reed' where Id = 1");
        c.rollback();
        Database db = reopen(c, file);
        Table items = db.getTable("Items");
        assertEquals(3, items.getRowCount());
        assertEquals("ink", CursorBuilder.findRowByPrimaryKey(items, 4).get("Name"));
        assertNull("a rolled back insert", CursorBuilder.findRowByPrimaryKey(items, 5));
        assertEquals("quill", CursorBuilder.findRowByPrimaryKey(items, 1).get("Name"));
        assertEquals("paper", CursorBuilder.findRowByPrimaryKey(items, 3).get("Name"));
        assertNull(CursorBuilder.findRowByPrimaryKey(items, 2));
        db.close();
    }

    /** A transaction's queries, by scan and by index, see its own changes; a rollback takes them back. */
    @Test
    public void aTransactionSeesItsOwnChangesUntilItRollsBack() throws Exception {
        Connection c = DriverManager.getConnection("jdbc:access:" + shop().getPath());
        c.setAutoCommit(false);
        Statement st = c.createStatement();
        st.executeUpdate("insert into Items (Id, Name) values (5, 'nib')");
        st.executeUpdate("update Items set Name = 'reed' where Id = 1");
        st.executeUpdate("delete from Items where Id = 2");
        assertEquals("1 reed 5 nib", rows(c, "select Id, Name from Items where Name <> 'pen'"));
        assertEquals("1 reed 5 nib", rows(c, "select Id, Name from Items where Id > 0"));
        c.rollback();
        assertEquals("1 pen 2 ink", rows(c, "select Id, Name from Items where Id > 0"));
        c.close();
    }

    /** A change over a row that another connection changed since is refused, and the other change stays. */
    @Test
    public void aCommitOrRollbackOverAnotherConnectionsChangeIsRefused() throws Exception {
        File file = shop();
        Connection a = DriverManager.getConnection("jdbc:access:" + file.getPath());
        Connection r = DriverManager.getConnection("jdbc:access:" + file.getPath());
        Connection b = DriverManager.getConnection("jdbc:access:" + file.getPath());
        a.setAutoCommit(false);
        r.setAutoCommit(false);
        r.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        a.createStatement().executeUpdate("update Items set Name = 'a' where Id = 1");
        r.createStatement().executeUpdate("update Items set Name = 'c' where Id = 2");
        b.createStatement().executeUpdate("update Items set Name = 'b' where Id = 1");
        b.createStatement().executeUpdate("update Items set Name = 'd' where Id = 2");
        try {
            a.commit();
            fail("a commit wrote over another connection's change");
        } catch (SQLException e) {
            assertTrue(e.getNextException().getMessage(), e.getNextException().getMessage().contains("modified by other transaction"));
        }
        try {
            r.rollback();
            fail("a rollback wrote over another connection's change");
        } catch (SQLException e) {
            assertTrue(e.getNextException().getMessage(), e.getNextException().getMessage().contains("modified by other transaction"));
        }
        a.close();
        r.close();
        Database db = reopen(b, file);
        assertEquals("b", CursorBuilder.findRowByPrimaryKey(db.getTable("Items"), 1).get("Name"));
        assertEquals("d", CursorBuilder.findRowByPrimaryKey(db.getTable("Items"), 2).get("Name"));
        db.close();
    }

    @Test
    public void createAlterAndDropTableChangeTheFile() throws Exception {
        File file = shop();
        Connection c = DriverManager.getConnection("jdbc:access:" + file.getPath());
        Statement st = c.createStatement();
        assertEquals(1, st.executeUpdate("create table Pens (Id integer primary key, Name varchar(40), Price double, Note longvarchar)"));
        java.sql.PreparedStatement insert = c.prepareStatement("insert into Pens (Id, Name, Price, Note) values (1, 'reed', 2.5, ?)");
        char[] longText = new char[6000];
        java.util.Arrays.fill(longText, 'y');
        insert.setString(1, new String(longText));
        assertEquals(1, insert.executeUpdate());
        assertEquals(1, st.executeUpdate("create index ByName on Pens (Name)"));
        assertEquals(1, st.executeUpdate("alter table Pens add Color varchar(10)"));
        assertEquals(1, st.executeUpdate("drop table Items"));
        Database db = reopen(c, file);
        assertEquals(java.util.Collections.singleton("Pens"), db.getTableNames());
        Table pens = db.getTable("Pens");
        assertEquals("Id", pens.getPrimaryKeyIndex().getColumns().get(0).getName());
        assertEquals("Name", pens.getIndex("ByName").getColumns().get(0).getName());
        Row pen = CursorBuilder.findRowByPrimaryKey(pens, 1);
        assertEquals("reed", pen.get("Name"));
        assertEquals(2.5, pen.getDouble("Price"), 0);
        assertTrue(pen.containsKey("Color"));
        assertEquals("a long memo", new String(longText), pen.getString("Note"));
        db.close();
    }

    @Test
    public void createTableWritesTheDeclaredPrecisionAndScaleOfADecimal() throws Exception {
        File file = shop();
        Connection c = DriverManager.getConnection("jdbc:access:" + file.getPath());
        c.createStatement().executeUpdate("create table Nums (Id integer, D1 decimal(10,2), D2 numeric(12,3))");
        c.createStatement().executeUpdate("insert into Nums (Id, D1, D2) values (1, 12345678.91, 123456789.123)");
        ResultSet rs = c.getMetaData().getColumns(null, null, "Nums", "D1");
        assertTrue(rs.next());
        assertEquals(10, rs.getInt("COLUMN_SIZE"));
        assertEquals(2, rs.getInt("DECIMAL_DIGITS"));
        Table nums = reopen(c, file).getTable("Nums");
        assertEquals(Arrays.asList(10, 2, 12, 3), Arrays.asList((int) nums.getColumn("D1").getPrecision(),
                (int) nums.getColumn("D1").getScale(), (int) nums.getColumn("D2").getPrecision(), (int) nums.getColumn("D2").getScale()));
        Row row = nums.iterator().next();
        assertEquals(new java.math.BigDecimal("12345678.91"), row.get("D1"));
        assertEquals(new java.math.BigDecimal("123456789.123"), row.get("D2"));
        nums.getDatabase().close();
    }

    @Test
    public void indexesOfEachKindAreWrittenAndAUniqueOneRefusesADuplicate() throws Exception {
        File file = shop();
        Connection c = DriverManager.getConnection("jdbc:access:" + file.getPath());
        Statement st = c.createStatement();
        assertEquals(2, st.executeUpdate("create index \"UN\",\"DN\" on Items (\"Name\" UNIQUE, \"Id\" DESC)"));
        try {
            st.executeUpdate("insert into Items (Id, Name) values (9, 'ink')");
            fail("a second 'ink' entered a unique index");
        } catch (SQLException e) {
            assertTrue(e.getNextException().getMessage(), e.getNextException().getMessage().startsWith("Failed to insert a duplicate key"));
        }
        Database db = reopen(c, file);
        Table items = db.getTable("Items");
        assertTrue(items.getIndex("UN").isUnique());
        assertFalse(items.getIndex("DN").getColumns().get(0).isAscending());
        assertEquals(2, items.getRowCount());
        db.close();
    }

    @Test
    public void dropIndexTakesTheIndexOutOfTheFileAndTheConnection() throws Exception {
        File file = shop();
        Connection c = DriverManager.getConnection("jdbc:access:" + file.getPath());
        Statement st = c.createStatement();
        st.executeUpdate("create index \"UN\",\"DN\" on Items (\"Name\" UNIQUE, \"Id\" DESC)");
        assertEquals(1, st.executeUpdate("drop index UN on Items"));
        ResultSet rs = c.getMetaData().getIndexInfo(null, null, "Items", false, false);
        while (rs.next()) assertNotEquals("UN", rs.getString("INDEX_NAME"));
        st.executeUpdate("insert into Items (Id, Name) values (3, 'ink')");
        Database db = reopen(c, file);
        Table items = db.getTable("Items");
        assertEquals(2, items.getIndexes().size());
        assertEquals("DN", items.getIndexes().get(1).getName());
        assertEquals(3, items.getRowCount());
        db.close();
    }

    @Test
    public void aMissingTableAndAFileThatIsNoDatabaseAreNamed() throws Exception {
        Connection c = DriverManager.getConnection("jdbc:access:" + shop().getPath());
        try {
            c.createStatement().executeQuery("select * from Nothing");
            fail("a missing table was read");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Nothing"));
        }
        c.close();
        File plain = folder.newFile("plain.mdb");
        java.nio.file.Files.write(plain.toPath(), new byte[4096]);
        c = DriverManager.getConnection("jdbc:access:" + plain.getPath());
        try {
            c.getMetaData().getTables(null, null, "%", null);
            fail("a zero-filled file was read");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("plain.mdb"));
        }
        c.close();
    }

    /** A table Orders (Id primary key, Qty with the non-unique index ByQty, Score) with Jackcess's rows. */
    private File orders(Object[]... rows) throws Exception {
        File file = new File(folder.getRoot(), "orders.mdb");
        Database db = new DatabaseBuilder(file).setFileFormat(Database.FileFormat.V2000).create();
        Table orders = new TableBuilder("Orders").addColumn(new ColumnBuilder("Id", DataType.LONG))
                .addColumn(new ColumnBuilder("Qty", DataType.LONG)).addColumn(new ColumnBuilder("Score", DataType.DOUBLE))
                .addIndex(new IndexBuilder(IndexBuilder.PRIMARY_KEY_NAME).addColumns("Id").setPrimaryKey())
                .addIndex(new IndexBuilder("ByQty").addColumns("Qty")).toTable(db);
        for (Object[] row : rows) orders.addRow(row);
        db.close();
        Class.forName("com.valsalia.sql.access.AccessDriver");
        return file;
    }

    /** The rows of each index of the table, read with Jackcess, which checks the order of the entries. */
    private static void assertIndexesHoldEveryRow(Table table) throws Exception {
        for (com.healthmarketscience.jackcess.Index index : table.getIndexes()) {
            int n = 0;
            for (Row ignored : CursorBuilder.createCursor(index)) n++;
            assertEquals(index.getName(), table.getRowCount(), n);
        }
    }

    @Test
    public void aNullInAnIndexedColumnIsAnIndexEntry() throws Exception {
        File file = orders(new Object[]{1, null, null}, new Object[]{2, 5, 1.5});
        Connection c = DriverManager.getConnection("jdbc:access:" + file.getPath());
        Statement st = c.createStatement();
        assertEquals(1, st.executeUpdate("insert into Orders (Id) values (3)"));
        assertEquals(1, st.executeUpdate("update Orders set Score = 2.5 where Id = 1"));
        assertEquals(1, st.executeUpdate("create index ByScore on Orders (Score)"));
        assertEquals(1, st.executeUpdate("delete from Orders where Id = 3"));
        assertEquals(1, st.executeUpdate("insert into Orders (Id, Qty) values (4, 5)"));
        assertEquals(Arrays.asList(1), ids(st, "select Id from Orders where Qty is null"));
        assertEquals(Arrays.asList(2, 4), ids(st, "select Id from Orders where Qty = 5"));
        Database db = reopen(c, file);
        Table orders = db.getTable("Orders");
        assertEquals(3, orders.getRowCount());
        assertNull(CursorBuilder.findRowByPrimaryKey(orders, 1).get("Qty"));
        assertIndexesHoldEveryRow(orders);
        db.close();
    }

    /** Equal keys of a non-unique index stand in the order of their rows' pages and rows, which Jackcess checks. */
    @Test
    public void equalKeysOfAnIndexGoByTheirRowPointer() throws Exception {
        File file = orders(new Object[]{1, 5, null}, new Object[]{2, 5, null}, new Object[]{3, 7, null});
        Connection c = DriverManager.getConnection("jdbc:access:" + file.getPath());
        Statement st = c.createStatement();
        assertEquals(1, st.executeUpdate("insert into Orders (Id, Qty) values (4, 5)"));
        assertEquals(1, st.executeUpdate("update Orders set Score = 1 where Id = 1"));
        assertEquals(1, st.executeUpdate("update Orders set Qty = 5 where Id = 3"));
        assertEquals(Arrays.asList(1, 2, 3, 4), ids(st, "select Id from Orders where Qty = 5 order by Id"));
        Database db = reopen(c, file);
        assertIndexesHoldEveryRow(db.getTable("Orders"));
        db.close();
    }

    /** One name over several columns, with ',' or '+', is one index on them in the written order. */
    @Test
    public void oneNameOverSeveralColumnsIsOneIndexInTheWrittenOrder() throws Exception {
        File file = orders(new Object[]{1, 5, 2.5}, new Object[]{2, 3, 2.5}, new Object[]{3, 5, 1.5});
        Connection c = DriverManager.getConnection("jdbc:access:" + file.getPath());
        Statement st = c.createStatement();
        assertEquals(1, st.executeUpdate("create index ByQtyScore on Orders (Qty, Score)"));
        assertEquals(1, st.executeUpdate("create index ByScoreId on Orders (Score + Id)"));
        List<String> keys = new ArrayList<>();
        ResultSet rs = c.getMetaData().getIndexInfo(null, null, "Orders", false, false);
        while (rs.next()) keys.add(rs.getString("INDEX_NAME") + rs.getInt("ORDINAL_POSITION") + rs.getString("COLUMN_NAME"));
        assertTrue(keys.toString(), keys.containsAll(Arrays.asList("ByQtyScore1Qty", "ByQtyScore2Score", "ByScoreId1Score", "ByScoreId2Id")));
        Database db = reopen(c, file);
        Table orders = db.getTable("Orders");
        assertEquals("[Qty, Score]", orders.getIndex("ByQtyScore").getColumns().stream().map(col -> col.getName()).collect(java.util.stream.Collectors.toList()).toString());
        assertEquals("[Score, Id]", orders.getIndex("ByScoreId").getColumns().stream().map(col -> col.getName()).collect(java.util.stream.Collectors.toList()).toString());
        assertIndexesHoldEveryRow(orders);
        db.close();
    }
}
