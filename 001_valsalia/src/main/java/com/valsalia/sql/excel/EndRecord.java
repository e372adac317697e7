package com.valsalia.sql.excel;

/**
 * PHONETICINFO (0xEF): the phonetic settings of a BIFF8 sheet, written after the selection.
 */
class EndRecord extends BiffRecord {
  protected EndRecord() {
    super(0xEF, new byte[] {0, 0, 0x37, 0, 0, 0});
  }

  protected EndRecord(int type, byte[] data) {
    super(type, data);
  }
}
