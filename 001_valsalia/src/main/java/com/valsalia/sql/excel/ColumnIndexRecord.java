package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;
import com.valsalia.global.IntList;

/**
 * VERTICALPAGEBREAKS (0x1A): the columns a new page starts at.
 */
class ColumnIndexRecord extends BiffRecord {
  protected IntList columns = new IntList();

  protected ColumnIndexRecord(DataBuffer b, BiffWorkbook workbook) {
    super(0x1A);
    int step = workbook.isBiff8() ? 6 : 2;
    for (int i = 0, n = b.readInt(0, 2); i < n; i++) columns.add(b.readInt(2 + i * step, 2));
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    return RowIndexRecord.toBytes(columns, 65535, workbook);
  }
}
