package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;

/**
 * ROW (0x208): a row's index, its cell count (one past the last column), height in twips, flags
 * and, when formatted, its style.
 */
class RowRecord extends BiffRecord {
  protected static final int DEFAULT_HEIGHT = 255;

  protected int rowIndex;
  protected int cellCount;
  protected int xfIndex = 15;
  private int height;
  private int flags = 0x100;

  protected RowRecord(int row, int height, boolean hidden) {
    super(0x208);
    this.rowIndex = row;
    setHeight(height);
    setHidden(hidden);
  }

  protected RowRecord(DataBuffer b) {
    super(0x208);
    rowIndex = b.readInt(0, 2);
    cellCount = b.readInt(4, 2);
    height = b.readInt(6, 2);
    flags = b.readInt(12, 2);
    xfIndex = b.readInt(14, 2) & 0xFFF;
  }

  protected void setHeight(int h) {
    height = h & 0x7FFF;
    if (height != DEFAULT_HEIGHT) flags |= 0x40;
  }

  protected void setHidden(boolean hidden) {
    flags = hidden ? flags | 0x20 : flags & ~0x20;
  }

  protected boolean isFormatted() {
    return (flags & 0x80) != 0;
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    DataBuffer b = new DataBuffer(16);
    b.writeShort(rowIndex);
    b.writeShort(0);
    b.writeShort(cellCount);
    b.writeShort(height);
    b.writeShort(0);
    b.writeShort(0);
    b.writeShort(flags);
    b.writeShort(xfIndex);
    return b.toByteArray();
  }
}
