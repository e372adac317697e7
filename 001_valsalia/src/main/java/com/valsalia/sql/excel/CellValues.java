package com.valsalia.sql.excel;

import com.valsalia.global.ValueConverter;

import java.sql.SQLException;

/**
 * Puts values into a row in the form a cell keeps them.
 */
class CellValues {
  /**
   * Streams, Blobs and Clobs are read out, char arrays become text and numbers doubles, as the cell
   * stores them.
   */
  protected static void assign(Object[] row, int pos, Object value) throws SQLException {
    row[pos] = value instanceof Number ? (Object) ((Number) value).doubleValue() : ValueConverter.convert(value, 0, null);
  }
}
