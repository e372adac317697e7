/*
 * Cell position that also carries a BinaryData stream for its cell.
 */
package com.valsalia.sql.excel;

class StreamRecord extends CellPosition {

  protected BinaryData stream;

  protected StreamRecord(int r, int c, Object obj, BinaryData b) {
    super(r, c, obj);
    this.stream = b;
  }
}
