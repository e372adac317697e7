package com.valsalia.sql.excel;

import com.valsalia.global.DataBuffer;
import com.valsalia.global.ObjectVector;

/**
 * The drawing records of a sheet (MSODRAWING, OBJ, TXO and their CONTINUE records), kept in file
 * order and written back as read, then one MSODRAWING with the Escher containers added since.
 */
class RecordBlock extends BiffRecord {
  protected int offset;
  private ObjectVector records = new ObjectVector();
  private ObjectVector entries = new ObjectVector();

  protected RecordBlock() {
    super(0xEC);
  }

  protected void addRecord(BiffRecord r) {
    records.add(r);
  }

  protected int getEntryCount() {
    return entries.size();
  }

  protected BlockEntry getEntry(int i) {
    return (BlockEntry) entries.get(i);
  }

  protected void addEntry(BlockEntry e) {
    entries.add(e);
  }

  protected BlockEntry entryFor(ObjectRecord obj) {
    for (int i = 0; i < entries.size(); i++) {
      if (getEntry(i).attachments != null && getEntry(i).attachments[0] == obj) return getEntry(i);
    }
    return null;
  }

  protected BlockEntry findEntryById(int id) {
    for (int i = 0; i < entries.size(); i++) {
      Object[] a = getEntry(i).attachments;
      if (a != null && a[0] != null && ((ObjectRecord) a[0]).id == id) return getEntry(i);
    }
    return null;
  }

  protected void write(DataBuffer out, BiffWorkbook workbook) {
    int start = out.size();
    for (int i = 0; i < records.size(); i++) {
      ((BiffRecord) records.get(i)).write(out, workbook);
    }
    if (entries.size() > 0) {
      int header = out.size();
      DataBuffer b = new DataBuffer(8 * entries.size());
      for (int i = 0; i < entries.size(); i++) {
        getEntry(i).offset = header - start + 4 + b.size();
        b.writeShort(0xF);
        b.writeShort(getEntry(i).type);
        b.writeInt(0);
      }
      new BiffRecord(0xEC, b.toByteArray()).write(out, workbook);
    }
  }
}
