package com.valsalia.sql.excel;

import com.valsalia.storage.RangeMap;
import com.valsalia.global.ByteCodec;
import com.valsalia.global.DataBuffer;
import com.valsalia.global.ObjectVector;
import com.valsalia.global.SQLState;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * The records of a Workbook stream. The globals part is kept in file order; fonts, styles, the
 * sheet list and the shared strings are held as lists and written where their first record
 * stood. Each sheet's records go to a SheetBuffer.
 */
class BiffWorkbook {
  private String charset;
  private boolean biff8 = true;
  /** the globals records; FONT, XF, BOUNDSHEET and SST stand as one empty marker record each */
  private ObjectVector records = new ObjectVector();
  private ObjectVector fonts = new ObjectVector();
  private ObjectVector xfs = new ObjectVector();
  private HashMap<Integer, String> formats = new HashMap<Integer, String>();
  private ObjectVector strings = new ObjectVector();
  private HashMap<String, Integer> stringIndex = new HashMap<String, Integer>();
  private ObjectVector sheets = new ObjectVector();
  private ObjectVector infos = new ObjectVector();
  private NameTable names = new NameTable();
  private ApplicationNameRecord userInfo;

  protected BiffWorkbook(String charset) {
    this.charset = charset;
  }

  protected boolean isBiff8() {
    return biff8;
  }

  protected String getCharset() {
    return charset;
  }

  protected String getConversionContext() {
    return charset;
  }

  protected ApplicationNameRecord getUserInfo() {
    if (userInfo == null) userInfo = new ApplicationNameRecord();
    return userInfo;
  }

  protected boolean omitsMergedCells() {
    return !biff8;
  }

  /** a cell's number as read: a date when the cell's style has a date format */
  protected Object numberValue(double d, int xf) {
    XFRecord x = getXf(xf);
    return x != null && x.isDateFormat() ? (Object) NumberCell.toDate(d) : Double.valueOf(d);
  }

  protected String getFormat(int index) {
    return formats.get(index);
  }

  /** a string with a two-byte character count: flagged BIFF8 text, or bytes in the charset */
  protected static String readText(byte[] b, int offset, BiffWorkbook workbook) {
    int len = ByteCodec.readInt(b, offset, 2);
    return workbook.biff8 ? BiffStringUtil.readFlaggedString(b, offset + 2, len)
        : new String(b, offset + 2, len, java.nio.charset.Charset.forName(workbook.charsetName()));
  }

  protected static void writeText(DataBuffer b, String s, BiffWorkbook workbook) {
    if (workbook.biff8) {
      b.writeShort(s.length());
      if (s.length() == 0) b.writeByte(0);
      BiffStringUtil.writeString(b, s);
    } else {
      byte[] bytes = s.getBytes(java.nio.charset.Charset.forName(workbook.charsetName()));
      b.writeShort(bytes.length);
      b.write(bytes);
    }
  }

  protected String charsetName() {
    return charset == null ? "ISO-8859-1" : charset;
  }

  protected void load(XlsCompoundFile file, RangeMap chain) throws SQLException {
    byte[] all = new byte[chain.getTotalLength()];
    file.readStream(0, all, 0, all.length, chain);
    if (all.length < 8 || ByteCodec.readInt(all, 0, 2) != 0x809) {
      throw SQLState.SQLException("Unsupported Excel file: the workbook stream does not start with a BIFF5 or BIFF8 BOF record", 786689);
    }
    biff8 = ByteCodec.readInt(all, 4, 2) == 0x600;
    ObjectVector sst = null;
    boolean inSst = false;
    ObjectVector sheetInfos = new ObjectVector();
    ObjectVector offsets = new ObjectVector();
    int pos = 0;
    while (pos + 4 <= all.length) {
      int type = ByteCodec.readInt(all, pos, 2);
      byte[] body = body(all, pos);
      pos += 4 + body.length;
      DataBuffer b = buffer(body);
      inSst = type == 0xFC || type == 0x3C && inSst;
      if (type == 0x31 || type == 0xE0 || type == 0x85 || type == 0xFC) {
        if (!hasMarker(type)) records.add(new BiffRecord(type));
      }
      if (type == 0x31) {
        fonts.add(new FontRecord(type, b, this));
      } else if (type == 0xE0) {
        xfs.add(new XFRecord(b, this));
      } else if (type == 0x85) {
        SheetInfo info = new SheetInfo(readShortText(body, 6), null);
        info.visibility = body[4];
        sheetInfos.add(info);
        offsets.add(Integer.valueOf(b.readInt(0, 4)));
      } else if (type == 0xFC) {
        sst = new ObjectVector();
        sst.add(body);
      } else if (type == 0x3C && inSst) {
        sst.add(body);
      } else if (type != 0xFF) {
        if (type == 0x41E) formats.put(b.readInt(0, 2), biff8 ? readText(body, 2, this) : readShortText(body, 2));
        if (type == 0x5C) {
          records.add(userInfo = new ApplicationNameRecord(type, b, this));
        } else {
          records.add(new BiffRecord(type, body));
        }
        if (type == 0x0A) break;
      }
    }
    if (!hasMarker(0xFC)) records.add(records.size() - 1, new BiffRecord(0xFC));
    readStrings(sst);
    for (int i = 0; i < sheetInfos.size(); i++) {
      loadSheet(all, ((Integer) offsets.get(i)).intValue(), (SheetInfo) sheetInfos.get(i));
    }
  }

  private boolean hasMarker(int type) {
    for (int i = 0; i < records.size(); i++) {
      BiffRecord r = (BiffRecord) records.get(i);
      if (r.recordType == type && r.getClass() == BiffRecord.class && r.data == null) return true;
    }
    return false;
  }

  private static byte[] body(byte[] all, int pos) {
    int len = Math.min(ByteCodec.readInt(all, pos + 2, 2), all.length - pos - 4);
    byte[] body = new byte[len];
    System.arraycopy(all, pos + 4, body, 0, len);
    return body;
  }

  private static DataBuffer buffer(byte[] body) {
    DataBuffer b = new DataBuffer(body.length);
    b.write(body);
    return b;
  }

  /** a sheet name: a one-byte count, then flagged text in BIFF8 */
  private String readShortText(byte[] b, int offset) {
    int len = b[offset] & 0xFF;
    return biff8 ? BiffStringUtil.readFlaggedString(b, offset + 1, len)
        : new String(b, offset + 1, len, java.nio.charset.Charset.forName(charsetName()));
  }

  /**
   * Reads the SST record and its CONTINUE records. Text may run over a record end, where the next
   * record starts with a new flag byte; formatting runs and extended data are skipped.
   */
  private void readStrings(ObjectVector parts) {
    if (parts == null) return;
    byte[] p = (byte[]) parts.get(0);
    int part = 0;
    int o = 8;
    int count = ByteCodec.readInt(p, 4, 4);
    for (int i = 0; i < count; i++) {
      if (o >= p.length) {
        if (++part >= parts.size()) break;
        p = (byte[]) parts.get(part);
        o = 0;
      }
      int left = ByteCodec.readInt(p, o, 2);
      int flags = p[o + 2];
      o += 3;
      int skip = 0;
      if ((flags & 8) != 0) {
        skip += 4 * ByteCodec.readInt(p, o, 2);
        o += 2;
      }
      if ((flags & 4) != 0) {
        skip += ByteCodec.readInt(p, o, 4);
        o += 4;
      }
      StringBuilder s = new StringBuilder(left);
      boolean wide = (flags & 1) != 0;
      while (left > 0) {
        if (o >= p.length) {
          if (++part >= parts.size()) break;
          p = (byte[]) parts.get(part);
          wide = (p[0] & 1) != 0;
          o = 1;
        }
        int n = Math.min(left, (p.length - o) / (wide ? 2 : 1));
        for (int k = 0; k < n; k++, o += wide ? 2 : 1) {
          s.append((char) (wide ? ByteCodec.readInt(p, o, 2) : p[o] & 0xFF));
        }
        left -= n;
      }
      while (skip > 0) {
        int n = Math.min(skip, p.length - o);
        skip -= n;
        o += n;
        if (skip > 0) {
          if (++part >= parts.size()) break;
          p = (byte[]) parts.get(part);
          o = 0;
        }
      }
      addString(s.toString());
    }
  }

  private void addString(String s) {
    if (!stringIndex.containsKey(s)) stringIndex.put(s, Integer.valueOf(strings.size()));
    strings.add(s);
  }

  private void loadSheet(byte[] all, int pos, SheetInfo info) throws SQLException {
    if (pos < 0 || pos + 4 > all.length || ByteCodec.readInt(all, pos, 2) != 0x809) {
      throw SQLState.SQLException("A corrupted data", 139264);
    }
    info.data = body(all, pos);
    info.sheetType = ByteCodec.readInt(info.data, 2, 2);
    pos += 4 + info.data.length;
    SheetBuffer s = new SheetBuffer(this, names, info);
    sheets.add(s);
    infos.add(info);
    RecordBlock block = null;
    FormulaRecord formula = null;
    int last = 0;
    int depth = 0;
    while (pos + 4 <= all.length) {
      int type = ByteCodec.readInt(all, pos, 2);
      byte[] body = body(all, pos);
      pos += 4 + body.length;
      DataBuffer b = buffer(body);
      if (type == 0x809) depth++;
      if (depth > 0) {
        if (type == 0x0A) depth--;
        if (block != null) block.addRecord(new BiffRecord(type, body));
        continue;
      }
      if (type == 0x3C) {
        type = last == 0xEC || last == 0x5D || last == 0x1B6 ? 0xEC : 0;
      } else {
        last = type;
      }
      switch (type) {
        case 0x0D: s.setFitToPage(new ShortRecord(type, b)); break;
        case 0x0C: s.setZoomScale(new ShortRecord(type, b)); break;
        case 0x0F: s.setScaleFlag(new ShortRecord(type, b)); break;
        case 0x55: s.setDefaultColWidth(new ShortRecord(type, b)); break;
        case 0x11: s.setWindowProtect(new BooleanRecord(type, body[0] != 0)); break;
        case 0x5F: s.setDisplayZeros(new BooleanRecord(type, body[0] != 0)); break;
        case 0x2A: s.setHorizontalCentered(new BooleanRecord(type, body[0] != 0)); break;
        case 0x2B: s.setVerticalCentered(new BooleanRecord(type, body[0] != 0)); break;
        case 0x82: s.setSheetProtected(new BooleanRecord(type, body[0] != 0)); break;
        case 0x83:
        case 0x84: s.setGridlines(new BooleanRecord(type, body[0] != 0)); break;
        case 0x12: s.setFrozenPane(new BooleanRecord(type, body[0] != 0)); break;
        case 0x10:
        case 0x26:
        case 0x27:
        case 0x28:
        case 0x29:
          DoubleRecord d = new DoubleRecord(type, Double.longBitsToDouble(ByteCodec.readLong(body, 0, 8)));
          if (type == 0x10) s.setEpsilon(d); else s.setMargin(d);
          break;
        case 0x80: s.setSheetLayout(new SheetLayout(type, body)); break;
        case 0x81: s.setSheetOptions(new SheetOptions(b.readInt(0, 2))); break;
        case 0x225: s.setColOutline(new ColumnOutline(type, body)); break;
        case 0x1B: s.setHyperlinks(new RowIndexRecord(b, this)); break;
        case 0x1A: s.setRowBreaks(new ColumnIndexRecord(b, this)); break;
        case 0x14: s.setHeaderRecord(new StringRecord(type, body.length == 0 ? null : biff8 ? readText(body, 0, this) : readShortText(body, 0))); break;
        case 0x15: s.setFooterRecord(new StringRecord(type, body.length == 0 ? null : biff8 ? readText(body, 0, this) : readShortText(body, 0))); break;
        case 0x4D: s.setDataValidation(new DataValidation(type, body)); break;
        case 0xA1: s.setPrintRecord(new PrintRecord(type, body)); break;
        case 0x13: s.setProtection(new Protection(type, body)); break;
        case 0x23E: s.setStyleSheet(new StyleSheet(type, body)); break;
        case 0x41: s.setFreezePane(new PaneRecord(b)); break;
        case 0xA0: s.setPageBreaks(new PageBreaks(type, body)); break;
        case 0xEF: s.setEndRecord(new EndRecord(type, body)); break;
        case 0x7D: s.addColumnRange(new ColumnInfo(b)); break;
        case 0x200:
          s.setDimension(biff8 ? new DimensionRecord(b.readInt(4, 4), b.readInt(10, 2))
              : new DimensionRecord(b.readInt(2, 2), b.readInt(6, 2)));
          break;
        case 0x208: s.putRow(new RowRecord(b)); break;
        case 0x201: s.setCell(new BlankCell(cell(b, null), b.readInt(4, 2))); break;
        case 0x203:
          s.setCell(new NumberCell(cell(b, numberValue(Double.longBitsToDouble(ByteCodec.readLong(body, 6, 8)),
              b.readInt(4, 2))), b.readInt(4, 2)));
          break;
        case 0x27E:
          s.setCell(new RkCell(cell(b, numberValue(RkCell.decode(b.readInt(6, 4)), b.readInt(4, 2))),
              b.readInt(4, 2), b.readInt(6, 4)));
          break;
        case 0xBD:
        case 0xBE:
          int size = type == 0xBD ? 6 : 2;
          for (int c = b.readInt(2, 2), o = 4; o + size <= body.length - 2; c++, o += size) {
            int xf = b.readInt(o, 2);
            CellPosition at = new CellPosition(b.readInt(0, 2), c, null);
            if (type == 0xBE) {
              s.setCell(new BlankCell(at, xf));
            } else {
              int rk = b.readInt(o + 2, 4);
              s.setCell(new RkCell(new CellPosition(at.getRow(), c, numberValue(RkCell.decode(rk), xf)), xf, rk));
            }
          }
          break;
        case 0x205:
          s.setCell(new BooleanCell(cell(b, body[7] == 0 ? Boolean.valueOf(body[6] != 0) : null), b.readInt(4, 2)));
          break;
        case 0x204: s.setCell(new LabelCell(cell(b, null), b.readInt(4, 2), readText(body, 6, this))); break;
        case 0xFD: s.setCell(new LabelRecord(type, b, this)); break;
        case 0xD6: s.setCell(new NameRecord(type, b, this)); break;
        case 0x06:
          formula = new FormulaRecord(type, b, this);
          s.setCell(formula);
          break;
        case 0x207: if (formula != null) formula.setText(readText(body, 0, this)); break;
        case 0x4BC:
        case 0x221:
        case 0x236: if (formula != null) formula.shared = new BiffRecord(type, body); break;
        case 0xEC:
        case 0xED:
        case 0x5D:
        case 0x1B6:
          if (block == null) s.addRecordBlock(block = new RecordBlock());
          block.addRecord(new BiffRecord(ByteCodec.readInt(all, pos - 4 - body.length, 2), body));
          break;
        case 0x1C: s.addNote(new NoteRecord(b, this)); break;
        case 0xE5: s.addSharedRecord(new MergedCellsRecord(b)); break;
        case 0x1B8: s.addComment(new HyperlinkRecord(type, b, this)); break;
        case 0x1B2: s.addIndexRecord(new ValidationList(b)); break;
        case 0x1BE: s.addValidation(new FileNameRecord(type, b, this)); break;
        default: break;
      }
      if (type == 0x0A) break;
    }
  }

  private static CellPosition cell(DataBuffer b, Object value) {
    return new CellPosition(b.readInt(0, 2), b.readInt(2, 2), value);
  }

  /**
   * Writes the globals, then each sheet, and fills the sheets' stream positions into their
   * BOUNDSHEET records.
   */
  protected void writeTo(DataBuffer out) throws SQLException {
    int[] at = new int[sheets.size()];
    for (int i = 0; i < records.size(); i++) {
      BiffRecord r = (BiffRecord) records.get(i);
      if (r.recordType == 0x13D) {
        DataBuffer b = new DataBuffer(sheets.size() * 2);
        for (int j = 1; j <= sheets.size(); j++) b.writeShort(j);
        new BiffRecord(0x13D, b.toByteArray()).write(out, this);
      } else if (r.getClass() != BiffRecord.class || r.data != null) {
        r.write(out, this);
      } else if (r.recordType == 0x31) {
        for (int j = 0; j < fonts.size(); j++) ((BiffRecord) fonts.get(j)).write(out, this);
      } else if (r.recordType == 0xE0) {
        for (int j = 0; j < xfs.size(); j++) ((BiffRecord) xfs.get(j)).write(out, this);
      } else if (r.recordType == 0x85) {
        for (int j = 0; j < sheets.size(); j++) {
          SheetInfo info = getInfo(j);
          DataBuffer b = new DataBuffer(8 + info.name.length() * 2);
          b.writeInt(0);
          b.writeByte(info.visibility);
          b.writeByte(info.sheetType == 0x20 ? 2 : 0);
          byte[] raw = biff8 ? null : info.name.getBytes(java.nio.charset.Charset.forName(charsetName()));
          b.writeByte(biff8 ? info.name.length() : raw.length);
          if (biff8) {
            BiffStringUtil.writeString(b, info.name);
          } else {
            b.write(raw);
          }
          at[j] = out.size() + 4;
          new BiffRecord(0x85, b.toByteArray()).write(out, this);
        }
      } else if (r.recordType == 0xFC && biff8) {
        writeStrings(out);
      }
    }
    for (int i = 0; i < sheets.size(); i++) {
      out.putInt(at[i], out.size());
      ((SheetBuffer) sheets.get(i)).writeSheet(out);
    }
  }

  /** SST and CONTINUE records; a string's text may run on into the next record */
  private void writeStrings(DataBuffer out) {
    DataBuffer rec = new DataBuffer(BiffRecord.MAX_BODY);
    rec.writeInt(strings.size());
    rec.writeInt(strings.size());
    int type = 0xFC;
    int step = Math.max(8, strings.size() / 1000 + 1);
    DataBuffer ext = new DataBuffer(2 + strings.size() / step * 8 + 8);
    ext.writeShort(step);
    for (int i = 0; i < strings.size(); i++) {
      String s = (String) strings.get(i);
      boolean wide = false;
      for (int k = 0; k < s.length(); k++) wide |= s.charAt(k) > 0xFF;
      if (rec.size() + 4 > BiffRecord.MAX_BODY) {
        type = flush(out, type, rec);
      }
      if (i % step == 0) {
        ext.writeInt(out.size() + 4 + rec.size());
        ext.writeShort(4 + rec.size());
        ext.writeShort(0);
      }
      rec.writeShort(s.length());
      rec.writeByte(wide ? 1 : 0);
      for (int k = 0; k < s.length(); k++) {
        if (rec.size() + (wide ? 2 : 1) > BiffRecord.MAX_BODY) {
          type = flush(out, type, rec);
          rec.writeByte(wide ? 1 : 0);
        }
        if (wide) rec.writeShort(s.charAt(k)); else rec.writeByte(s.charAt(k));
      }
    }
    flush(out, type, rec);
    new BiffRecord(0xFF, ext.toByteArray()).write(out, this);
  }

  private static int flush(DataBuffer out, int type, DataBuffer rec) {
    out.writeShort(type);
    out.writeShort(rec.size());
    out.write(rec.toByteArray());
    rec.setLength(0);
    return 0x3C;
  }

  private SheetInfo getInfo(int i) {
    return (SheetInfo) infos.get(i);
  }

  protected String getSharedString(int i) {
    return i >= 0 && i < strings.size() ? (String) strings.get(i) : null;
  }

  protected int indexOfSharedString(String s) {
    Integer i = stringIndex.get(s);
    return i == null ? -1 : i.intValue();
  }

  protected void addSharedString(String s) {
    if (indexOfSharedString(s) < 0) addString(s);
  }

  protected XFRecord getXf(int i) {
    return i >= 0 && i < xfs.size() ? (XFRecord) xfs.get(i) : null;
  }

  protected int indexOfXf(XFRecord xf) {
    return xfs.indexOf(xf);
  }

  protected void registerXf(XFRecord xf) {
    xfs.add(xf);
  }

  /**
   * The style a value gets when its cell has none: the default cell style 15, or for a date one
   * like it with a date (14), time (21) or date-time (22) format.
   */
  protected int getDefaultXfIndex(Object value) {
    if (!(value instanceof java.util.Date) || getXf(15) == null) return 15;
    XFRecord xf = new XFRecord(getXf(15));
    xf.formatIndex = value instanceof java.sql.Date ? 14 : value instanceof java.sql.Time ? 21 : 22;
    if (indexOfXf(xf) < 0) registerXf(xf);
    return indexOfXf(xf);
  }

  /**
   * @return the index of an equal font, added when missing; index 4 is never used
   */
  protected int addFont(String name, int height, boolean italic, int color, int escapement,
                        int underline, int weight, byte family) {
    FontRecord f = new FontRecord(name, height, italic, false, color, escapement, underline, weight,
        family, (byte) 0);
    int i = fonts.indexOf(f);
    if (i < 0) {
      fonts.add(f);
      i = fonts.size() - 1;
    }
    return i >= 4 ? i + 1 : i;
  }

  /**
   * @return the index of a style made from the default cell style with the given font, format,
   *         lock flag, wrapping and alignment, added when missing
   */
  protected int createXf(int font, int format, int locked, boolean wrap, byte horizontal,
                         byte vertical, int indent) {
    XFRecord xf = new XFRecord(getXf(15));
    ByteCodec.writeInt(font, xf.data, 0, 2);
    xf.formatIndex = format;
    xf.data[4] = (byte) (xf.data[4] & ~1 | locked & 1);
    xf.setWrapText(wrap);
    xf.setHorizontalAlignment(horizontal);
    xf.setVerticalAlignment(vertical);
    xf.setIndent(indent);
    if (indexOfXf(xf) < 0) registerXf(xf);
    return indexOfXf(xf);
  }

  /** the sheet names in workbook order */
  protected String[] getSheetNames() {
    String[] names = new String[infos.size()];
    for (int i = 0; i < names.length; i++) names[i] = getInfo(i).name;
    return names;
  }

  protected SheetBuffer findSheet(String name, String charset) {
    for (int i = 0; i < sheets.size(); i++) {
      if (getInfo(i).name.equalsIgnoreCase(name)) return (SheetBuffer) sheets.get(i);
    }
    return null;
  }

  /**
   * @param maxRows the row capacity of the new sheet (0x10000 in BIFF8)
   */
  protected SheetBuffer addSheet(int maxRows, String name) {
    SheetInfo info = new SheetInfo(name, new byte[] {0, 6, 0x10, 0, (byte) 0xBB, 0x0D, (byte) 0xCC, 0x07,
        0, 0, 0, 0, 6, 0, 0, 0});
    SheetBuffer s = new SheetBuffer(this, names, info);
    sheets.add(s);
    infos.add(info);
    return s;
  }

  protected void removeSheet(SheetBuffer sheet) {
    infos.remove(sheets.indexOf(sheet));
    sheets.remove(sheet);
  }

  /**
   * Starts an empty BIFF8 workbook with one font, the 16 standard styles and the given number of
   * empty sheets.
   */
  protected void createSheets(int count) {
    records.add(new BiffRecord(0x809, new byte[] {0, 6, 5, 0, (byte) 0xBB, 0x0D, (byte) 0xCC, 0x07,
        0, 0, 0, 0, 6, 0, 0, 0}));
    records.add(getUserInfo());
    for (int type : new int[] {0x31, 0xE0, 0x85, 0xFC}) records.add(new BiffRecord(type));
    records.add(new EofRecord(0x0A));
    fonts.add(new FontRecord("Arial", 10, (byte) 0, (byte) 0));
    for (int i = 0; i < 16; i++) {
      byte[] xf = new byte[20];
      ByteCodec.writeInt(i < 15 ? 0xFFF5 : 1, xf, 4, 2);
      ByteCodec.writeInt(0x20C0, xf, 18, 2);
      xfs.add(new XFRecord(buffer(xf), this));
    }
    for (int i = 0; i < count; i++) addSheet(0x10000, "Sheet" + (i + 1));
  }
}
