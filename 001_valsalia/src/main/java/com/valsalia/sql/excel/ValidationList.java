package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;

/**
 * DVAL (0x1B2): the header of a sheet's data validations: flags, the prompt box position, the
 * drop-down object id and the number of DV records that follow.
 */
class ValidationList extends BiffRecord {
  protected int objectId;
  protected int ruleCount;

  protected ValidationList(int objectId, int ruleCount) {
    super(0x1B2, new byte[18]);
    this.objectId = objectId;
    this.ruleCount = ruleCount;
  }

  protected ValidationList(DataBuffer b) {
    super(0x1B2, b.toByteArray());
    objectId = b.readInt(10, 4);
    ruleCount = b.readInt(14, 4);
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    byte[] b = data.clone();
    com.valsalia.global.ByteCodec.writeInt(objectId, b, 10, 4);
    com.valsalia.global.ByteCodec.writeInt(ruleCount, b, 14, 4);
    return b;
  }
}
