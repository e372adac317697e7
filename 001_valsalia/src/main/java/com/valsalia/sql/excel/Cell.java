package com.valsalia.sql.excel;

/**
 * A cell of a sheet: its place, its value and the java.sql.Types code of that value (0 for an
 * empty cell). The place follows inserted and removed rows and columns.
 */
interface Cell {
  int getRow();

  int getColumn();

  Object getValue();

  int getType();

  void shiftForInsertedRow(int index);

  void shiftForRemovedRow(int index);

  void shiftForInsertedColumn(int index);

  void shiftForRemovedColumn(int index);
}
