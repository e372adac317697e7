package com.valsalia.sql.excel;

/**
 * WSBOOL (0x81): the sheet option flags.
 */
class SheetOptions extends BiffRecord {
  protected int flags;

  protected SheetOptions(int flags) {
    super(0x81);
    this.flags = flags;
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    return new byte[] {(byte) flags, (byte) (flags >> 8)};
  }
}
