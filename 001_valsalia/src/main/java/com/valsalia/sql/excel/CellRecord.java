package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;

/**
 * A cell record: row, column and style index in its first six bytes.
 */
abstract class CellRecord extends BiffRecord implements Cell {
  protected int row;
  protected int column;
  protected int xfIndex;

  protected CellRecord(int type, DataBuffer b) {
    super(type);
    this.row = b.readInt(0, 2);
    this.column = b.readInt(2, 2);
    this.xfIndex = b.readInt(4, 2);
  }

  protected CellRecord(int type, int row, int column, int xfIndex) {
    super(type);
    this.row = row;
    this.column = column;
    this.xfIndex = xfIndex;
  }

  protected void writeHeader(DataBuffer b) {
    b.writeShort(row);
    b.writeShort(column);
    b.writeShort(xfIndex);
  }

  public int getRow() {
    return row;
  }

  public int getColumn() {
    return column;
  }

  /** the java.sql.Types code of the value; 0 when there is none */
  public int getType() {
    return com.valsalia.sql.common.CursorSource.typeOf(getValue());
  }

  public void shiftForInsertedRow(int index) {
    if (row >= index) row++;
  }

  public void shiftForRemovedRow(int index) {
    if (row > index) row--;
  }

  public void shiftForInsertedColumn(int index) {
    if (column >= index) column++;
  }

  public void shiftForRemovedColumn(int index) {
    if (column > index) column--;
  }
}
