package com.valsalia.sql.excel;

/**
 * GUTS (0x80): the space taken by row and column outline symbols; none for a new sheet.
 */
class SheetLayout extends BiffRecord {
  protected SheetLayout() {
    super(0x80, new byte[8]);
  }

  protected SheetLayout(int type, byte[] data) {
    super(type, data);
  }
}
