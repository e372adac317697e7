package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;

/**
 * COLINFO (0x7D): width (in characters), style and flags of a range of columns. defaultType
 * keeps the SQL type guessed for a one-column range.
 */
class ColumnInfo extends BiffRecord {
  protected int firstColumn;
  protected int lastColumn;
  protected int width;
  protected int xfIndex = 15;
  protected int defaultType = -80298029;
  private int flags;
  /** the width in 1/256 characters as read, kept while width is unchanged */
  private int units;

  protected ColumnInfo(int column, int width, BiffWorkbook workbook) {
    super(0x7D);
    this.firstColumn = column;
    this.lastColumn = column;
    this.width = width;
  }

  protected ColumnInfo(ColumnInfo c, int first, int last) {
    super(0x7D);
    this.firstColumn = first;
    this.lastColumn = last;
    this.width = c.width;
    this.units = c.units;
    this.xfIndex = c.xfIndex;
    this.flags = c.flags;
  }

  protected ColumnInfo(DataBuffer b) {
    super(0x7D);
    firstColumn = b.readInt(0, 2);
    lastColumn = b.readInt(2, 2);
    units = b.readInt(4, 2);
    width = units / 256;
    xfIndex = b.readInt(6, 2);
    flags = b.readInt(8, 2);
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    DataBuffer b = new DataBuffer(12);
    b.writeShort(firstColumn);
    b.writeShort(lastColumn);
    b.writeShort(units / 256 == width ? units : width * 256);
    b.writeShort(xfIndex);
    b.writeShort(flags);
    b.writeShort(0);
    return b.toByteArray();
  }
}
