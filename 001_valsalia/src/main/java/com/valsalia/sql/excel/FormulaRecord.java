package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;

/**
 * FORMULA (0x06): a cell with its formula, kept as read, and the cached result in bytes 6-13.
 * A result whose last two bytes are 0xFFFF is not a number: type byte 0 text (the STRING record
 * after it holds the text), 1 boolean, 2 error, 3 empty text.
 */
class FormulaRecord extends CellRecord {
  private Object value;
  private int type;
  /** the SHRFMLA, ARRAY or TABLE record that followed the formula, written after it again */
  protected BiffRecord shared;

  protected FormulaRecord(int t, DataBuffer b, BiffWorkbook workbook) {
    super(t, b);
    data = b.toByteArray();
    if (b.readInt(12, 2) != 0xFFFF) {
      value = workbook.numberValue(
          Double.longBitsToDouble(com.valsalia.global.ByteCodec.readLong(data, 6, 8)), xfIndex);
      type = value instanceof java.util.Date ? 93 : 8;
    } else if (data[6] == 0 || data[6] == 3) {
      value = "";
      type = 12;
    } else if (data[6] == 1) {
      value = Boolean.valueOf(data[8] != 0);
      type = 16;
    }
  }

  /** the text of a STRING record that follows a text formula */
  protected void setText(String text) {
    value = text;
  }

  protected boolean hasChanged() {
    return false;
  }

  public Object getValue() {
    return value;
  }

  public int getType() {
    return type;
  }

  protected void write(DataBuffer out, BiffWorkbook workbook) {
    super.write(out, workbook);
    if (shared != null) shared.write(out, workbook);
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    byte[] b = data.clone();
    com.valsalia.global.ByteCodec.writeInt(row, b, 0, 2);
    com.valsalia.global.ByteCodec.writeInt(column, b, 2, 2);
    com.valsalia.global.ByteCodec.writeInt(xfIndex, b, 4, 2);
    return b;
  }
}
