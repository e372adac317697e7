package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;

/**
 * OBJ (0x5D): a drawing object's common data (kind, id, flags), then the end subrecord.
 */
class ObjectRecord extends BiffRecord {
  private int kind;
  protected int id;

  protected ObjectRecord(int kind, int id) {
    super(0x5D);
    this.kind = kind;
    this.id = id;
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    DataBuffer b = new DataBuffer(26);
    b.writeShort(0x15);
    b.writeShort(18);
    b.writeShort(kind);
    b.writeShort(id);
    b.writeShort(0x4011);
    b.setLength(22 + 4);
    return b.toByteArray();
  }
}
