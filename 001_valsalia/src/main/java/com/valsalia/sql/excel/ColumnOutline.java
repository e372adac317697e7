package com.valsalia.sql.excel;

/**
 * DEFAULTROWHEIGHT (0x225): the height of rows without a ROW record, 255 twips for a new sheet.
 */
class ColumnOutline extends BiffRecord {
  protected ColumnOutline() {
    super(0x225, new byte[] {0, 0, (byte) 0xFF, 0});
  }

  protected ColumnOutline(int type, byte[] data) {
    super(type, data);
  }
}
