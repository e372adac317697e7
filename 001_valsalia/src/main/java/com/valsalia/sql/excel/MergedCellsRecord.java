package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;
import com.valsalia.global.ObjectVector;

/**
 * MERGEDCELLS (0xE5): a count, then each merged range as first row, last row, first column and
 * last column.
 */
class MergedCellsRecord extends BiffRecord {
  protected ObjectVector ranges;

  protected MergedCellsRecord(ObjectVector ranges, int start, int count) {
    super(0xE5);
    this.ranges = new ObjectVector(count);
    for (int i = start; i < start + count; i++) this.ranges.add(ranges.get(i));
  }

  protected MergedCellsRecord(DataBuffer b) {
    super(0xE5);
    int n = b.readInt(0, 2);
    ranges = new ObjectVector(n);
    for (int i = 0, o = 2; i < n; i++, o += 8) {
      ranges.add(new RangeRecord(b.readInt(o, 2), b.readInt(o + 4, 2), b.readInt(o + 2, 2),
          b.readInt(o + 6, 2)));
    }
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    DataBuffer b = new DataBuffer(2 + ranges.size() * 8);
    b.writeShort(ranges.size());
    for (int i = 0; i < ranges.size(); i++) {
      RangeRecord r = (RangeRecord) ranges.get(i);
      b.writeShort(r.firstRow);
      b.writeShort(r.lastRow);
      b.writeShort(r.firstColumn);
      b.writeShort(r.lastColumn);
    }
    return b.toByteArray();
  }
}
