package com.valsalia.sql.excel;

/**
 * SCL (0xA0): the zoom of the sheet window as a fraction; getValue gives it in percent.
 */
class PageBreaks extends BiffRecord {
  protected PageBreaks(int type, byte[] data) {
    super(type, data);
  }

  protected int getValue() {
    int den = com.valsalia.global.ByteCodec.readInt(data, 2, 2);
    return den == 0 ? 100 : com.valsalia.global.ByteCodec.readInt(data, 0, 2) * 100 / den;
  }
}
