package com.valsalia.sql.excel;

import static org.junit.Assert.assertEquals;

import com.valsalia.storage.FileSource;
import com.valsalia.storage.OpenOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.usermodel.HSSFHyperlink;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The record rules the workbook jobs rest on, each checked by saving through this code and
 * reading back with Apache POI.
 */
public class SheetRulesTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  File write(HSSFWorkbook wb) throws Exception {
    File f = dir.newFile();
    try (FileOutputStream out = new FileOutputStream(f)) {
      wb.write(out);
    }
    return f;
  }

  static HSSFSheet saveAndRead(XlsCompoundFile x, File f) throws Exception {
    x.markModified();
    x.save(new FileSource(f, new OpenOptions()));
    x.close();
    try (FileInputStream in = new FileInputStream(f)) {
      return new HSSFWorkbook(in).getSheetAt(0);
    }
  }

  /** numbers written in each RK form (integer, hundredths, short double) and as NUMBER */
  @Test
  public void numbersKeepTheirValueInEveryForm() throws Exception {
    HSSFWorkbook wb = new HSSFWorkbook();
    wb.createSheet("S");
    File f = write(wb);
    XlsCompoundFile x = XlsWorkbookTest.open(f);
    double[] values = {0, -5, 536870911, 536870912, -1e10, 12.34, -0.01, 0.5, 1.0 / 3, 1e300};
    SheetBuffer s = x.getWorkbook().findSheet("S", null);
    for (int i = 0; i < values.length; i++) {
      s.setCellValue(0, i, Double.valueOf(values[i]));
      s.setCellValue(i + 1, 0, Double.valueOf(values[i]));
    }
    HSSFSheet p = saveAndRead(x, f);
    for (int i = 0; i < values.length; i++) {
      assertEquals(values[i], p.getRow(0).getCell(i).getNumericCellValue(), 0);
      assertEquals(values[i], p.getRow(i + 1).getCell(0).getNumericCellValue(), 0);
    }
  }

  /** a width set inside a range of columns applies to that column only */
  @Test
  public void columnWidthSplitsItsRange() throws Exception {
    HSSFWorkbook wb = new HSSFWorkbook();
    HSSFSheet s = wb.createSheet("S");
    for (int i = 0; i < 5; i++) s.setColumnWidth(i, 12 * 256);
    File f = write(wb);
    XlsCompoundFile x = XlsWorkbookTest.open(f);
    x.getWorkbook().findSheet("S", null).setColumnWidth(2, 30);
    HSSFSheet p = saveAndRead(x, f);
    int[] expected = {12, 12, 30, 12, 12};
    for (int i = 0; i < 5; i++) assertEquals(expected[i] * 256, p.getColumnWidth(i));
  }

  /** a column removed from inside a range of widths leaves the range one column shorter */
  @Test
  public void removedColumnShortensItsRange() throws Exception {
    HSSFWorkbook wb = new HSSFWorkbook();
    HSSFSheet s = wb.createSheet("S");
    for (int i = 0; i < 4; i++) s.setColumnWidth(i, 12 * 256);
    s.setColumnWidth(4, 30 * 256);
    File f = write(wb);
    XlsCompoundFile x = XlsWorkbookTest.open(f);
    x.getWorkbook().findSheet("S", null).removeColumn(1);
    HSSFSheet p = saveAndRead(x, f);
    int[] expected = {12, 12, 12, 30};
    for (int i = 0; i < 4; i++) assertEquals(expected[i] * 256, p.getColumnWidth(i));
    assertEquals(p.getDefaultColumnWidth() * 256, p.getColumnWidth(4));
  }

  /** a file link stays a file link when this code reads what it wrote itself */
  @Test
  public void fileLinkSurvivesTwoSaves() throws Exception {
    HSSFWorkbook wb = new HSSFWorkbook();
    HSSFSheet s = wb.createSheet("S");
    HSSFHyperlink link = wb.getCreationHelper().createHyperlink(HyperlinkType.FILE);
    link.setAddress("docs\\report.xls");
    s.createRow(0).createCell(0).setHyperlink(link);
    File f = write(wb);
    saveAndRead(XlsWorkbookTest.open(f), f);
    HSSFSheet p = saveAndRead(XlsWorkbookTest.open(f), f);
    assertEquals("docs\\report.xls", p.getRow(0).getCell(0).getHyperlink().getAddress());
  }

  /** a link to a folder above the workbook is saved */
  @Test
  public void parentFolderLinkIsSaved() throws Exception {
    HSSFWorkbook wb = new HSSFWorkbook();
    HSSFSheet s = wb.createSheet("S");
    HSSFHyperlink link = wb.getCreationHelper().createHyperlink(HyperlinkType.FILE);
    link.setAddress("../..");
    s.createRow(0).createCell(0).setHyperlink(link);
    File f = write(wb);
    HSSFSheet p = saveAndRead(XlsWorkbookTest.open(f), f);
    assertEquals(HyperlinkType.FILE, p.getRow(0).getCell(0).getHyperlink().getType());
  }

  /** a second save in the same session still finds the small streams and keeps both changes */
  @Test
  public void secondSaveKeepsSmallStreams() throws Exception {
    HSSFWorkbook wb = new HSSFWorkbook();
    wb.createSheet("S");
    wb.createInformationProperties();
    wb.getSummaryInformation().setAuthor("me");
    File f = write(wb);
    XlsCompoundFile x = XlsWorkbookTest.open(f);
    SheetBuffer s = x.getWorkbook().findSheet("S", null);
    s.setCellValue(0, 0, "one");
    x.markModified();
    x.save(new FileSource(f, new OpenOptions()));
    s.setCellValue(1, 0, "two");
    HSSFSheet p = saveAndRead(x, f);
    assertEquals("me", p.getWorkbook().getSummaryInformation().getAuthor());
    assertEquals("one", p.getRow(0).getCell(0).getStringCellValue());
    assertEquals("two", p.getRow(1).getCell(0).getStringCellValue());
  }
}
