package com.valsalia.sql.excel;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The Excel driver's main prints the evaluation banner.
 */
public class ExcelDriverTest {
  @Test
  public void mainPrintsTheBanner() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      ExcelDriver.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    assertTrue(printed.toString(), printed.toString().contains("Excel JDBC3.0 Driver (Version 2.2.193) For Evaluation Purpose"));
  }
}
