package com.valsalia.sql;

import com.valsalia.sql.paradox.ParadoxDriver;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A temporary index through the Excel driver: a WHERE id = value on a POI-made sheet of several
 * thousand rows is answered from a temporary index, with the rows the same WHERE gives as a scan
 * (an OR takes no index), before and after rows are inserted, updated and deleted: the changes go
 * into the index built before them, which stays the table's.
 */
public class TemporaryIndexQueryTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static List<String> ids(Statement s, String where) throws Exception {
        List<String> out = new ArrayList<String>();
        try (ResultSet rs = s.executeQuery("SELECT id FROM \"t.xls\".T WHERE " + where)) {
            while (rs.next()) out.add(rs.getString(1));
        }
        return out;
    }

    /** The rows of id = value, from the index, are the rows of the same test as a scan; their count. */
    private static int same(Statement s, int id) throws Exception {
        List<String> indexed = ids(s, "id = " + id);
        assertEquals("id " + id, ids(s, "id = " + id + " OR id = " + id), indexed);
        return indexed.size();
    }

    @Test
    public void anEqualsQueryGivesTheRowsOfAScan() throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("T");
        HSSFRow header = sheet.createRow(0);
        header.createCell(0).setCellValue("id");
        header.createCell(1).setCellValue("name");
        for (int i = 1; i <= 4000; i++) {
            HSSFRow r = sheet.createRow(i);
            r.createCell(0).setCellValue(i);
            r.createCell(1).setCellValue("n" + (i % 50));
        }
        try (OutputStream out = new FileOutputStream(new File(dir.getRoot(), "t.xls"))) {
            wb.write(out);
        }
        Class.forName("com.valsalia.sql.excel.ExcelDriver");
        try (Connection c = DriverManager.getConnection("jdbc:excel:" + dir.getRoot().getPath());
             Statement s = c.createStatement()) {
            List<TableRecords> before = new ArrayList<TableRecords>(TableRecords.sources.values());
            assertEquals(1, same(s, 1234));
            assertEquals(0, same(s, 99999));
            List<TableRecords> built = new ArrayList<TableRecords>(TableRecords.sources.values());
            built.removeAll(before);
            Object[] sinks = built.get(0).indexSinks;
            s.executeUpdate("INSERT INTO \"t.xls\".T (id, name) VALUES (5000, 'new')");
            s.executeUpdate("UPDATE \"t.xls\".T SET id = 6000 WHERE id = 57");
            s.executeUpdate("DELETE FROM \"t.xls\".T WHERE id = 107");
            assertEquals(1, same(s, 5000));
            assertEquals(1, same(s, 6000));
            assertEquals(0, same(s, 57));
            assertEquals(0, same(s, 107));
            assertEquals(1, same(s, 108));
            // a change rolled back never reaches the index
            c.setAutoCommit(false);
            s.executeUpdate("INSERT INTO \"t.xls\".T (id, name) VALUES (7000, 'new')");
            c.rollback();
            assertEquals(0, same(s, 7000));
            assertTrue(TableRecords.sources.containsValue(built.get(0)));
            assertSame(sinks, built.get(0).indexSinks);
        }
    }

    /** The rows of NAME = value, from the index, are the rows of the same test as a scan; their count. */
    private static int same(Connection c, String name) throws Exception {
        List<List<String>> answers = new ArrayList<List<String>>();
        for (String sql : new String[] {"SELECT N FROM T WHERE NAME = ?", "SELECT N FROM T WHERE NAME = ? OR NAME = ?"}) {
            PreparedStatement p = c.prepareStatement(sql);
            for (int i = 1; i <= p.getParameterMetaData().getParameterCount(); i++) p.setString(i, name);
            List<String> out = new ArrayList<String>();
            try (ResultSet rs = p.executeQuery()) {
                while (rs.next()) out.add(rs.getString(1));
            }
            answers.add(out);
        }
        assertEquals(name, answers.get(1), answers.get(0));
        return answers.get(0).size();
    }

    /**
     * Through the Paradox driver: 5000 CHAR(60) keys of a table with no key of its
     * own pass 256 KB, so the index goes to its temporary file; it gives the rows of a scan. Rows
     * there move up when one is deleted: a change drops the index, and the next query builds it.
     */
    @Test
    public void aSpilledIndexGivesTheRowsOfAScan() throws Exception {
        try (Connection c = new ParadoxDriver().connect("jdbc:paradox:" + dir.getRoot().getPath(), null)) {
            c.createStatement().executeUpdate("CREATE TABLE T (NAME CHAR(60), N INTEGER)");
            PreparedStatement insert = c.prepareStatement("INSERT INTO T VALUES (?, ?)");
            for (int i = 0; i < 5000; i++) {
                insert.setString(1, "n" + i % 700);
                insert.setInt(2, i);
                insert.executeUpdate();
            }
            List<TableRecords> before = new ArrayList<TableRecords>(TableRecords.sources.values());
            assertEquals(8, same(c, "n5"));
            assertEquals(0, same(c, "none"));
            List<TableRecords> built = new ArrayList<TableRecords>(TableRecords.sources.values());
            built.removeAll(before);
            assertTrue(built.get(0).indexSinks[0] instanceof SpillSink);
            c.createStatement().executeUpdate("DELETE FROM T WHERE N = 5");
            assertEquals(7, same(c, "n5"));
            assertEquals(8, same(c, "n6"));
        }
    }

    /**
     * A text column = value on a small table with no index of its own, made by the Paradox and by
     * the Access driver, where a text field reads as bytes (Paradox, with no charset) or as char[]
     * (Access): the index keys it as the text the WHERE compares, and gives the rows of a scan.
     */
    @Test
    public void aTextEqualsOnASmallTableGivesTheRowsOfAScan() throws Exception {
        Class.forName(ParadoxDriver.class.getName());
        Class.forName("com.valsalia.sql.access.AccessDriver");
        File access = dir.newFolder("access"), paradox = dir.newFolder("paradox");
        try (Connection c = DriverManager.getConnection("jdbc:access:" + access.getPath())) {
            c.createStatement().executeUpdate("create database t");
        }
        for (String url : new String[] {"jdbc:paradox:" + paradox.getPath(), "jdbc:access:" + new File(access, "t.MDB").getPath()}) {
            try (Connection c = DriverManager.getConnection(url)) {
                c.createStatement().executeUpdate("CREATE TABLE T (NAME VARCHAR(10), N INTEGER)");
                PreparedStatement insert = c.prepareStatement("INSERT INTO T VALUES (?, ?)");
                for (int i = 0; i < 3; i++) {
                    insert.setString(1, i == 1 ? "cd" : "ab");
                    insert.setInt(2, i);
                    insert.executeUpdate();
                }
                assertEquals(url, 2, same(c, "ab"));
            }
        }
    }
}
