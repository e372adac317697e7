package com.valsalia.sql;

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
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Issue 14 job 1 through the Excel driver: a WHERE id = value on a POI-made sheet of several
 * thousand rows is answered from a temporary index, with the rows the same WHERE gives as a scan
 * (an OR takes no index), before and after rows are inserted, updated and deleted.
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
            assertEquals(1, same(s, 1234));
            assertEquals(0, same(s, 99999));
            s.executeUpdate("INSERT INTO \"t.xls\".T (id, name) VALUES (5000, 'new')");
            s.executeUpdate("UPDATE \"t.xls\".T SET id = 6000 WHERE id = 57");
            s.executeUpdate("DELETE FROM \"t.xls\".T WHERE id = 107");
            assertEquals(1, same(s, 5000));
            assertEquals(1, same(s, 6000));
            assertEquals(0, same(s, 57));
            assertEquals(0, same(s, 107));
            assertEquals(1, same(s, 108));
        }
    }
}
