package com.valsalia.sql.excel;

/**
 * An Escher container inside a drawing record block. attachments holds the OBJ, the following
 * drawing block and the TXO written after the block; length is patched into the container
 * header once they are out.
 */
class BlockEntry {
  protected Object[] attachments;
  protected int length;
  protected int offset;
  protected int type;

  protected static BlockEntry create(int type) {
    BlockEntry e = new BlockEntry();
    e.type = type;
    return e;
  }

  /** an empty shape container */
  protected static BlockEntry createDefault() {
    return create(0xF004);
  }
}
