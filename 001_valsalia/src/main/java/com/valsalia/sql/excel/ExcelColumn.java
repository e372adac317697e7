package com.valsalia.sql.excel;

import com.valsalia.sql.ColumnContainer;
import com.valsalia.sql.TypedColumn;

/**
 * A sheet column as one statement accesses it, over the field that names and types it.
 */
class ExcelColumn extends TypedColumn {
  protected final ExcelField field;

  protected ExcelColumn(ColumnContainer source, int index, ColumnContainer owner, ExcelField field, String charset) {
    super(source, index, owner, field.columnIndex, null, field, charset);
    this.field = field;
  }
}
