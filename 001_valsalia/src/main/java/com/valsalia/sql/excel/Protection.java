package com.valsalia.sql.excel;

/**
 * PASSWORD (0x13) of a protected sheet, written back as it was.
 */
class Protection extends BiffRecord {
  protected Protection(int type, byte[] data) {
    super(type, data);
  }
}
