package com.valsalia.sql.excel;

import com.valsalia.sql.SessionContext;

/**
 * A sheet a statement has opened, with the row its column names are read from.
 */
abstract class ExcelQueryContext extends SessionContext {
  /** The header row, 1-based; 0 when the sheet has none. */
  protected int headerRows;

  protected ExcelQueryContext(String catalogName, String schemaName, String tableName) {
    super(catalogName, schemaName, tableName);
  }
}
