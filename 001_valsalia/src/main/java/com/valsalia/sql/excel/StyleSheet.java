package com.valsalia.sql.excel;

/**
 * WINDOW2 (0x23E): how the sheet window shows grid lines, headers and zeros. A new sheet shows
 * them all.
 */
class StyleSheet extends BiffRecord {
  protected StyleSheet(BiffWorkbook workbook) {
    super(0x23E, workbook.isBiff8()
        ? new byte[] {(byte) 0xB6, 0x06, 0, 0, 0, 0, 0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
        : new byte[] {(byte) 0xB6, 0x06, 0, 0, 0, 0, 0, 0, 0, 0});
  }

  protected StyleSheet(int type, byte[] data) {
    super(type, data);
  }
}
