package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;

/**
 * SELECTION (0x1D): the active cell of one pane, selected alone.
 */
class SelectionRecord extends BiffRecord {
  private byte pane;
  private int column;
  private int row;

  protected SelectionRecord(byte pane, int column, int row) {
    super(0x1D);
    this.pane = pane;
    this.column = column;
    this.row = row;
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    DataBuffer b = new DataBuffer(15);
    b.writeByte(pane);
    b.writeShort(row);
    b.writeShort(column);
    b.writeShort(0);
    b.writeShort(1);
    b.writeShort(row);
    b.writeShort(row);
    b.writeByte(column);
    b.writeByte(column);
    return b.toByteArray();
  }
}
