package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;

/**
 * INDEX (0x20B): the row range of a sheet, the stream position of its DEFCOLWIDTH record and of
 * the DBCELL record of every block of 32 rows.
 */
class IndexRecord extends BiffRecord {
  protected int recordOffset;
  protected int defColWidthOffset;
  private int rowCount;
  private int[] dbCellOffsets;

  protected IndexRecord(int rowCount) {
    super(0x20B);
    this.rowCount = rowCount;
    this.dbCellOffsets = new int[(rowCount + 31) / 32];
  }

  protected void setDbCellOffset(int block, int position) {
    dbCellOffsets[block] = position;
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    DataBuffer b = new DataBuffer(16 + dbCellOffsets.length * 4);
    b.writeInt(0);
    if (workbook.isBiff8()) {
      b.writeInt(0);
      b.writeInt(rowCount);
    } else {
      b.writeShort(0);
      b.writeShort(rowCount);
    }
    b.writeInt(defColWidthOffset);
    for (int i = 0; i < dbCellOffsets.length; i++) {
      b.writeInt(dbCellOffsets[i]);
    }
    return b.toByteArray();
  }
}
