package com.valsalia.sql.excel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.valsalia.sql.FieldBuffer;
import com.valsalia.storage.OpenOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A sheet opened as the SQL side opens it: through the table pool (TableCreator), the workbook's
 * pooled Database and its compound file, over a POI-made workbook.
 */
public class ExcelTableTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @After
  public void release() {
    ExcelDriver.releaseAll();
  }

  @Test
  public void sheetOpensThroughThePoolAndReadsItsRows() throws Exception {
    HSSFWorkbook wb = new HSSFWorkbook();
    HSSFSheet s = wb.createSheet("People");
    HSSFRow header = s.createRow(0);
    header.createCell(0).setCellValue("id");
    header.createCell(1).setCellValue("name");
    for (int i = 1; i <= 3; i++) {
      HSSFRow r = s.createRow(i);
      r.createCell(0).setCellValue(i);
      r.createCell(1).setCellValue("n" + i);
    }
    try (FileOutputStream out = new FileOutputStream(new File(dir.getRoot(), "book.xls"))) {
      wb.write(out);
    }
    ExcelDatabaseMetaData md = (ExcelDatabaseMetaData) new ExcelDriver().connect("jdbc:excel:" + dir.getRoot(), new Properties());
    OpenOptions o = md.getOptions();

    ExcelTable t = ExcelTable.openTable(0, o.root.resolve("book.xls"), "People", md, 1, o);
    assertEquals(2, t.getColumnCount());
    assertEquals(Types.DOUBLE, t.getColumn(0).getType());
    // rows are numbered from 1, the header row included
    FieldBuffer rows = new FieldBuffer(5, 2, 0);
    byte[][] ids = new byte[5][];
    assertEquals(3, t.fetchRows(null, t.seekRowId(t.getMinRowId(), 2), 5, ids, rows, 0));
    assertEquals("n3", t.readField(rows.values[2], t.getColumn(1), 0, null));
    assertEquals(4, t.rowNumberOf(ids[2]));
    assertArrayEquals(t.getMaxRowId(), t.seekRowId(ids[2], 1));
    assertEquals(4, t.rowNumberOf(t.seekRowId(t.getMaxRowId(), -1)));
    // the pseudo columns, and no other name, read the row number
    t.initRowIdMapping(true, o);
    assertEquals(2, t.checkRecnoColumn(0, "_rowid_", null));
    assertEquals(0, t.checkRecnoColumn(0, "name", null));
    t.unlock(1, -1);

    // another sheet of the workbook is looked up while this one stays pooled
    try {
      ExcelTable.openTable(0, o.root.resolve("book.xls"), "Nobody", md, 1, o);
      fail();
    } catch (SQLException e) {
      assertEquals(212992, e.getErrorCode());
    }
  }
}
