package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;

/**
 * <p>
 * Title: BIFF8 report
 * </p>
 * <p>
 * Description: record holding a single short value.
 */
class ShortRecord extends BiffRecord {
  protected short value;

  /**
   * @param t
   *            excel type
   * @param b
   *            record data
   */
  protected ShortRecord(int t, DataBuffer b) {
    super(t);
    // Read as an int and narrowed, so raw values above 32767 become negative.
    this.value = (short) b.readInt(0, 2);
  }

  protected ShortRecord(int t, short value) {
    super(t);
    this.value = value;
  }

  /**
   * Always exactly the two bytes the reading constructor consumes.
   */
  protected byte[] toBytes(BiffWorkbook BiffWorkbook) {
    byte bytes[] = new byte[2];
    com.valsalia.global.ByteCodec.writeInt(this.value, bytes, 0, 2);
    return bytes;
  }
}
