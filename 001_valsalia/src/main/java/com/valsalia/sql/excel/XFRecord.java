package com.valsalia.sql.excel;

import com.valsalia.global.ByteCodec;
import com.valsalia.global.DataBuffer;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;

/**
 * XF (0xE0): a cell style. In BIFF8 its 20 bytes hold the font and number format indexes, the
 * parent style, alignment, rotation, indent, the four borders (style and colour of each side) and
 * the fill. Border sides: 1 all, 2 top, 3 bottom, 4 left, 5 right.
 */
class XFRecord extends BiffRecord {
  /** built-in number formats by index; the date ones are 14-22 and 45-47 */
  private static final String[] BUILT_IN = {"General", "0", "0.00", "#,##0", "#,##0.00", null, null,
      null, null, "0%", "0.00%", "0.00E+00"};
  /** bit position of each side's style in bytes 10-11, and of its colour in bytes 12-17 */
  private static final int[] STYLE_SHIFT = {0, 0, 8, 12, 0, 4};
  private static final int[] COLOR_POS = {0, 0, 14, 14, 12, 12};
  private static final int[] COLOR_SHIFT = {0, 0, 0, 7, 0, 7};

  protected int parentXf;
  protected int formatIndex;
  protected boolean extendBorders;
  private BiffWorkbook workbook;

  protected XFRecord(DataBuffer b, BiffWorkbook workbook) {
    super(0xE0, b.toByteArray());
    this.workbook = workbook;
    formatIndex = b.readInt(2, 2);
    parentXf = b.readInt(4, 2) >> 4;
    extendBorders = (data[9] & 0x10) != 0;
  }

  protected XFRecord(XFRecord xf) {
    super(0xE0, xf.data.clone());
    workbook = xf.workbook;
    parentXf = xf.parentXf;
    formatIndex = xf.formatIndex;
    extendBorders = xf.extendBorders;
  }

  private int bits(int pos, int shift, int mask) {
    return (ByteCodec.readInt(data, pos, 4 - pos / 18 * 2) >>> shift) & mask;
  }

  private void setBits(int pos, int shift, int mask, int v) {
    int len = 4 - pos / 18 * 2;
    int old = ByteCodec.readInt(data, pos, len);
    ByteCodec.writeInt(old & ~(mask << shift) | (v & mask) << shift, data, pos, len);
  }

  protected boolean hasBorders() {
    return bits(10, 0, 0xFFFF) != 0;
  }

  protected void setBorder(int side, int style, int color) {
    for (int s = side == 1 ? 2 : side; s <= (side == 1 ? 5 : side); s++) {
      setBits(10, STYLE_SHIFT[s], 0xF, style);
      setBits(COLOR_POS[s], COLOR_SHIFT[s], 0x7F, color);
    }
  }

  protected int getBorderStyle(int side) {
    return bits(10, STYLE_SHIFT[side], 0xF);
  }

  protected int getBorderColor(int side) {
    return bits(COLOR_POS[side], COLOR_SHIFT[side], 0x7F);
  }

  protected byte getHorizontalAlignment() {
    return (byte) (data[6] & 7);
  }

  protected void setHorizontalAlignment(byte a) {
    data[6] = (byte) (data[6] & ~7 | a & 7);
  }

  protected byte getVerticalAlignment() {
    return (byte) (data[6] >> 4 & 7);
  }

  protected void setVerticalAlignment(byte a) {
    data[6] = (byte) (data[6] & ~0x70 | (a & 7) << 4);
  }

  protected int getIndent() {
    return data[8] & 0xF;
  }

  protected void setIndent(int n) {
    data[8] = (byte) (data[8] & ~0xF | n & 0xF);
  }

  protected void setWrapText(boolean wrap) {
    data[6] = (byte) (wrap ? data[6] | 8 : data[6] & ~8);
  }

  protected void setRotation(byte degrees, BiffWorkbook workbook) {
    data[7] = degrees;
  }

  private String getFormat() {
    String f = workbook.getFormat(formatIndex);
    if (f == null && formatIndex < BUILT_IN.length) f = BUILT_IN[formatIndex];
    return f;
  }

  protected boolean isDateFormat() {
    if (formatIndex >= 14 && formatIndex <= 22 || formatIndex >= 45 && formatIndex <= 47) {
      return true;
    }
    String f = getFormat();
    return f != null && formatIndex >= 164
        && f.replaceAll("\"[^\"]*\"|\\[[^\\]]*\\]|\\\\.", "").matches("(?i).*[ymdhs].*");
  }

  protected boolean isNumberFormat() {
    String f = getFormat();
    return !isDateFormat() && f != null && f.matches(".*[0#].*");
  }

  protected NumberFormat getNumberFormat() {
    String f = getFormat().split(";")[0].replaceAll("\"[^\"]*\"|\\[[^\\]]*\\]|[_*\\\\].|[^0#.,%E+-]", "");
    return new DecimalFormat(f.replace("E+", "E"));
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    byte[] b = data.clone();
    ByteCodec.writeInt(formatIndex, b, 2, 2);
    ByteCodec.writeInt(ByteCodec.readInt(b, 4, 2) & 0xF | parentXf << 4, b, 4, 2);
    return b;
  }

  public boolean equals(Object o) {
    return o instanceof XFRecord && Arrays.equals(toBytes(null), ((XFRecord) o).toBytes(null));
  }

  public int hashCode() {
    return Arrays.hashCode(toBytes(null));
  }
}
