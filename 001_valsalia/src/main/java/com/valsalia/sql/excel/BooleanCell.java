package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;

/**
 * BOOLERR (0x205): a cell holding a boolean, or an error code, which reads as no value.
 */
class BooleanCell extends CellRecord {
  private Object value;

  protected BooleanCell(Cell cell, int xfIndex) {
    super(0x205, cell.getRow(), cell.getColumn(), xfIndex);
    this.value = cell.getValue();
  }

  public Object getValue() {
    return value;
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    DataBuffer b = new DataBuffer(8);
    writeHeader(b);
    b.writeByte(Boolean.TRUE.equals(value) ? 1 : 0);
    b.writeByte(0);
    return b.toByteArray();
  }
}
