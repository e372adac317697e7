package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;

/**
 * TXO (0x1B6): the text box of a drawing object, followed by a CONTINUE with the text and one
 * with its two formatting runs.
 */
class TextObject extends BiffRecord {
  protected String text;

  protected TextObject(String text) {
    super(0x1B6);
    this.text = text;
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    DataBuffer b = new DataBuffer(18);
    b.writeShort(0x212);
    b.setLength(10);
    b.writeShort(text.length());
    b.writeShort(16);
    b.setLength(18);
    return b.toByteArray();
  }

  protected void write(DataBuffer out, BiffWorkbook workbook) {
    super.write(out, workbook);
    DataBuffer t = new DataBuffer(1 + text.length() * 2);
    BiffStringUtil.writeString(t, text);
    new BiffRecord(0x3C, t.toByteArray()).write(out, workbook);
    byte[] runs = new byte[16];
    com.valsalia.global.ByteCodec.writeInt(text.length(), runs, 8, 2);
    new BiffRecord(0x3C, runs).write(out, workbook);
  }
}
