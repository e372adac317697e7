package com.valsalia.sql.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valsalia.storage.DataStoreFactory;
import com.valsalia.storage.FileSource;
import com.valsalia.storage.OpenOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFComment;
import org.apache.poi.hssf.usermodel.HSSFHyperlink;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Workbooks made by Apache POI, read and written through XlsCompoundFile, BiffWorkbook and
 * SheetBuffer.
 */
public class XlsWorkbookTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  static final Date DAY = new Date(1700000000000L / 86400000L * 86400000L);
  static final String LONG = "long text ".repeat(1000);

  /** two sheets: "Data" with a header row and a mix of cells, "Other" with one number */
  File make() throws Exception {
    HSSFWorkbook wb = new HSSFWorkbook();
    HSSFSheet s = wb.createSheet("Data");
    CellStyle intStyle = wb.createCellStyle();
    intStyle.setDataFormat((short) 1);
    CellStyle dateStyle = wb.createCellStyle();
    dateStyle.setDataFormat((short) 14);
    CellStyle fracStyle = wb.createCellStyle();
    fracStyle.setDataFormat((short) 2);
    String[] head = {"id", "amount", "day", "name", "flag"};
    HSSFRow r = s.createRow(0);
    for (int i = 0; i < head.length; i++) r.createCell(i).setCellValue(head[i]);
    for (int i = 1; i <= 3; i++) {
      r = s.createRow(i);
      r.createCell(0).setCellValue(i * 100000);
      r.getCell(0).setCellStyle(intStyle);
      r.createCell(1).setCellValue(i + 0.25);
      r.getCell(1).setCellStyle(fracStyle);
      r.createCell(2).setCellValue(DAY);
      r.getCell(2).setCellStyle(dateStyle);
      r.createCell(3).setCellValue(i == 2 ? LONG : "name" + i);
      r.createCell(4).setCellValue(i % 2 == 0);
    }
    s.getRow(3).createCell(5).setCellStyle(intStyle);
    s.addMergedRegion(new CellRangeAddress(5, 6, 6, 7));
    s.createRow(5).createCell(6).setCellValue("merged");
    HSSFHyperlink link = wb.getCreationHelper().createHyperlink(HyperlinkType.URL);
    link.setAddress("http://example.com/");
    s.getRow(1).getCell(3).setHyperlink(link);
    HSSFPatriarch p = s.createDrawingPatriarch();
    HSSFComment c = p.createCellComment(new HSSFClientAnchor(0, 0, 0, 0, (short) 6, 1, (short) 8, 4));
    c.setString(new HSSFRichTextString("a note"));
    c.setAuthor("me");
    s.getRow(2).getCell(1).setCellComment(c);
    wb.createSheet("Other").createRow(0).createCell(0).setCellValue(7);
    wb.createSheet("Gone").createRow(0).createCell(0).setCellValue("bye");
    wb.createInformationProperties();
    wb.getSummaryInformation().setAuthor("me");
    File f = dir.newFile("book.xls");
    try (FileOutputStream out = new FileOutputStream(f)) {
      wb.write(out);
    }
    return f;
  }

  static XlsCompoundFile open(File f) throws Exception {
    OpenOptions o = new OpenOptions();
    XlsCompoundFile x = new XlsCompoundFile();
    x.load(DataStoreFactory.openBuffered(new FileSource(f, o), 3, 4096, o, 4096), null);
    return x;
  }

  static int typeOf(SheetBuffer s, int column) throws Exception {
    ColumnDescriptor d = new ColumnDescriptor(column);
    s.resolveColumnType(d, 0, 0, null);
    return d.getType();
  }

  @Test
  public void readsSheetsCellsAndColumnTypes() throws Exception {
    XlsCompoundFile x = open(make());
    BiffWorkbook wb = x.getWorkbook();
    assertEquals("[Data, Other, Gone]", java.util.Arrays.toString(wb.getSheetNames()));
    SheetBuffer s = wb.findSheet("data", null);
    assertEquals(6, s.getRowCount());
    assertEquals(7, s.getColumnCount());
    assertEquals("amount", s.getCell(0, 1).getValue());
    assertEquals(200000.0, s.getCell(2, 0).getValue());
    assertEquals(3.25, s.getCell(3, 1).getValue());
    assertEquals(DAY, s.getCell(1, 2).getValue());
    assertEquals(LONG, s.getCell(2, 3).getValue());
    assertEquals(Boolean.TRUE, s.getCell(2, 4).getValue());
    assertNull(s.getCell(3, 5).getValue());
    assertEquals("merged", s.getRowValues(5)[6]);
    assertEquals(7.0, wb.findSheet("Other", null).getCell(0, 0).getValue());
    assertEquals(Types.INTEGER, typeOf(s, 0));
    assertEquals(Types.DOUBLE, typeOf(s, 1));
    assertEquals(Types.DATE, typeOf(s, 2));
    assertEquals(Types.LONGVARCHAR, typeOf(s, 3));
    assertEquals(Types.BIT, typeOf(s, 4));
    x.close();
  }

  @Test
  public void changesAreSavedForPoi() throws Exception {
    File f = make();
    XlsCompoundFile x = open(f);
    BiffWorkbook wb = x.getWorkbook();
    SheetBuffer s = wb.findSheet("Data", null);
    s.setCellValue(1, 3, "changed");
    s.appendRowBytes(new Object[] {"x", 9.5});
    s.insertRow(1);
    s.removeRow(4);
    s.removeColumn(4);
    s.insertColumn(0);
    wb.findSheet("Other", null).rename("Renamed");
    wb.removeSheet(wb.findSheet("Gone", null));
    SheetBuffer n = wb.addSheet(0x10000, "New");
    n.setCellValue(0, 0, "hello");
    n.setCellValue(1, 1, Integer.valueOf(42));
    x.markModified();
    x.save(new FileSource(f, new OpenOptions()));
    x.close();

    HSSFWorkbook p;
    try (FileInputStream in = new FileInputStream(f)) {
      p = new HSSFWorkbook(in);
    }
    assertEquals(3, p.getNumberOfSheets());
    assertEquals("me", p.getSummaryInformation().getAuthor());
    assertEquals("Renamed", p.getSheetName(1));
    assertEquals(7.0, p.getSheet("Renamed").getRow(0).getCell(0).getNumericCellValue(), 0);
    assertEquals("hello", p.getSheet("New").getRow(0).getCell(0).getStringCellValue());
    assertEquals(42.0, p.getSheet("New").getRow(1).getCell(1).getNumericCellValue(), 0);
    HSSFSheet d = p.getSheet("Data");
    assertEquals("id", d.getRow(0).getCell(1).getStringCellValue());
    assertNull(d.getRow(1));
    HSSFCell changed = d.getRow(2).getCell(4);
    assertEquals("changed", changed.getStringCellValue());
    assertEquals("http://example.com/", changed.getHyperlink().getAddress());
    assertEquals(100000.0, d.getRow(2).getCell(1).getNumericCellValue(), 0);
    assertEquals(DAY, d.getRow(3).getCell(3).getDateCellValue());
    assertEquals(LONG, d.getRow(3).getCell(4).getStringCellValue());
    assertEquals("a note", d.getRow(3).getCell(2).getCellComment().getString().getString());
    assertNull(d.getRow(4));
    assertEquals("merged", d.getRow(5).getCell(6).getStringCellValue());
    assertEquals("G6:H7", d.getMergedRegion(0).formatAsString());
    assertEquals("x", d.getRow(6).getCell(1).getStringCellValue());
    assertEquals(9.5, d.getRow(6).getCell(2).getNumericCellValue(), 0);
    assertEquals(2, d.getRow(2).getCell(2).getCellStyle().getDataFormat());
  }

  @Test
  public void aBookWithAnotherStreamFirstAndNoSummaryIsSavedForPoi() throws Exception {
    File f = make();
    byte[] book;
    try (POIFSFileSystem fs = new POIFSFileSystem(f)) {
      book = fs.createDocumentInputStream("Workbook").readAllBytes();
    }
    try (POIFSFileSystem fs = new POIFSFileSystem(); FileOutputStream out = new FileOutputStream(f)) {
      fs.createDocument(new ByteArrayInputStream(new byte[] {1, 2, 3}), "\u0001CompObj");
      fs.createDocument(new ByteArrayInputStream(book), "Workbook");
      fs.writeFilesystem(out);
    }
    XlsCompoundFile x = open(f);
    x.getWorkbook().findSheet("Other", null).setCellValue(0, 0, "changed");
    x.markModified();
    x.save(new FileSource(f, new OpenOptions()));
    x.close();

    try (FileInputStream in = new FileInputStream(f); HSSFWorkbook p = new HSSFWorkbook(in)) {
      assertEquals("changed", p.getSheet("Other").getRow(0).getCell(0).getStringCellValue());
      assertTrue(p.getDirectory().hasEntry("\u0001CompObj"));
    }
  }

  @Test
  public void refusesOtherFiles() throws Exception {
    File text = dir.newFile("text.xls");
    Files.write(text.toPath(), "id;name\n1;a\n".repeat(100).getBytes());
    File noBook = dir.newFile("nobook.xls");
    try (POIFSFileSystem fs = new POIFSFileSystem(); FileOutputStream out = new FileOutputStream(noBook)) {
      fs.createDocument(new ByteArrayInputStream(new byte[5000]), "Contents");
      fs.writeFilesystem(out);
    }
    for (File f : new File[] {text, noBook}) {
      try {
        open(f);
        fail(f.getName());
      } catch (SQLException expected) {
      }
    }
  }
}
