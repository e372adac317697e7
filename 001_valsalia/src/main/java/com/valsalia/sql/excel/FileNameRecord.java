/*
 * Parses and rebuilds a BIFF record holding a 4-byte flags word, four strings each with a length,
 * two byte blocks each followed by a reserved 2-byte field, and a list of cell ranges. The
 * constructor walks a single offset through the buffer and clamps each block and range count to
 * the bytes that remain. toBytes writes the same fields in the same order, and getAnchors exposes
 * the parsed ranges.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;

class FileNameRecord extends BiffRecord {
  private int flags;

  private String firstString;

  private String secondString;

  private String thirdString;

  private String fourthString;

  private byte[] firstBytes;

  private byte[] secondBytes;

  /** cell ranges */
  private RangeRecord anchors[];

  protected RangeRecord[] getAnchors() {
    return anchors;
  }

  /**
   * @param t
   *            BIFF record type.
   */
  protected FileNameRecord(int t, DataBuffer b, BiffWorkbook BiffWorkbook){
    super(t);
    int offset = 0;
    flags = b.readInt(offset, 4);
    offset += 4;
    int len = 0;

    // Each string is a 2-byte char count followed by a flag byte and the chars. Example: count 3
    // with flag 0 takes 2 + 4 bytes. A count of 0 reads no flag byte and leaves the string null.
    len = b.readInt(offset, 2);
    offset += 2;
    if (len > 0) {
      firstString = BiffStringUtil.readFlaggedString(b.getBuffer(), offset, len);
      offset += BiffStringUtil.getStringByteSize(b.getBuffer(), offset, len);
    }

    len = b.readInt(offset, 2);
    offset += 2;
    if (len > 0) {
      secondString = BiffStringUtil.readFlaggedString(b.getBuffer(), offset, len);
      offset += BiffStringUtil.getStringByteSize(b.getBuffer(), offset, len);
    }

    len = b.readInt(offset, 2);
    offset += 2;
    if (len > 0) {
      thirdString = BiffStringUtil.readFlaggedString(b.getBuffer(), offset, len);
      offset += BiffStringUtil.getStringByteSize(b.getBuffer(), offset, len);
    }

    len = b.readInt(offset, 2);
    offset += 2;
    if (len > 0) {
      fourthString = BiffStringUtil.readFlaggedString(b.getBuffer(), offset, len);
      offset += BiffStringUtil.getStringByteSize(b.getBuffer(), offset, len);
    }

    int firstbytesLen = b.readInt(offset, 2);
    offset += 2;
    offset += 2; // reserved
    if (firstbytesLen != 0) {
      // The declared length is clamped to the bytes left so the copy stays inside the buffer.
      // Example: 20 declared with 10 left copies 10 bytes.
      firstbytesLen = Math.max(0, Math.min(firstbytesLen, b.getBuffer().length - offset));
      firstBytes = new byte[ firstbytesLen ];
      System.arraycopy(b.getBuffer(), offset, firstBytes, 0, firstbytesLen);
      offset += firstbytesLen;
    }

    int secondbytesLen = b.readInt(offset, 2);
    offset += 2;
    offset += 2; // reserved
    if (secondbytesLen != 0) {
      secondbytesLen = Math.max(0, Math.min(secondbytesLen, b.getBuffer().length - offset));
      secondBytes = new byte[ secondbytesLen ];
      System.arraycopy(b.getBuffer(), offset, secondBytes, 0, secondbytesLen);
      offset += secondbytesLen;
    }

    int numPic = b.readInt(offset, 2);
    offset += 2;
    // The count is clamped to the number of whole 8-byte ranges left. Example: 20 bytes left
    // allows at most 2 ranges.
    numPic = Math.max(0, Math.min(numPic, (b.getBuffer().length - offset) / 8));
    anchors = new RangeRecord[numPic];

    for (int i = 0; i < numPic; i++) {
      // The record stores first row, last row, first column, last column, but RangeRecord takes
      // first row, first column, last row, last column.
      int firstRow = b.readInt(offset, 2);
      int lastRow = b.readInt(offset + 2, 2);
      int firstColumn = b.readInt(offset + 4, 2);
      int lastColumn = b.readInt(offset + 6, 2);
      offset += 8;
      anchors[i] = new RangeRecord(firstRow, firstColumn, lastRow, lastColumn);
    }
  }

  protected byte[] toBytes(BiffWorkbook BiffWorkbook) {
    DataBuffer b = new DataBuffer(512);
    b.writeInt(flags);
    // A null string is written as count 0 with no flag byte, which matches the constructor reading
    // a flag only when the count is positive. An empty string gives the same bytes, because
    // writeString writes nothing for it.
    if (firstString == null) {
      b.writeShort(0);
    }else {
      b.writeShort(firstString.length());
      BiffStringUtil.writeString(b, firstString);
    }
    if (secondString == null) {
      b.writeShort(0);
    }else {
      b.writeShort(secondString.length());
      BiffStringUtil.writeString(b, secondString);
    }
    if (thirdString == null) {
      b.writeShort(0);
    }else {
      b.writeShort(thirdString.length());
      BiffStringUtil.writeString(b, thirdString);
    }
    if (fourthString == null) {
      b.writeShort(0);
    }else {
      b.writeShort(fourthString.length());
      BiffStringUtil.writeString(b, fourthString);
    }
    if (firstBytes == null) {
      b.writeShort(0);
      b.writeShort(0);
    }else {
      // The reserved field is always written as 0, whatever value was read.
      b.writeShort(firstBytes.length);
      b.writeShort(0);
      b.write(firstBytes);
    }
    if (secondBytes == null) {
      b.writeShort(0);
      b.writeShort(0);
    }else {
      b.writeShort(secondBytes.length);
      b.writeShort(0);
      b.write(secondBytes);
    }
    // The constructor always allocates anchors, though the array may be empty, so a parsed record
    // writes a count of 0 at the least.
    b.writeShort(anchors.length);
    for (int i = 0; i < anchors.length; i++) {
      b.writeShort(anchors[i].firstRow);
      b.writeShort(anchors[i].lastRow);
      b.writeShort(anchors[i].firstColumn);
      b.writeShort(anchors[i].lastColumn);
    }
    return b.toByteArray();
  }
}
