package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;
import com.valsalia.global.ObjectVector;

/**
 * MULBLANK (0xBE): styles of neighbouring empty cells of one row.
 */
class MulBlankRecord extends BiffRecord {
  private ObjectVector cells;
  private SheetBuffer sheet;

  protected MulBlankRecord(ObjectVector cells, SheetBuffer sheet) {
    super(0xBE);
    this.cells = cells;
    this.sheet = sheet;
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    DataBuffer b = new DataBuffer(6 + cells.size() * 2);
    Cell first = (Cell) cells.get(0);
    b.writeShort(first.getRow());
    b.writeShort(first.getColumn());
    for (int i = 0; i < cells.size(); i++) {
      b.writeShort(sheet.getXfIndex((Cell) cells.get(i)));
    }
    b.writeShort(first.getColumn() + cells.size() - 1);
    return b.toByteArray();
  }
}
