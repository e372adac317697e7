package com.valsalia.sql.excel;

/**
 * The BOF record that opens a sheet, with the name and visibility its BOUNDSHEET entry gives it.
 * sheetType is the BOF substream type (0x10 worksheet, 0x20 chart).
 */
class SheetInfo extends BiffRecord {
  protected String name;
  protected int sheetType;
  protected int visibility;

  protected SheetInfo(String name, byte[] bof) {
    super(0x809, bof);
    this.name = name;
    this.sheetType = bof == null ? 0x10 : com.valsalia.global.ByteCodec.readInt(bof, 2, 2);
  }
}
