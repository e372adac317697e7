package com.valsalia.sql.excel;

/**
 * A record holding one IEEE double (DELTA and the four page margins).
 */
class DoubleRecord extends BiffRecord {
  protected double value;

  protected DoubleRecord(int type, double value) {
    super(type);
    this.value = value;
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    byte[] b = new byte[8];
    com.valsalia.global.ByteCodec.writeLong(Double.doubleToLongBits(value), b, 0, 8);
    return b;
  }
}
