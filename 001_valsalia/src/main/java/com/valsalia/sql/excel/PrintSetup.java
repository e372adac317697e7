package com.valsalia.sql.excel;

/**
 * A print setting read from the sheet and written back as it was.
 */
class PrintSetup extends BiffRecord {
  protected PrintSetup(int type, byte[] data) {
    super(type, data);
  }
}
