package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;

/**
 * A BIFF record: a two-byte type, a two-byte length and the body. A record read without a class
 * of its own keeps its body as it was and writes it back unchanged.
 */
class BiffRecord {
  /** longest body of one record; the rest goes into CONTINUE records */
  protected static final int MAX_BODY = 8224;

  protected int recordType;
  protected byte[] data;

  protected BiffRecord(int type) {
    this.recordType = type;
  }

  protected BiffRecord(int type, byte[] data) {
    this.recordType = type;
    this.data = data;
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    return data;
  }

  /**
   * Writes the header and the body; a body longer than MAX_BODY is split into CONTINUE records.
   */
  protected void write(DataBuffer out, BiffWorkbook workbook) {
    byte[] body = toBytes(workbook);
    int type = recordType;
    int offset = 0;
    do {
      int len = Math.min(MAX_BODY, body.length - offset);
      out.writeShort(type);
      out.writeShort(len);
      out.write(body, offset, len);
      offset += len;
      type = 0x3C;
    } while (offset < body.length);
  }
}
