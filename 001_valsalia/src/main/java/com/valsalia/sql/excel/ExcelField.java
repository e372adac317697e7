package com.valsalia.sql.excel;

import java.sql.Types;

/**
 * A sheet column as a table reads it: its name (the header cell or the column letters) and its
 * index. It is text until its cells give it a type.
 */
class ExcelField extends ColumnDescriptor {
  protected ExcelField(String name, int columnIndex) {
    super(columnIndex);
    setName(name);
    setType(Types.VARCHAR);
    setPrecision(255);
  }
}
