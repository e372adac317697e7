package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;
import com.valsalia.global.IntList;

/**
 * HORIZONTALPAGEBREAKS (0x1B): the rows a new page starts at.
 */
class RowIndexRecord extends BiffRecord {
  protected IntList rows = new IntList();

  protected RowIndexRecord(DataBuffer b, BiffWorkbook workbook) {
    super(0x1B);
    int step = workbook.isBiff8() ? 6 : 2;
    for (int i = 0, n = b.readInt(0, 2); i < n; i++) rows.add(b.readInt(2 + i * step, 2));
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    return toBytes(rows, 255, workbook);
  }

  /**
   * A count, then for each break its index and, in BIFF8, the span 0..end it runs across.
   */
  protected static byte[] toBytes(IntList breaks, int end, BiffWorkbook workbook) {
    DataBuffer b = new DataBuffer(2 + breaks.size() * 6);
    b.writeShort(breaks.size());
    for (int i = 0; i < breaks.size(); i++) {
      b.writeShort(breaks.get(i));
      if (workbook.isBiff8()) {
        b.writeShort(0);
        b.writeShort(end);
      }
    }
    return b.toByteArray();
  }
}
