package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;

/**
 * DIMENSIONS (0x200): the used rows and columns, written as 0 to rowCount and 0 to columnCount.
 */
class DimensionRecord extends BiffRecord {
  protected int rowCount;
  protected int columnCount;

  protected DimensionRecord(int rowCount, int columnCount) {
    super(0x200);
    this.rowCount = rowCount;
    this.columnCount = columnCount;
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    DataBuffer b = new DataBuffer(14);
    if (workbook.isBiff8()) {
      b.writeInt(0);
      b.writeInt(rowCount);
    } else {
      b.writeShort(0);
      b.writeShort(rowCount);
    }
    b.writeShort(0);
    b.writeShort(columnCount);
    b.writeShort(0);
    return b.toByteArray();
  }
}
