package com.valsalia.sql.excel;

import com.valsalia.storage.RangeMap;
import com.valsalia.global.ByteCodec;
import com.valsalia.global.DataBuffer;

/**
 * An entry of the compound file's directory: 128 bytes holding the UTF-16 name, the entry type
 * (5 root, 2 stream), the red-black tree links, the first sector and the stream size.
 */
class DirectoryEntry {
  protected static final String[] STANDARD_NAMES = {"Root Entry", "Workbook",
      "\u0005SummaryInformation", "\u0005DocumentSummaryInformation"};

  protected String name;
  protected byte type;
  protected int child = -1;
  protected int left = -1;
  protected int right = -1;
  protected int startSector;
  protected int size;
  protected RangeMap chain;
  /** the 128 bytes as read; class id, state and times are written back from them */
  private byte[] raw = new byte[128];

  protected DirectoryEntry(DataBuffer data, int offset) {
    System.arraycopy(data.getBuffer(), offset, raw, 0, 128);
    int len = Math.min(64, ByteCodec.readInt(raw, 64, 2));
    StringBuilder b = new StringBuilder();
    for (int i = 0; i + 1 < len; i += 2) {
      char c = (char) ByteCodec.readInt(raw, i, 2);
      if (c == 0) break;
      b.append(c);
    }
    name = b.toString();
    type = raw[66];
    left = ByteCodec.readInt(raw, 68, 4);
    right = ByteCodec.readInt(raw, 72, 4);
    child = ByteCodec.readInt(raw, 76, 4);
    startSector = ByteCodec.readInt(raw, 116, 4);
    size = ByteCodec.readInt(raw, 120, 4);
  }

  protected DirectoryEntry(int startSector, String name, byte type, byte color) {
    this.startSector = startSector;
    this.name = name;
    this.type = type;
    raw[67] = color;
  }

  protected DirectoryEntry(DirectoryEntry e) {
    name = e.name;
    type = e.type;
    child = e.child;
    left = e.left;
    right = e.right;
    startSector = e.startSector;
    size = e.size;
    raw = e.raw.clone();
  }

  protected byte[] toBytes(BiffWorkbook workbook) {
    byte[] b = raw.clone();
    java.util.Arrays.fill(b, 0, 64, (byte) 0);
    int n = Math.min(name.length(), 31);
    for (int i = 0; i < n; i++) {
      ByteCodec.writeInt(name.charAt(i), b, i * 2, 2);
    }
    ByteCodec.writeInt(n == 0 ? 0 : (n + 1) * 2, b, 64, 2);
    b[66] = type;
    ByteCodec.writeInt(left, b, 68, 4);
    ByteCodec.writeInt(right, b, 72, 4);
    ByteCodec.writeInt(child, b, 76, 4);
    ByteCodec.writeInt(startSector, b, 116, 4);
    ByteCodec.writeInt(size, b, 120, 4);
    ByteCodec.writeInt(0, b, 124, 4);
    return b;
  }
}
