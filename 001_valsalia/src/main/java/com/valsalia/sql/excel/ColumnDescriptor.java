package com.valsalia.sql.excel;

import com.valsalia.sql.common.Column;

/**
 * A column of a sheet: its index, with the SQL type, precision and format guessed from its cells.
 */
class ColumnDescriptor extends Column {
  protected int columnIndex;

  protected ColumnDescriptor(int columnIndex) {
    this.columnIndex = columnIndex;
  }
}
