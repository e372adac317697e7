package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;

/**
 * PANE (0x41): the frozen or split rows and columns of the sheet window.
 */
class PaneRecord extends BiffRecord {
  protected int splitRow;
  protected int splitColumn;

  protected PaneRecord(DataBuffer b) {
    super(0x41, b.toByteArray());
    splitColumn = b.readInt(0, 2);
    splitRow = b.readInt(2, 2);
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    byte[] b = data.clone();
    com.valsalia.global.ByteCodec.writeInt(splitColumn, b, 0, 2);
    com.valsalia.global.ByteCodec.writeInt(splitRow, b, 2, 2);
    return b;
  }
}
