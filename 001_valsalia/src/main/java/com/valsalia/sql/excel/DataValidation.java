package com.valsalia.sql.excel;

/**
 * The printer settings (PLS, 0x4D) of the sheet, written back as they were.
 */
class DataValidation extends BiffRecord {
  protected DataValidation(int type, byte[] data) {
    super(type, data);
  }
}
