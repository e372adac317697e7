package com.valsalia.sql.paradox;

import static org.junit.Assert.*;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Paradox driver as a JDBC host runs it, on a folder holding the pxlib-made fixtures of
 * ParadoxFileTest (TYPES.DB with its .MB and its primary index on ID). SECRET.DB was made with
 * pxlib 0.6.8 by a small C program: PX_create_file with the fields ID long and NAME alpha 10 as
 * pxfFileTypNonIndexDB, PX_set_parameter "password" "secret", one record put with PX_put_record.
 */
public class ParadoxDriverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File folder() throws Exception {
        File dir = tmp.newFolder("db");
        for (String name : new String[]{"TYPES.DB", "TYPES.MB", "TYPES.PX"})
            Files.copy(getClass().getResourceAsStream("/paradox/" + name), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return dir;
    }

    @Test
    public void mainPrintsTheEvaluationBanner() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            ParadoxDriver.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(buffer.toString(), buffer.toString().contains("Paradox JDBC3.0 Driver (Version 4.2.193) For Evaluation Purpose"));
    }

    @Test
    public void metadataDescribesTheFolderTables() throws Exception {
        Class.forName("com.valsalia.sql.paradox.ParadoxDriver");
        File dir = folder();
        try (Connection c = DriverManager.getConnection("jdbc:paradox:" + dir.getPath() + "/")) {
            DatabaseMetaData md = c.getMetaData();
            assertTrue(md.getDriverVersion().contains("For Evaluation Purpose"));
            ResultSet rs = md.getTables(null, null, "%", null);
            assertTrue(rs.next());
            assertEquals("TYPES", rs.getString("TABLE_NAME"));
            assertFalse(rs.next());

            rs = md.getColumns(null, null, "TYPES", "%");
            String[] names = {"ID", "NAME", "SHORTV", "NUM", "MONEY", "DEC", "FLAG", "DAY", "TIM", "TS", "CNT", "NOTE", "DATA"};
            int[] types = {Types.INTEGER, Types.VARCHAR, Types.SMALLINT, Types.DOUBLE, 1112, Types.NUMERIC, Types.BIT, Types.DATE, Types.TIME, Types.TIMESTAMP, Types.INTEGER, Types.LONGVARCHAR, Types.LONGVARBINARY};
            for (int i = 0; i < names.length; i++) {
                assertTrue(rs.next());
                assertEquals(names[i], rs.getString("COLUMN_NAME"));
                assertEquals(names[i], types[i], rs.getInt("DATA_TYPE"));
                assertEquals(i + 1, rs.getInt("ORDINAL_POSITION"));
            }
            assertFalse(rs.next());

            rs = md.getPrimaryKeys(null, null, "TYPES");
            assertTrue(rs.next());
            assertEquals("ID", rs.getString("COLUMN_NAME"));
            assertEquals(1, rs.getShort("KEY_SEQ"));
            assertFalse(rs.next());
            // the primary index is no secondary index
            assertFalse(md.getIndexInfo(null, null, "TYPES", false, false).next());
        }
    }

    @Test
    public void selectReadsRowsWithMemoAndBlobValues() throws Exception {
        try (Connection c = new ParadoxDriver().connect("jdbc:paradox:" + folder().getPath(), null)) {
            ResultSet rs = c.createStatement().executeQuery("SELECT ID, NOTE, DATA FROM TYPES WHERE ID < 25 ORDER BY ID DESC");
            assertTrue(rs.next());
            assertEquals(20, rs.getInt(1));
            // 5000 bytes in the .MB file
            assertEquals("abcdefghijklmnopqrstuvwxyz".repeat(200).substring(0, 5000), rs.getString(2));
            assertNull(rs.getObject(3));
            assertTrue(rs.next());
            assertEquals(10, rs.getInt(1));
            assertEquals("short memo", rs.getString(2));
            assertArrayEquals(new byte[]{1, 2, 3}, rs.getBytes(3));
            assertFalse(rs.next());
            // the query gave the pooled table back: metadata takes it alone
            assertTrue(c.getMetaData().getPrimaryKeys(null, null, "TYPES").next());
            // a supplied autoincrement value above the counter is kept and the next one follows it
            Statement s = c.createStatement();
            s.executeUpdate("INSERT INTO TYPES (ID, NAME, CNT) VALUES (60, 'f', 10)");
            s.executeUpdate("INSERT INTO TYPES (ID, NAME) VALUES (70, 'g')");
            rs = s.executeQuery("SELECT CNT FROM TYPES WHERE ID = 70");
            assertTrue(rs.next());
            assertEquals(11, rs.getInt(1));
        }
    }

    @Test
    public void tablesAreCreatedChangedIndexedAndDroppedThroughSql() throws Exception {
        File dir = tmp.newFolder("new");
        try (Connection c = new ParadoxDriver().connect("jdbc:paradox:" + dir.getPath(), null)) {
            Statement s = c.createStatement();
            // the table, its memo file and its primary index
            assertEquals(3, s.executeUpdate("CREATE TABLE PEOPLE (ID INTEGER PRIMARY KEY, NAME VARCHAR(20), BIO LONGVARCHAR)"));
            ResultSet rs = c.getMetaData().getColumns(null, null, "PEOPLE", "%");
            for (int type : new int[]{Types.INTEGER, Types.VARCHAR, Types.LONGVARCHAR}) {
                assertTrue(rs.next());
                assertEquals(type, rs.getInt("DATA_TYPE"));
            }
            rs = c.getMetaData().getPrimaryKeys(null, null, "PEOPLE");
            assertTrue(rs.next());
            assertEquals("ID", rs.getString("COLUMN_NAME"));

            s.executeUpdate("INSERT INTO PEOPLE VALUES (3, 'cy', 'c')");
            s.executeUpdate("INSERT INTO PEOPLE VALUES (1, 'ann', 'a')");
            c.setAutoCommit(false);
            s.executeUpdate("INSERT INTO PEOPLE VALUES (2, 'bob', '" + "x".repeat(30) + "')");
            assertEquals(1, s.executeUpdate("DELETE FROM PEOPLE WHERE ID = 1"));
            c.rollback();
            assertEquals(1, s.executeUpdate("UPDATE PEOPLE SET NAME = 'bobby', BIO = '" + "x".repeat(30) + "' WHERE ID = 3"));
            c.commit();
            c.setAutoCommit(true);
            // the rolled back insert and delete are undone, the row keeps key order, the memo is in the .MB file
            rs = s.executeQuery("SELECT ID, NAME, BIO FROM PEOPLE");
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertTrue(rs.next());
            // a table made without a charset keeps its text as bytes; a query reads it as text
            assertEquals("bobby", rs.getObject(2));
            assertEquals("x".repeat(30), rs.getString(3));
            assertFalse(rs.next());

            // Paradox names the primary key in a CREATE INDEX; the .X01/.Y01 pair is filled from the rows
            s.executeUpdate("CREATE INDEX \"ID\", \"BYNAME\" ON PEOPLE (\"ID\" PRIMARY KEY, \"NAME\")");
            rs = c.getMetaData().getIndexInfo(null, null, "PEOPLE", false, false);
            assertTrue(rs.next());
            assertEquals("NAME", rs.getString("COLUMN_NAME"));
            try {
                s.executeUpdate("ALTER TABLE PEOPLE ADD AGE INTEGER");
                fail("ALTER TABLE ran");
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("doesn't support ALTER TABLE"));
            }
            // DROP INDEX names the index by its file; the primary key stays
            assertEquals(2, s.executeUpdate("DROP INDEX \"PEOPLE.X01\" ON PEOPLE"));
            assertFalse(c.getMetaData().getIndexInfo(null, null, "PEOPLE", false, false).next());
            assertTrue(c.getMetaData().getPrimaryKeys(null, null, "PEOPLE").next());
            assertEquals(2, s.executeUpdate("TRUNCATE TABLE PEOPLE"));
            assertFalse(s.executeQuery("SELECT * FROM PEOPLE").next());
            assertEquals(3, s.executeUpdate("DROP TABLE PEOPLE"));
            assertArrayEquals(new String[]{"PDOXUSRS.NET"}, dir.list());
        }
    }

    @Test
    public void aKeyThatIsThereAlreadyIsRefusedByInsertAndUpdate() throws Exception {
        File dir = tmp.newFolder("dup");
        try (Connection c = new ParadoxDriver().connect("jdbc:paradox:" + dir.getPath(), null)) {
            Statement s = c.createStatement();
            s.executeUpdate("CREATE TABLE ITEMS (ID INTEGER PRIMARY KEY, NAME VARCHAR(20))");
            s.executeUpdate("INSERT INTO ITEMS VALUES (5, 'lemon')");
            s.executeUpdate("INSERT INTO ITEMS VALUES (8, 'pear')");
            for (String sql : new String[]{"INSERT INTO ITEMS VALUES (5, 'dup')", "UPDATE ITEMS SET ID = 8 WHERE ID = 5"}) {
                try {
                    s.executeUpdate(sql);
                    fail(sql);
                } catch (SQLException e) {
                    assertTrue(e.getNextException().getMessage(), e.getNextException().getMessage().contains("duplicate key"));
                }
            }
            StringBuilder rows = new StringBuilder();
            for (ResultSet rs = s.executeQuery("SELECT ID, NAME FROM ITEMS"); rs.next(); ) rows.append(rs.getInt(1)).append(rs.getString(2)).append(';');
            assertEquals("5lemon;8pear;", rows.toString());
        }
    }

    @Test
    public void aTableDroppedAndMadeAgainHasOnlyItsOwnRows() throws Exception {
        File dir = tmp.newFolder("again");
        try (Connection c = new ParadoxDriver().connect("jdbc:paradox:" + dir.getPath(), null)) {
            Statement s = c.createStatement();
            s.executeUpdate("CREATE TABLE C (ID INTEGER PRIMARY KEY, NOTE LONGVARCHAR)");
            s.executeUpdate("INSERT INTO C VALUES (1, 'old memo')");
            s.executeUpdate("DROP TABLE C");
            s.executeUpdate("CREATE TABLE C (ID INTEGER PRIMARY KEY, X VARCHAR(5), NOTE LONGVARCHAR)");
            s.executeUpdate("INSERT INTO C VALUES (2, 'x', 'new memo')");
            ResultSet rs = s.executeQuery("SELECT * FROM C");
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            assertEquals("new memo", rs.getString(3));
            assertFalse(rs.next());
        }
    }

    @Test
    public void aWhereOnThePrimaryKeyIsAnsweredThroughThePx() throws Exception {
        File dir = folder(), stale = tmp.newFolder("stale");
        for (String name : dir.list()) Files.copy(new File(dir, name).toPath(), new File(stale, name).toPath());
        // the stale .PX's one entry sends the keys from 10 up to block 2, which holds no records
        try (RandomAccessFile px = new RandomAccessFile(new File(stale, "TYPES.PX"), "rw")) {
            px.seek(0x80B);
            px.write(2);
        }
        for (File d : new File[]{dir, stale}) {
            try (Connection c = new ParadoxDriver().connect("jdbc:paradox:" + d.getPath(), null)) {
                Statement s = c.createStatement();
                String index = ids(s, "ID = 20") + ids(s, "ID > 10 AND NAME <> 'beta'");
                // under NOT the optimizer takes nothing: a scan
                String scan = ids(s, "NOT (ID <> 20)") + ids(s, "NOT (ID <= 10) AND NAME <> 'beta'");
                assertEquals("20;30;", scan);
                assertEquals(d == dir ? scan : "", index);
            }
        }
    }

    private static String ids(Statement s, String where) throws SQLException {
        StringBuilder b = new StringBuilder();
        for (ResultSet rs = s.executeQuery("SELECT ID FROM TYPES WHERE " + where); rs.next(); ) b.append(rs.getInt(1)).append(';');
        return b.toString();
    }

    /** The files of TYPES this process holds open (Linux: /proc/self/fd). */
    private static long openTableFiles(File dir) throws Exception {
        try (java.util.stream.Stream<java.nio.file.Path> fds = Files.list(new File("/proc/self/fd").toPath())) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().startsWith(new File(dir, "TYPES.").getPath());
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void releaseAllClosesThePooledTables() throws Exception {
        File dir = folder();
        try (Connection c = new ParadoxDriver().connect("jdbc:paradox:" + dir.getPath(), null)) {
            assertTrue(c.getMetaData().getColumns(null, null, "TYPES", null).next());
        }
        // a closed connection leaves the table in the driver's pool
        assertTrue(openTableFiles(dir) > 0);
        ParadoxDriver.releaseAll();
        assertEquals(0, openTableFiles(dir));
    }

    @Test
    public void anEncryptedTableIsRefused() throws Exception {
        File dir = folder();
        Files.copy(getClass().getResourceAsStream("/paradox/SECRET.DB"), new File(dir, "SECRET.DB").toPath());
        try (Connection c = new ParadoxDriver().connect("jdbc:paradox:" + dir.getPath(), null)) {
            assertTrue(c.getMetaData().getTables(null, null, "SECRET", null).next());
            // refused each time: a failed load does not leave the pooled table half loaded
            for (int i = 0; i < 2; i++) {
                try {
                    c.getMetaData().getColumns(null, null, "SECRET", null);
                    fail("an encrypted table was read");
                } catch (SQLException e) {
                    String messages = "";
                    for (SQLException x = e; x != null; x = x.getNextException()) messages += x.getMessage();
                    assertTrue(messages, messages.contains("Only commercial package supports encrypted Paradox table."));
                }
            }
        }
    }

    @Test
    public void connectionsOnOneFolderShareOneUserRecord() throws Exception {
        File dir = folder();
        Connection registered = new ParadoxDriver().connect("jdbc:paradox:" + dir.getPath(), null);
        Connection embedded = new EmbeddedDriver().connect("jdbc:paradox:" + dir.getPath(), null);
        try {
            assertTrue(embedded.getMetaData().getTables(null, null, "TYPES", new String[]{"TABLE"}).next());
            byte[] net = Files.readAllBytes(new File(dir, "PDOXUSRS.NET").toPath());
            assertEquals(0x32D6, net.length);
            // the user count, least significant byte first
            assertEquals(1, (net[4] & 0xFF) | (net[5] & 0xFF) << 8);
        } finally {
            embedded.close();
            registered.close();
        }
        assertNull(new EmbeddedDriver().connect("jdbc:excel:" + dir.getPath(), null));
    }

    @Test
    public void theEmbeddedDriverFailsOnAMissingFolder() throws Exception {
        try {
            new EmbeddedDriver().connect("jdbc:paradox:" + new File(tmp.getRoot(), "none").getPath(), null);
            fail("a missing folder connected");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("none"));
        }
    }
}
