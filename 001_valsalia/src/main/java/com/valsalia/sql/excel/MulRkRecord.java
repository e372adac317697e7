package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;
import com.valsalia.global.ObjectVector;

/**
 * MULRK (0xBD): RK numbers of neighbouring cells of one row, each with its style.
 */
class MulRkRecord extends BiffRecord {
  private ObjectVector cells;
  private SheetBuffer sheet;

  /**
   * @param cells pairs {Cell, Integer rk}, in column order
   */
  protected MulRkRecord(ObjectVector cells, SheetBuffer sheet) {
    super(0xBD);
    this.cells = cells;
    this.sheet = sheet;
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    DataBuffer b = new DataBuffer(6 + cells.size() * 6);
    Cell first = (Cell) ((Object[]) cells.get(0))[0];
    b.writeShort(first.getRow());
    b.writeShort(first.getColumn());
    for (int i = 0; i < cells.size(); i++) {
      Object[] pair = (Object[]) cells.get(i);
      b.writeShort(sheet.getXfIndex((Cell) pair[0]));
      b.writeInt(((Number) pair[1]).intValue());
    }
    b.writeShort(first.getColumn() + cells.size() - 1);
    return b.toByteArray();
  }
}
