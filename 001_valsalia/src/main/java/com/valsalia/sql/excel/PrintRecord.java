package com.valsalia.sql.excel;

/**
 * SETUP (0xA1): paper size, scale, first page number, fit, resolution and the header and footer
 * margins of printing. A new sheet gets letter paper at 100 percent.
 */
class PrintRecord extends BiffRecord {
  protected PrintRecord(BiffWorkbook workbook) {
    super(0xA1, new byte[] {1, 0, 100, 0, 1, 0, 1, 0, 1, 0, 2, 0, 44, 1, 44, 1,
        0, 0, 0, 0, 0, 0, (byte) 0xE0, 0x3F, 0, 0, 0, 0, 0, 0, (byte) 0xE0, 0x3F, 1, 0});
  }

  protected PrintRecord(int type, byte[] data) {
    super(type, data);
  }
}
