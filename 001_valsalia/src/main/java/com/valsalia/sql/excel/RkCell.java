package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;

/**
 * RK (0x27E): a number packed into 30 bits. Bit 1 marks a signed integer in bits 2-31, otherwise
 * bits 2-31 are the high bits of a double; bit 0 marks the value as multiplied by 100.
 */
class RkCell extends CellRecord {
  private Object value;
  protected int rk;

  protected RkCell(Cell cell, int xfIndex, int rk) {
    super(0x27E, cell.getRow(), cell.getColumn(), xfIndex);
    this.value = cell.getValue();
    this.rk = rk;
  }

  public Object getValue() {
    return value;
  }

  protected static double decode(int rk) {
    double d = (rk & 2) != 0 ? (double) (rk >> 2)
        : Double.longBitsToDouble(((long) (rk & 0xFFFFFFFC)) << 32);
    return (rk & 1) != 0 ? d / 100 : d;
  }

  /**
   * Puts the RK form of a number or date cell into out[0] when the value survives it exactly.
   * Records other than number cells keep their own form.
   */
  protected static boolean tryEncode(int[] out, Cell cell, BiffWorkbook workbook) {
    if (cell == null || cell instanceof CellRecord && !(cell instanceof RkCell || cell instanceof NumberCell)) {
      return false;
    }
    Object v = cell.getValue();
    if (!(v instanceof Number || v instanceof java.util.Date)) {
      return false;
    }
    double d = NumberCell.toSerial(v);
    for (int scaled = 0; scaled < 2; scaled++) {
      double x = scaled == 0 ? d : d * 100;
      if (x == Math.rint(x) && Math.abs(x) < (1 << 29)) {
        out[0] = ((int) x << 2) | 2 | scaled;
      } else {
        long bits = Double.doubleToLongBits(x);
        if ((bits & 0x3FFFFFFFFL) != 0) continue;
        out[0] = (int) (bits >>> 32) | scaled;
      }
      if (decode(out[0]) == d) return true;
    }
    return false;
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    DataBuffer b = new DataBuffer(10);
    writeHeader(b);
    b.writeInt(rk);
    return b.toByteArray();
  }
}
