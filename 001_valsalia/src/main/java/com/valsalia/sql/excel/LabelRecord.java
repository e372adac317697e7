/*
 * Cell record whose text sits in the workbook's shared string table. Both constructors look up the
 * text through getSharedString using stringIndex, and toBytes writes the cell header followed by
 * the 4-byte index, not the text.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;

/**
 * <p>
 * Title: Excel Record
 * </p>
 * <p>
 * Description: Cell whose text is taken from the workbook by string index.
 */
class LabelRecord extends CellRecord {
  private int stringIndex;
  private String value;

  public Object getValue() {
    return value;
  }

  public int getType() {
    return 12;
  }

  protected LabelRecord(int internalType, DataBuffer b, BiffWorkbook workbook) {
    super(internalType, b);
    // The index is 4 bytes at offset 6, just after the part that CellRecord reads.
    this.stringIndex = b.readInt(6, 4);
    this.value = workbook.getSharedString(stringIndex);
  }

  protected LabelRecord(Cell position, int xfIndex, int stringIndex,
                        BiffWorkbook workbook) {
    super(253, position.getRow(), position.getColumn(), xfIndex);
    this.stringIndex = stringIndex;
    this.value = workbook.getSharedString(stringIndex);
  }

  protected byte[] toBytes(BiffWorkbook BiffWorkbook) {
    final DataBuffer b = new DataBuffer(60);
    super.writeHeader(b);
    b.writeInt(stringIndex);
    return b.toByteArray();
  }
}
