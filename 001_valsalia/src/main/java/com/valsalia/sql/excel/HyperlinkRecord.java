/*
 * Holds one hyperlink: a cell range and a target that is a URL, a File, or a String for UNC and
 * text links, plus an optional location and tooltip. The parsing constructor reads the range, then
 * the flags at offset 28 and the optional strings, then picks the link kind from the flags and a
 * peeked class-id byte before decoding the target. The creating constructor derives kind and flags
 * from the target's Java type. toBytes writes the range, a fixed class id, the flags, the optional
 * strings and then a kind-specific block. Range edits and row or column shifts all go to the one
 * RangeRecord.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;
import com.valsalia.global.ObjectVector;
import com.valsalia.global.StringCodec;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/** store excel hyperlink. */
class HyperlinkRecord extends BiffRecord implements RangeHolder {
  /** position of this record */
  protected RangeRecord position;

  /**
   * Bits as used here: 0x14 marks a location, 0x80 a tooltip, 0x100 a UNC link and 0x8 a text
   * link; bits 1 and 2 together, or bit 1 alone, select between URL and file.
   */
  private int flags;
  /**
   * Set to one of the four link kinds. When parsed flags match none of them it stays 0, the target
   * is "" and toBytes writes no target block.
   */
  private int linkType;

  /** hold the link target. for url: java.net.URL; for file: java.io.File */
  private Object target;

  /** bookmark */
  private String location;

  /** TOOLTIP string */
  private String friendlyName;

  private static final int linkTypeUrl = 0x01;
  private static final int linkTypeFile = 0x02;
  private static final int linkTypeUnc = 0x03;
  private static final int linkTypeText = 0x04;

  public void setFirstRow(int r) {
    position.updateRow(r);
  }

  public void setLastRow(int r) {
    position.lastRow = r;
  }

  public void setFirstColumn(int c) {
    position.updateFirstColumn(c);
  }

  public void setLastColumn(int c) {
    position.updateLastColumn(c);
  }

  /**
   * Each shift is handled by the RangeRecord, so the link follows inserted or removed rows and
   * columns.
   */
  protected void shiftForInsertedRow(int r) {
    position.shiftForInsertedRow(r);
  }

  protected void shiftForRemovedRow(int r) {
    position.shiftForRemovedRow(r);
  }

  protected void shiftForInsertedColumn(int c) {
    position.shiftForInsertedColumn(c);
  }

  protected void shiftForRemovedColumn(int c) {
    position.shiftForRemovedColumn(c);
  }

  /**
   * @param t
   *            BIFF record type.
   */
  protected HyperlinkRecord(int t, DataBuffer b, BiffWorkbook BiffWorkbook) {
    super(t);

    // The range is stored as first row, last row, first column, last column, each in 2 bytes.
    int minY = b.readInt(0, 2);
    int maxY = b.readInt(2, 2);
    int minX = b.readInt(4, 2);
    int maxX = b.readInt(6, 2);
    position = new RangeRecord(minY, minX, maxY, maxX);

    // Offset 28 skips the 8-byte range, the 16-byte class id and a 4-byte field, which are exactly
    // the 8 + 16 + 4 bytes that toBytes writes before the flags.
    int offset = 28;
    flags = b.readInt(offset, 4);
    offset += 4;
    int len;
    // The length counts chars including a terminating zero char, so (len - 1) * 2 text bytes are
    // read and 2 * len bytes are skipped. Example: len 5 reads 8 bytes and moves the offset by 10.
    if ( (flags & 0x14) != 0) {
      len = b.readInt(offset, 4);
      offset += 4;
      location = BiffStringUtil.readUnicodeString(b.getBuffer(), offset, (len - 1) * 2);
      offset += 2 * len;
    }

    if ( (flags & 0x80) != 0) {
      len = b.readInt(offset, 4);
      offset += 4;
      friendlyName = BiffStringUtil.readUnicodeString(b.getBuffer(), offset, (len - 1) * 2);
      offset += 2 * len;
    }

    // The link kind comes from the flags and, for some, from the first byte of the moniker's class
    // id at offset. It is peeked without advancing offset, so the branches below still start there.
    if ( (flags & 0x100) != 0) {
      // Checks go in order: 0x100 first, then bits 1 and 2 together, then bit 1 alone, then 0x8.
      linkType = linkTypeUnc;
    }else if ( (flags & 3) == 3) {
      // A first byte of 3 marks a file link, which matches the first byte of the moniker toBytes
      // writes for files; anything else is taken as a URL.
      int classUid = b.readByte(offset);
      if (classUid == 3) {
        linkType = linkTypeFile;
      } else {
        linkType = linkTypeUrl;
      }
    } else if ((flags & 1) != 0) {
      int classUid = b.readByte(offset);
      // -32 is 0xE0 read as a signed byte, the first byte toBytes writes for a URL moniker.
      if (classUid == -32) {
        linkType = linkTypeUrl;
      } else {
        linkType = linkTypeFile;
      }
    } else if ( (flags & 8) != 0) {
      linkType = linkTypeText;
    } else {
      target = "";
    }

    if (linkType == linkTypeUrl) {
      // After the 16-byte class id comes a 4-byte byte length that includes the 2-byte terminator,
      // so len - 2 bytes are text. Example: an 8-char URL is written with length 18, and 16 bytes
      // are read.
      offset += 16; // guid.length
      len = b.readInt(offset, 4);
      offset += 4;
      String urlName = BiffStringUtil.readUnicodeString(b.getBuffer(), offset, len - 2);
      try {
        target = new URL(urlName);
      }catch (MalformedURLException mfue) {
        // Text that is not a valid URL becomes a UNC string when it starts with two backslashes,
        // and a File otherwise, with linkType changed to match.
        if (urlName.startsWith("\\\\")) {
          target = urlName;
          linkType = linkTypeUnc;
        }
        else {
          target = new File(urlName);
          linkType = linkTypeFile;
        }
      }
    } else if (linkType == linkTypeFile) {
      offset += 16; // guid.length
      // The file block holds a 2-byte up-level count and a 4-byte length that includes a trailing
      // zero byte. The name is read as one byte per char and clamped to the buffer. Example:
      // up-level 2 with name "a.txt" gives the File "..\..\a.txt".
      int upLevel = b.readInt(offset, 2);
      offset += 2;
      len = b.readInt(offset, 4);
      offset += 4;
      int nameLen = Math.max(0, Math.min(len - 1, b.getBuffer().length - offset));
      String FileName = StringCodec.decode(b.getBuffer(), offset, nameLen, "ISO8859_1");
      offset += len;
      StringBuffer fileFullPath = new StringBuffer();
      for (int i = 0; i < upLevel; i++) {
        fileFullPath.append("..\\");
      }
      fileFullPath.append(FileName);
      target = new File(fileFullPath.toString());
      // Skips 24 bytes and reads a 4-byte value; when it is positive, a length follows, 2 bytes
      // are skipped and Unicode text is read, but the target keeps the name read above.
      offset += 24;
      int flag = b.readInt(offset, 4);
      offset += 4;
      if (flag > 0) {
        len = b.readInt(offset, 4);
        offset += 4;
        offset += 2;
        BiffStringUtil.readUnicodeString(b.getBuffer(), offset, len);
      }
    } else if (linkType == linkTypeUnc) {
      // UNC and text links have no class id; they hold a char count that includes the terminator,
      // followed by the chars.
      len = b.readInt(offset, 4);
      offset += 4;
      target = BiffStringUtil.readUnicodeString(b.getBuffer(), offset, (len - 1) * 2);
    } else if (linkType == linkTypeText) {
      len = b.readInt(offset, 4);
      offset += 4;
      target = BiffStringUtil.readUnicodeString(b.getBuffer(), offset, (len - 1) * 2);
    }
  }

  /** creates a link for the given range, target and location */
  protected HyperlinkRecord(RangeRecord pos, Object tgt, String loc) {
    super(440);
    this.position = pos;
    this.target = tgt;
    this.location = loc;
    if (target instanceof URL) {
      linkType = linkTypeUrl;
    } else if (target.toString().startsWith("\\\\")) {
      linkType = linkTypeUnc;
    } else if (target instanceof File) {
      linkType = linkTypeFile;
    } else {
      linkType = linkTypeText;
    }

    flags = 0;
    if (linkType == linkTypeUrl) {
      flags = 0x1 | 0x2;
      if (location != null) {
        flags |= 0x14;
      }
    } else if (linkType == linkTypeFile) {
      flags = 0x1;
      String filePath = target.toString();
      if (filePath.startsWith("/") || filePath.startsWith("\\")) {
        flags |= 0x2;
      } else if (filePath.startsWith(".")) {
        // relative path
      } else {
        flags |= 0x2;
      }
      if (location != null) {
        flags |= 0x14;
      }
    } else if (linkType == linkTypeText) {
      flags = 0x8;
    } else if (linkType == linkTypeUnc) {
      flags = 0x103;
    }
  }

  public String toString() {
    return target.toString();
  }

  protected byte[] toBytes(BiffWorkbook BiffWorkbook) {
    DataBuffer b = new DataBuffer(256);
    b.writeShort(position.firstRow);
    b.writeShort(position.lastRow);
    b.writeShort(position.firstColumn);
    b.writeShort(position.lastColumn);
    // link class id
    byte guid[] = new byte[]{
        (byte) 0xD0, (byte) 0xC9, (byte) 0xEA, (byte) 0x79, (byte) 0xF9,
        (byte) 0xBA, (byte) 0xCE, (byte) 0x11, (byte) 0x8C, (byte) 0x82,
        (byte) 0x00, (byte) 0xAA, (byte) 0x00, (byte) 0x4B, (byte) 0xA9,
        (byte) 0x0B};
    b.write(guid);
    // This fills the 4-byte field that the parser skips just before the flags.
    b.writeInt(2);
    b.writeInt(flags);

    if ((flags & 0x14) != 0) {
      // Written as the char count including terminator, the chars, then a zero char, which is what
      // the parser's len and 2 * len expect. The creating constructor sets 0x14 only when location
      // is not null.
      b.writeInt(location.length() + 1);
      BiffStringUtil.writeUnicodeChars(b, location);
      b.writeByte( (byte) 0);
      b.writeByte( (byte) 0);
    }

    if ((flags & 0x80) != 0) {
      b.writeInt(friendlyName.length() + 1);
      BiffStringUtil.writeUnicodeChars(b, friendlyName);
      b.writeByte( (byte) 0);
      b.writeByte( (byte) 0);
    }

    if (linkType == linkTypeUrl) {
      String urlName = target.toString();
      byte url[] = new byte[]{
          (byte) 0xE0, (byte) 0xC9, (byte) 0xEA, (byte) 0x79, (byte) 0xF9,
          (byte) 0xBA, (byte) 0xCE, (byte) 0x11, (byte) 0x8C, (byte) 0x82,
          (byte) 0x00, (byte) 0xAA, (byte) 0x00, (byte) 0x4B, (byte) 0xA9,
          (byte) 0x0B};
      b.write(url);
      // A byte length of (chars + 1) * 2, which the parser turns back into chars by reading len -
      // 2 bytes.
      b.writeInt( (urlName.length() + 1) * 2);
      BiffStringUtil.writeUnicodeChars(b, urlName);
      b.writeByte( (byte) 0);
      b.writeByte( (byte) 0);
    } else if (linkType == linkTypeFile) {
      File file = (File) target;
      // Collects name components from the file up to the top, so index 0 is the file name and the
      // last index is the top-most part. Leading ".." parts at the top are then removed and
      // counted as the up-level. Example with / as separator: "../../dir/a.txt" gives up-level 2
      // and the parts dir and a.txt.
      ObjectVector pathTable = new ObjectVector();
      ObjectVector shortPathTable = new ObjectVector();
      pathTable.add(file.getName());
      shortPathTable.add(shortenFileName(file.getName()));
      File f = file.getParentFile();
      while (f != null) {
        pathTable.add(f.getName());
        shortPathTable.add(shortenFileName(f.getName()));
        f = f.getParentFile();
      }
      boolean validPath = false;
      int uplevelCount = 0;
      int ptr = pathTable.size()-1;
      while (!validPath && ptr >= 0) {
        String filePath = (String) pathTable.get(ptr);
        if (filePath.equals("..")) {
          uplevelCount++;
          pathTable.remove(ptr);
          shortPathTable.remove(ptr);
        }
        else {
          validPath = true;
        }
        ptr--;
      }

      StringBuffer path1 = new StringBuffer();
      StringBuffer path2 = new StringBuffer();
      // A path whose second char is ':' gets its drive prefix, such as "D:", unless the drive is C
      // or c; the parts are then joined with backslashes from the top down.
      if (file.getPath().length() > 1 && file.getPath().charAt(1) == ':') {
        char ch = file.getPath().charAt(0);
        if (! (ch == 'C' || ch == 'c')) {
          path1.append(ch);
          path1.append(':');
          path2.append(ch);
          path2.append(':');
        }
      }

      for (int i = pathTable.size()-1; i >= 0; i--) {
        path1.append( (String) pathTable.get(i));
        path2.append( (String) shortPathTable.get(i));
        if (i != 0) {
          path1.append("\\");
          path2.append("\\");
        }
      }

      String longPath = path1.toString();
      String shortPath = path2.toString();

      byte toMonikerByte[] = new byte[]{(byte) 3, (byte) 3, (byte) 0x00,
          (byte) 0x00,
          (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xC0,
          (byte) 0x00, (byte) 0x00,
          (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x46};

      b.write(toMonikerByte);

      b.writeShort(uplevelCount);
      // The length is written as a placeholder and then overwritten with the real number of bytes
      // written after it. Example: "dir\a.txt" is 9 bytes plus a zero byte, so 10 is stored.
      int filePathStart = b.size();

      b.writeInt(longPath.length()+1);
      b.write(StringCodec.encode(longPath, "ISO8859_1"));
      b.writeByte( (byte) 0);

      int lengthOfLongPath = b.size()-filePathStart- 4;
      b.putInt(filePathStart, lengthOfLongPath);

      byte toNtByte[] = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xAD,
          (byte) 0xDE, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
          (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
          (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
          (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
          (byte) 0x00};

      b.write(toNtByte);

      // The trailing 4-byte zero is read back by the parser as the value that skips the extra
      // Unicode block.
      b.writeInt(0);
    } else if (linkType == linkTypeText) {
      String str = target.toString();
      b.writeInt(str.length() + 1);
      BiffStringUtil.writeUnicodeChars(b, str);
      b.writeByte( (byte) 0);
      b.writeByte( (byte) 0);
    } else if (linkType == linkTypeUnc) {
      String str = target.toString();
      b.writeInt(str.length() + 1);
      BiffStringUtil.writeUnicodeChars(b, str);
      b.writeByte( (byte) 0);
      b.writeByte( (byte) 0);
    }
    return b.toByteArray();

  }

  /**
   * Builds an 8.3-style name by splitting at the first dot. A base longer than 8 chars becomes its
   * first 6 chars, "~" and the base length minus 6, cut to 8; the extension is cut to 3. Example:
   * "longfilename.html" gives "longfi~6.htm". With no dot, or an empty extension, no dot is added.
   */
  private final static String shortenFileName(String name) {
    int n = name.indexOf('.');
    String part1 = null;
    String part2 = null;
    if (n == -1) {
      part1 = name;
      part2 = "";
    } else {
      part1 = name.substring(0, n);
      part2 = name.substring(n + 1);
    }
    if (part1.length() > 8) {
      part1 = (part1.substring(0, 6) + "~" + (part1.length() - 6)).substring(0, 8);
    }
    part2 = part2.substring(0, Math.min(3, part2.length()));
    if (part2.length() > 0) {
      return part1 + '.' + part2;
    }else {
      return part1;
    }
  }
}
