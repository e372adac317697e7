package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;

/**
 * A record holding one string: HEADER (0x14), FOOTER (0x15) or the STRING result of a formula
 * (0x207). A null string gives an empty body.
 */
class StringRecord extends BiffRecord {
  protected String value;

  protected StringRecord(int type, String value) {
    super(type);
    this.value = value;
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    DataBuffer b = new DataBuffer(16);
    if (value != null && (recordType == 0x207 || workbook.isBiff8())) {
      BiffWorkbook.writeText(b, value, workbook);
    } else if (value != null) {
      // BIFF5 HEADER and FOOTER text has a one-byte count
      byte[] bytes = value.getBytes(java.nio.charset.Charset.forName(workbook.charsetName()));
      b.writeByte(bytes.length);
      b.write(bytes);
    }
    return b.toByteArray();
  }
}
