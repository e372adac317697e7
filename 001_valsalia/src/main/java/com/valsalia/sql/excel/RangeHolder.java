package com.valsalia.sql.excel;

/**
 * Something placed on a block of cells whose bounds can be set one by one.
 */
interface RangeHolder {
  void setFirstRow(int r);

  void setLastRow(int r);

  void setFirstColumn(int c);

  void setLastColumn(int c);
}
