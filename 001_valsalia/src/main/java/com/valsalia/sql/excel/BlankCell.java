package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;

/**
 * BLANK (0x201): a cell with a style and no value.
 */
class BlankCell extends CellRecord {
  protected BlankCell(Cell cell, int xfIndex) {
    super(0x201, cell.getRow(), cell.getColumn(), xfIndex);
  }

  /**
   * A blank cell, or a styled cell value without a value.
   */
  protected static boolean isBlank(Cell cell) {
    return cell instanceof BlankCell || cell instanceof CellPosition && cell.getValue() == null
        && CellPosition.isSupportedReference(cell);
  }

  public Object getValue() {
    return null;
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    DataBuffer b = new DataBuffer(6);
    writeHeader(b);
    return b.toByteArray();
  }
}
