package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;

import java.util.Date;
import java.util.TimeZone;

/**
 * NUMBER (0x203): a cell holding an IEEE double. A date is stored as its serial number: days
 * since 1899-12-30 in local time, the time of day as the fraction.
 */
class NumberCell extends CellRecord {
  private static final long DAY = 86400000L;
  /** serial number of 1970-01-01 */
  private static final int EPOCH = 25569;

  private Object value;

  protected NumberCell(Cell cell, int xfIndex) {
    super(0x203, cell.getRow(), cell.getColumn(), xfIndex);
    this.value = cell.getValue();
  }

  public Object getValue() {
    return value;
  }

  protected static double toSerial(Object v) {
    if (v instanceof Date) {
      long t = ((Date) v).getTime();
      return (t + TimeZone.getDefault().getOffset(t)) / (double) DAY + EPOCH;
    }
    return ((Number) v).doubleValue();
  }

  protected static Date toDate(double serial) {
    long t = Math.round((serial - EPOCH) * DAY);
    return new java.sql.Timestamp(t - TimeZone.getDefault().getOffset(t - TimeZone.getDefault().getOffset(t)));
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    DataBuffer b = new DataBuffer(14);
    writeHeader(b);
    b.writeLong(Double.doubleToLongBits(toSerial(value)));
    return b.toByteArray();
  }
}
