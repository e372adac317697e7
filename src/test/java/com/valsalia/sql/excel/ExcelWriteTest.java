package com.valsalia.sql.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * INSERT, UPDATE, DELETE, commit and rollback, and table DDL through
 * DriverManager on POI-made workbooks, each result read back from the file by POI.
 */
public class ExcelWriteTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /** t.xls: sheet "People" (header id, name; rows 1 ann, 2 bob) and sheet "Other" */
  File book() throws Exception {
    HSSFWorkbook wb = new HSSFWorkbook();
    HSSFSheet s = wb.createSheet("People");
    String[][] rows = {{"id", "name"}, {"1", "ann"}, {"2", "bob"}};
    for (int i = 0; i < rows.length; i++) {
      HSSFRow r = s.createRow(i);
      if (i == 0) r.createCell(0).setCellValue(rows[i][0]);
      else r.createCell(0).setCellValue(Integer.parseInt(rows[i][0]));
      r.createCell(1).setCellValue(rows[i][1]);
    }
    wb.createSheet("Other").createRow(0).createCell(0).setCellValue("kept");
    File f = new File(dir.getRoot(), "t.xls");
    try (OutputStream out = new FileOutputStream(f)) {
      wb.write(out);
    }
    return f;
  }

  Connection connect(File f) throws Exception {
    Class.forName("com.valsalia.sql.excel.ExcelDriver");
    return DriverManager.getConnection("jdbc:excel:" + f.getPath());
  }

  /** Each row of a sheet of the saved file, as POI reads it: its cells joined by spaces. */
  static List<String> sheet(File f, String name) throws Exception {
    List<String> out = new ArrayList<>();
    try (InputStream in = new FileInputStream(f); HSSFWorkbook wb = new HSSFWorkbook(in)) {
      if (wb.getSheet(name) == null) return null;
      for (Row r : wb.getSheet(name)) {
        StringBuilder b = new StringBuilder();
        for (Cell c : r) b.append(b.length() == 0 ? "" : " ").append(c.toString());
        if (b.length() > 0) out.add(b.toString());
      }
    }
    return out;
  }

  @Test
  public void rollbackLeavesTheFileAndCommitWritesIt() throws Exception {
    File f = book();
    try (Connection c = connect(f); Statement s = c.createStatement()) {
      c.setAutoCommit(false);
      s.executeUpdate("INSERT INTO People (name, id) VALUES ('dee', 4)");
      s.executeUpdate("UPDATE People SET name = 'al' WHERE id = 1");
      c.rollback();
      assertEquals("[id name, 1.0 ann, 2.0 bob]", sheet(f, "People").toString());
      s.executeUpdate("DELETE FROM People WHERE id = 2");
      s.executeUpdate("INSERT INTO People VALUES (5, 'eve')");
      s.executeUpdate("UPDATE People SET name = 'al' WHERE id = 1");
      s.executeUpdate("UPDATE People SET id = 7 WHERE id = 1");
      assertEquals("[id name, 1.0 ann, 2.0 bob]", sheet(f, "People").toString());
      c.commit();
      assertEquals("[id name, 7.0 al, 5.0 eve]", sheet(f, "People").toString());
      s.executeUpdate("UPDATE People SET id = 6");
    }
    // closing undoes what was not committed
    assertEquals("[id name, 7.0 al, 5.0 eve]", sheet(f, "People").toString());
  }

  @Test
  public void createAlterAndDropTableChangeTheSheets() throws Exception {
    File f = book();
    try (Connection c = connect(f); Statement s = c.createStatement()) {
      assertEquals(1, s.executeUpdate("CREATE TABLE Pets (name VARCHAR(20), born DATE, weight DOUBLE, age INTEGER)"));
      assertEquals("[name born weight age]", sheet(f, "Pets").toString());
      s.executeUpdate("ALTER TABLE Pets ADD owner VARCHAR(10), DROP born, RENAME weight TO kg");
      assertEquals("[name kg age owner]", sheet(f, "Pets").toString());
      assertEquals("[Pets name, Pets kg, Pets age, Pets owner]", ExcelConnectionTest.rows(c.getMetaData().getColumns(null, null, "Pets", null), "TABLE_NAME", "COLUMN_NAME").toString());
      s.executeUpdate("ALTER TABLE Pets RENAME TO Animals");
      s.executeUpdate("DROP TABLE Other");
      assertEquals("[t.xls People, t.xls Animals]", ExcelConnectionTest.rows(c.getMetaData().getTables(null, null, "%", null), "TABLE_CAT", "TABLE_NAME").toString());
    }
    assertEquals(null, sheet(f, "Other"));
    assertEquals("[name kg age owner]", sheet(f, "Animals").toString());
  }

  @Test
  public void releaseAllLetsTheWorkbookBeDeletedAndMadeAnew() throws Exception {
    File f = book();
    try (Connection c = connect(f); Statement s = c.createStatement()) {
      s.executeUpdate("INSERT INTO People VALUES (3, 'cy')");
    }
    ExcelDriver.releaseAll();
    assertEquals(true, f.delete());
    book();
    try (Connection c = connect(f); Statement s = c.createStatement()) {
      s.executeUpdate("INSERT INTO People VALUES (4, 'di')");
    }
    assertEquals("[id name, 1.0 ann, 2.0 bob, 4.0 di]", sheet(f, "People").toString());
  }

  @Test
  public void aCommitOverARowAnotherConnectionChangedFailsAndWritesNothing() throws Exception {
    File f = book();
    try (Connection a = connect(f); Connection b = connect(f); Statement s = a.createStatement()) {
      a.setAutoCommit(false);
      s.executeUpdate("INSERT INTO People VALUES (3, 'cy')");
      s.executeUpdate("UPDATE People SET name = 'al' WHERE id = 1");
      b.createStatement().executeUpdate("UPDATE People SET name = 'bo' WHERE id = 1");
      try {
        a.commit();
        fail();
      } catch (SQLException e) {
        assertEquals(true, e.getNextException().getMessage().endsWith("has been modified by other transaction or process."));
      }
    }
    assertEquals("[id name, 1.0 bo, 2.0 bob]", sheet(f, "People").toString());
  }

  @Test
  public void anInsertWithMoreValuesThanColumnsFailsAndChangesNothing() throws Exception {
    File f = book();
    try (Connection c = connect(f); Statement s = c.createStatement()) {
      s.executeUpdate("INSERT INTO People VALUES (3, 'cy', 'extra')");
      fail();
    } catch (SQLException e) {
      assertEquals("The INSERT gives 3 values for 2 columns of table People.", e.getMessage());
    }
    assertEquals("[id name, 1.0 ann, 2.0 bob]", sheet(f, "People").toString());
  }

  @Test
  public void insertUpdateAndDeleteInAutoCommitReachTheFile() throws Exception {
    File f = book();
    try (Connection c = connect(f); Statement s = c.createStatement()) {
      assertEquals(1, s.executeUpdate("INSERT INTO People VALUES (3, 'cy')"));
      assertEquals("[id name, 1.0 ann, 2.0 bob, 3.0 cy]", sheet(f, "People").toString());
      assertEquals(1, s.executeUpdate("UPDATE People SET name = 'bea' WHERE id = 2"));
      assertEquals(1, s.executeUpdate("DELETE FROM People WHERE name = 'ann'"));
    }
    assertEquals("[id name, 2.0 bea, 3.0 cy]", sheet(f, "People").toString());
    assertEquals("[kept]", sheet(f, "Other").toString());
  }

  @Test
  public void numbersInsertedAndUpdatedReadBackAsTheDoublesTheirCellsKeep() throws Exception {
    try (Connection c = connect(book()); Statement s = c.createStatement()) {
      s.executeUpdate("INSERT INTO People VALUES (3, 'cy')");
      s.executeUpdate("UPDATE People SET id = 4 WHERE name = 'bob'");
      List<Object> ids = new ArrayList<>();
      for (ResultSet rs = s.executeQuery("SELECT id FROM People"); rs.next(); ) ids.add(rs.getObject(1));
      assertEquals("[1.0, 4.0, 3.0]", ids.toString());
      ResultSet r = s.executeQuery("SELECT id FROM People WHERE name = 'cy'");
      r.next();
      assertEquals(Float.valueOf(3), r.getObject(1, Float.class));
      assertEquals(Byte.valueOf((byte) 3), r.getObject(1, Byte.class));
    }
  }

  /** The id and name of each row a query gives. */
  static String query(Statement s, String sql) throws SQLException {
    List<String> out = new ArrayList<>();
    for (ResultSet rs = s.executeQuery(sql); rs.next(); ) out.add(rs.getObject(1) + " " + rs.getObject(2));
    return out.toString();
  }

  @Test
  public void aQueryInsideATransactionSeesItsChangesBeforeTheCommit() throws Exception {
    File f = book();
    try (Connection c = connect(f); Statement s = c.createStatement()) {
      c.setAutoCommit(false);
      s.executeUpdate("INSERT INTO People VALUES (3, 'cy')");
      s.executeUpdate("UPDATE People SET name = 'bea' WHERE id = 2");
      s.executeUpdate("DELETE FROM People WHERE name = 'ann'");
      assertEquals("[2.0 bea, 3.0 cy]", query(s, "SELECT id, name FROM People"));
      assertEquals("[2.0 bea]", query(s, "SELECT id, name FROM People WHERE name = 'bea'"));
      assertEquals("[id name, 1.0 ann, 2.0 bob]", sheet(f, "People").toString());
      c.rollback();
      assertEquals("[1.0 ann, 2.0 bob]", query(s, "SELECT id, name FROM People"));
    }
  }

  @Test
  public void anUpdateOrDeleteInsideATransactionReachesTheRowsItInserted() throws Exception {
    File f = book();
    try (Connection c = connect(f); Statement s = c.createStatement()) {
      c.setAutoCommit(false);
      s.executeUpdate("INSERT INTO People VALUES (3, 'cy')");
      s.executeUpdate("INSERT INTO People VALUES (4, 'dee')");
      assertEquals(1, s.executeUpdate("UPDATE People SET name = 'cyd' WHERE id = 3"));
      assertEquals(1, s.executeUpdate("DELETE FROM People WHERE id = 4"));
      assertEquals("[1.0 ann, 2.0 bob, 3.0 cyd]", query(s, "SELECT id, name FROM People"));
      c.commit();
      assertEquals("[1.0 ann, 2.0 bob, 3.0 cyd]", query(s, "SELECT id, name FROM People"));
    }
    assertEquals("[id name, 1.0 ann, 2.0 bob, 3.0 cyd]", sheet(f, "People").toString());
  }

  /** out.xls: a POI-made workbook with one empty sheet */
  File poiBook() throws Exception {
    HSSFWorkbook wb = new HSSFWorkbook();
    wb.createSheet("S");
    File f = new File(dir.getRoot(), "out.xls");
    try (OutputStream out = new FileOutputStream(f)) {
      wb.write(out);
    }
    return f;
  }

  @Test
  public void aDateInsertedIntoAPoiMadeWorkbookIsADateCellPoiReads() throws Exception {
    File f = poiBook();
    try (Connection c = connect(dir.getRoot()); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE \"out.xls\".\"T\" (ID INTEGER, D DATE)");
      PreparedStatement p = c.prepareStatement("INSERT INTO \"out.xls\".\"T\" VALUES (?, ?)");
      p.setInt(1, 1);
      p.setObject(2, Timestamp.valueOf("2024-03-05 00:00:00"));
      p.executeUpdate();
    }
    try (InputStream in = new FileInputStream(f); HSSFWorkbook wb = new HSSFWorkbook(in)) {
      Cell d = wb.getSheet("T").getRow(1).getCell(1);
      assertEquals(true, DateUtil.isCellDateFormatted(d));
      assertEquals(Timestamp.valueOf("2024-03-05 00:00:00"), new Timestamp(d.getDateCellValue().getTime()));
    }
  }

  @Test
  public void aSheetDroppedAndMadeAgainKeepsItsNewRows() throws Exception {
    File f = poiBook();
    for (int i = 1; i <= 2; i++) {
      try (Connection c = connect(dir.getRoot()); Statement s = c.createStatement()) {
        c.setAutoCommit(false);
        if (i == 2) s.executeUpdate("DROP TABLE \"out.xls\".\"T\"");
        s.executeUpdate("CREATE TABLE \"out.xls\".\"T\" (ID INTEGER)");
        s.executeUpdate("INSERT INTO \"out.xls\".\"T\" VALUES (" + i + ")");
        c.commit();
      }
    }
    assertEquals("[ID, 2.0]", sheet(f, "T").toString());
  }

  @Test
  public void aRenamedSheetIsGoneUnderItsOldNameAndANewSheetThereHasItsOwnColumns() throws Exception {
    File f = book();
    try (Connection c = connect(f); Statement s = c.createStatement()) {
      s.executeQuery("SELECT * FROM People").close();
      s.executeUpdate("ALTER TABLE People RENAME TO Folk");
      try {
        s.executeQuery("SELECT * FROM People");
        fail("the old name still opens the renamed sheet");
      } catch (SQLException expected) {
      }
      s.executeUpdate("CREATE TABLE People (qty INTEGER, label VARCHAR(9))");
      s.executeUpdate("INSERT INTO People (qty, label) VALUES (1, 'a')");
      ResultSet r = s.executeQuery("SELECT name FROM Folk WHERE id = 2");
      r.next();
      assertEquals("bob", r.getString(1));
    }
    assertEquals("[qty label, 1.0 a]", sheet(f, "People").toString());
  }

  @Test
  public void createTableInAMissingWorkbookMakesIt() throws Exception {
    try (Connection c = connect(dir.getRoot()); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE \"new.xls\".T (ID INTEGER)");
      s.executeUpdate("INSERT INTO \"new.xls\".T VALUES (1)");
    }
    assertEquals("[ID, 1.0]", sheet(new File(dir.getRoot(), "new.xls"), "T").toString());
  }
}
