package com.valsalia.sql.excel;

/**
 * EOF (0x0A): the end of a substream, with an empty body.
 */
class EofRecord extends BiffRecord {
  protected EofRecord(int type) {
    super(type, new byte[0]);
  }
}
