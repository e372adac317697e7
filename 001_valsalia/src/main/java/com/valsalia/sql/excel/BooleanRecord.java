package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;

/**
 * A record holding one two-byte flag (ITERATION, SAVERECALC, PRINTHEADERS, HCENTER, PROTECT...).
 */
class BooleanRecord extends BiffRecord {
  protected boolean value;

  protected BooleanRecord(int type, boolean value) {
    super(type);
    this.value = value;
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    return new byte[] {(byte) (value ? 1 : 0), 0};
  }
}
