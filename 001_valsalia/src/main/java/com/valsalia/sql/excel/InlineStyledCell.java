package com.valsalia.sql.excel;

/**
 * A cell value with a style of its own that the workbook does not hold yet.
 */
class InlineStyledCell extends CellPosition {
  protected XFRecord xf;

  protected InlineStyledCell(int row, int column, Object value, XFRecord xf) {
    super(row, column, value);
    this.xf = xf;
  }
}
