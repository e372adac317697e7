package com.valsalia.sql.excel;

/**
 * Raw bytes that a StreamRecord carries with its cell position.
 */
class BinaryData {
  protected byte[] bytes;
}
