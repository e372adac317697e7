package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;
import com.valsalia.global.IntList;

/**
 * DBCELL (0xD7): the distance back to the first ROW record of a block and, for each row, the
 * distance from the previous row's cells (or the end of the first ROW record) to its cells.
 */
class DbCellRecord extends BiffRecord {
  private int position;
  private int blockStart;
  private int firstRowEnd;
  private IntList cellOffsets;

  protected DbCellRecord(int position, int blockStart, int firstRowEnd, IntList cellOffsets) {
    super(0xD7);
    this.position = position;
    this.blockStart = blockStart;
    this.firstRowEnd = firstRowEnd;
    this.cellOffsets = cellOffsets;
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    DataBuffer b = new DataBuffer(4 + cellOffsets.size() * 2);
    b.writeInt(position - blockStart);
    int last = firstRowEnd;
    for (int i = 0; i < cellOffsets.size(); i++) {
      b.writeShort(cellOffsets.get(i) - last);
      last = cellOffsets.get(i);
    }
    return b.toByteArray();
  }
}
