package com.valsalia.sql.excel;

/**
 * A block of cells from firstRow/firstColumn to lastRow/lastColumn, both ends included. It
 * follows inserted and removed rows and columns.
 */
class RangeRecord {
  protected int firstRow;
  protected int lastRow;
  protected int firstColumn;
  protected int lastColumn;

  protected RangeRecord(int firstRow, int firstColumn, int lastRow, int lastColumn) {
    this.firstRow = firstRow;
    this.firstColumn = firstColumn;
    this.lastRow = lastRow;
    this.lastColumn = lastColumn;
  }

  protected boolean sameAs(RangeRecord r) {
    return firstRow == r.firstRow && lastRow == r.lastRow && firstColumn == r.firstColumn
        && lastColumn == r.lastColumn;
  }

  protected void updateRow(int r) {
    firstRow = r;
  }

  protected void updateFirstColumn(int c) {
    firstColumn = c;
  }

  protected void updateLastColumn(int c) {
    lastColumn = c;
  }

  protected void shiftForInsertedRow(int index) {
    if (firstRow >= index) firstRow++;
    if (lastRow >= index) lastRow++;
  }

  protected void shiftForRemovedRow(int index) {
    if (firstRow > index) firstRow--;
    if (lastRow >= index && lastRow > firstRow) lastRow--;
  }

  protected void shiftForInsertedColumn(int index) {
    if (firstColumn >= index) firstColumn++;
    if (lastColumn >= index) lastColumn++;
  }

  protected void shiftForRemovedColumn(int index) {
    if (firstColumn > index) firstColumn--;
    if (lastColumn >= index && lastColumn > firstColumn) lastColumn--;
  }
}
