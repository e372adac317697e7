package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;

/**
 * NOTE (0x1C): the comment of a cell: its row and column, flags, the id of the drawing object
 * that shows it and the author.
 */
class NoteRecord extends BiffRecord {
  private static int lastObjectId = 0x400;

  protected int row;
  protected int column;
  protected String author;
  protected int objectId;
  private int flags;

  protected NoteRecord(int row, int column, String author, BiffWorkbook workbook) {
    super(0x1C);
    this.row = row;
    this.column = column;
    this.author = author;
    this.objectId = ++lastObjectId;
  }

  protected NoteRecord(DataBuffer b, BiffWorkbook workbook) {
    super(0x1C);
    row = b.readInt(0, 2);
    column = b.readInt(2, 2);
    flags = b.readInt(4, 2);
    objectId = b.readInt(6, 2);
    author = BiffWorkbook.readText(b.getBuffer(), 8, workbook);
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    DataBuffer b = new DataBuffer(16);
    b.writeShort(row);
    b.writeShort(column);
    b.writeShort(flags);
    b.writeShort(objectId);
    BiffWorkbook.writeText(b, author == null ? "" : author, workbook);
    b.writeByte(0);
    return b.toByteArray();
  }
}
