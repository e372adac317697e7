package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;

/**
 * LABEL (0x204): a cell holding its text itself rather than a shared-string index.
 */
class LabelCell extends CellRecord {
  private String value;

  protected LabelCell(Cell cell, int xfIndex, String value) {
    super(0x204, cell.getRow(), cell.getColumn(), xfIndex);
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    DataBuffer b = new DataBuffer(9 + value.length() * 2);
    writeHeader(b);
    BiffWorkbook.writeText(b, value, workbook);
    return b.toByteArray();
  }
}
