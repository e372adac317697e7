package com.valsalia.sql.excel;

import com.valsalia.global.ObjectVector;
import com.valsalia.sql.AbstractTable;
import com.valsalia.sql.Statement2;

/**
 * A sheet as one statement has opened it, with the row its column names are read from.
 */
class ExcelQueryContext extends AbstractTable {
  /** The header row, 1-based; 0 when the sheet has none. */
  protected int headerRows;

  /** The statement holds the sheet's ExcelTable already. */
  protected ExcelQueryContext(Statement2 statement, String sheet) {
    super(statement, sheet);
    headerRows = ((ExcelTable) statement.getTable()).headerRow;
  }

  protected int getHeaderRows() {
    return headerRows;
  }

  /** A sheet has no indexes. */
  protected ObjectVector getIndices(int kind, boolean unique, String charset) {
    return new ObjectVector();
  }
}
