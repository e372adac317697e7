package com.valsalia.sql.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The connection's metadata through DriverManager and ExcelDriver's base, on workbooks made by POI.
 */
public class ExcelConnectionTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /** a workbook with a sheet "<name>Data" (header id, name; one row) and a sheet "<name>Other" */
  File book(File folder, String name) throws Exception {
    HSSFWorkbook wb = new HSSFWorkbook();
    HSSFSheet s = wb.createSheet(name + "Data");
    HSSFRow r = s.createRow(0);
    r.createCell(0).setCellValue("id");
    r.createCell(1).setCellValue("name");
    r = s.createRow(1);
    r.createCell(0).setCellValue(1.5);
    r.createCell(1).setCellValue("x");
    wb.createSheet(name + "Other").createRow(0).createCell(0).setCellValue(7);
    File f = new File(folder, name + ".xls");
    try (OutputStream out = new FileOutputStream(f)) {
      wb.write(out);
    }
    return f;
  }

  static List<String> rows(ResultSet rs, String... labels) throws SQLException {
    List<String> out = new ArrayList<>();
    while (rs.next()) {
      StringBuilder b = new StringBuilder();
      for (String l : labels) b.append(b.length() == 0 ? "" : " ").append(rs.getString(l));
      out.add(b.toString());
    }
    return out;
  }

  @Test
  public void listsTheSheetsAndColumnsOfAFolderOfWorkbooks() throws Exception {
    book(dir.getRoot(), "a");
    book(dir.getRoot(), "b");
    Class.forName("com.valsalia.sql.excel.ExcelDriver");
    try (Connection c = DriverManager.getConnection("jdbc:excel:" + dir.getRoot().getPath())) {
      DatabaseMetaData md = c.getMetaData();
      assertEquals("[a.xls aData, a.xls aOther, b.xls bData, b.xls bOther]", rows(md.getTables(null, null, "%", null), "TABLE_CAT", "TABLE_NAME").toString());
      assertEquals("[a.xls, b.xls]", rows(md.getCatalogs(), "TABLE_CAT").toString());
      ResultSet cols = md.getColumns("a.xls", null, "aData", null);
      assertTrue(cols.next());
      assertEquals("id", cols.getString("COLUMN_NAME"));
      assertEquals(Types.DOUBLE, cols.getInt("DATA_TYPE"));
      assertTrue(cols.next());
      assertEquals("name", cols.getString("COLUMN_NAME"));
      assertEquals(Types.LONGVARCHAR, cols.getInt("DATA_TYPE"));
      assertEquals(2, cols.getInt("ORDINAL_POSITION"));
      assertFalse(cols.next());
      assertEquals("[A]", rows(md.getColumns(null, null, "bOther", null), "COLUMN_NAME").toString());
      assertTrue(md.getTypeInfo().next());
    }
  }

  @Test
  public void aSingleWorkbookAZipAndAGzipListTheSameSheets() throws Exception {
    File f = book(dir.newFolder(), "one");
    File zip = new File(dir.getRoot(), "books.zip");
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip)); FileInputStream in = new FileInputStream(f)) {
      z.putNextEntry(new ZipEntry("one.xls"));
      in.transferTo(z);
    }
    File gz = new File(dir.getRoot(), "one.xls.gz");
    try (OutputStream z = new GZIPOutputStream(new FileOutputStream(gz)); FileInputStream in = new FileInputStream(f)) {
      in.transferTo(z);
    }
    Class.forName("com.valsalia.sql.excel.ExcelDriver");
    for (File root : new File[] {f, zip, gz}) {
      try (Connection c = DriverManager.getConnection("jdbc:excel:" + root.getPath())) {
        assertEquals(root.getName(), "[one.xls oneData id, one.xls oneData name, one.xls oneOther A]",
            rows(c.getMetaData().getColumns(null, null, null, null), "TABLE_CAT", "TABLE_NAME", "COLUMN_NAME").toString());
      }
    }
  }

  @Test
  public void aMissingFolderFailsAndAMissingSheetHasNoColumns() throws Exception {
    Class.forName("com.valsalia.sql.excel.ExcelDriver");
    try {
      DriverManager.getConnection("jdbc:excel:" + new File(dir.getRoot(), "none").getPath());
      fail();
    } catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("none"));
    }
    book(dir.getRoot(), "a");
    try (Connection c = new EmbeddedDriver().connect("jdbc:excel:" + dir.getRoot().getPath() + "/", null)) {
      assertFalse(c.getMetaData().getColumns(null, null, "nosuch", null).next());
    }
  }

  @Test
  public void aSheetNamedWithoutItsWorkbookInAFolderIsNamedInTheErrorAndFoundInTheCurrentCatalog() throws Exception {
    Class.forName("com.valsalia.sql.excel.ExcelDriver");
    book(dir.getRoot(), "a");
    try (Connection c = DriverManager.getConnection("jdbc:excel:" + dir.getRoot().getPath()); Statement s = c.createStatement()) {
      try {
        s.executeQuery("SELECT * FROM aData");
        fail();
      } catch (SQLException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("aData"));
      }
      c.setCatalog("a.xls");
      assertEquals("[1.5 x]", rows(s.executeQuery("SELECT * FROM aData"), "id", "name").toString());
    }
  }
}
