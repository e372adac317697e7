/*
 * Implements one node of a paged B-tree index. Each node object mirrors one page: it loads the
 * page's header and data from the tree's page file, edits them in memory and writes them back in
 * flush. Leaf pages (flag 0x2) keep a slot array at the front of the data area, and each slot
 * packs a record id with two counts: the bytes shared with the previous key and the trailing pad
 * bytes. The rest of each key is stacked from the end of the page downward. Internal pages hold
 * fixed-size entries of a key, a 4-byte record id and a child page number, where the key is the
 * greatest key below that child. Lookups and deletes descend through getOrCreateChild, which
 * reuses nodes cached in the tree, while inserts go through insert, insertKey and insertAndSplit,
 * push split results upward through insertEntry and rebuild the root when it splits; bulkBuild
 * instead writes sorted records straight into leaves and builds the upper levels from a buffer of
 * separator entries.
 */
package com.valsalia.sql;

import com.valsalia.base.ArrayShift;
import com.valsalia.storage.PageBuffer;
import com.valsalia.expression.Condition;
import com.valsalia.engine.RecordSorter;
import com.valsalia.global.AbstractIndexNode;
import com.valsalia.global.ByteNumbers;
import com.valsalia.global.Bytes;
import com.valsalia.global.IntList;
import java.util.ArrayList;
import java.util.Collection;
import com.valsalia.engine.Operators;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * Keeps each page's decoded header fields beside the raw byte arrays, so any change to a field
 * must also be written into header at its offset before flush: flags 0, count 2, previous page 4,
 * next page 8, and for leaves free space 12, id mask 14, count masks 18-19, bit widths 20-22 and
 * slot width 23.
 */
public class IndexNode extends AbstractIndexNode
{
  /**
   * Owning tree: supplies the page file, key length, pad byte, index kind, page allocation and the
   * node cache.
   */
  protected IndexTree tree;
  /**
   * Node one level up; null for the node opened on the root page, which is how split and delete
   * code tells the root apart.
   */
  protected IndexNode parent = null;
  /**
   * Raw header bytes: 24 for leaf pages, 12 for internal ones, as chosen in loadHeader.
   */
  protected byte[] header;
  /**
   * Set after an in-memory change; flush writes header and data together when both are set,
   * otherwise only the dirty part.
   */
  protected boolean headerDirty = false;
  /**
   * Data area after the header: 2024 bytes on a leaf, 2036 on an internal page, so every page
   * spans 2048 bytes.
   */
  protected byte[] pageData;
  protected boolean dataDirty = false;
  /**
   * Page number of this node; page file calls and setSiblingLink add byte offsets to it directly.
   */
  protected int pageNo = 0;
  /**
   * Slots on a leaf, or key/value/child entries on an internal page; mirrored at header offset 2.
   */
  protected int entryCount = 0;
  /**
   * Width in bytes of a leaf slot, or of the child page number inside an internal entry, which
   * spans keyLength + 4 + pointerSize bytes.
   */
  protected short pointerSize = 4;

  /**
   * Deepest level a child may have; a deeper chain is reported as a loop of page links.
   */
  protected static final int MAX_DEPTH = 200;
  private int depth = 0;

  protected static final int KIND_NONE = 0;
  protected static final int KIND_FIRST = 1;
  protected static final int KIND_SECOND = 2;

  private static final int POINTER_SIZE = 4;

  /**
   * Byte offset, not index, of this node's entry in the parent's data; findSlotInParent treats it
   * only as a first guess.
   */
  private int parentSlot;
  // 0x1 marks the root page, 0x2 a leaf page with packed entries
  private int pageFlags = 0;
  /**
   * Page numbers of the left and right neighbours on the same level, -1 when there is none.
   */
  private int prevPage = 0;
  private int nextPage = 0;

  /**
   * Leaf only: bytes still unused between the end of the slot array and the lowest stored key
   * byte.
   */
  private int freeSpace = 0;
  /**
   * Leaf only: keeps the low field1Bits bits of a slot, which hold the record id; for field1Bits
   * 14 it is 0x3FFF.
   */
  private int idMask = 0;
  /**
   * Leaf only: the head-count bits of a slot aligned at headByteIndex, two bytes long when the
   * field straddles a byte boundary.
   */
  private byte[] headMask = null;
  private byte[] tailMask = null;

  /**
   * Byte and bit where the head count starts inside a slot: field1Bits / 8 and field1Bits % 8.
   */
  private int headByteIndex;
  private int headBitShift;
  /**
   * Byte and bit where the tail count starts, right after the id and head fields.
   */
  private int tailByteIndex;
  private int tailBitShift;

  /**
   * Bit widths of the record id, head count and tail count of a leaf slot, in that order.
   */
  private short field1Bits = 0;
  private short field2Bits = 0;
  private short field3Bits = 0;

  /**
   * Last key decoded by loadKeysAt, kept so the next decode can continue forward instead of
   * restarting at slot 0.
   */
  private transient byte[] keyCache = null;
  // 88888 marks an empty key cache
  private transient int cachedIndex = 88888;
  /**
   * Start of the key bytes and slot position of entry cachedIndex - 1, as left by loadKeysAt.
   */
  private transient int cachedOffset;
  private transient int cachedPosition;

  /**
   * Tests one key against the condition, with keys holding pairs of bounds two per row; keyIndex 0
   * picks the column used on leaves, 1 the column used on internal pages. The result is a bit set:
   * 0x1 the key matches, 0x2 the caller stops scanning, 0x4 the key lies before the range so its
   * subtree is skipped. The first probe is the middle row, (keys.length / 2 - 1) / 2; with 8
   * bounds that is row 1 of rows 0..3.
   */
  protected static final int search(IndexTree tree, byte[] key, int offset, int length, byte[][] keys, int keyIndex, Condition op)
    throws SQLException
  {
    return searchRange(tree, key, offset, length, keys, keyIndex, op, (keys.length / 2 - 1) / 2, 0, keys.length / 2 - 1);
  }

  private static final int searchRange(IndexTree tree, byte[] key, int offset, int length, byte[][] keys, int keyIndex, Condition op, int mid, int lo, int hi) throws SQLException
  {
    // Operator code 84 accepts every key.
    if (op.operator == 84) {
      return 1;
    }

    // Operator code 92 compares with the bound remembered in the row: the first key is stored, a
    // key equal to the remembered one gives 0, and any other key replaces it and matches, so only
    // the first of a run of equal keys is accepted. Column 1 always answers 1, so internal pages
    // never prune a child for it.
    if (op.operator == 92) {
      if (keyIndex % 2 == 1) {
        return 1;
      }

      if (keys[(mid * 2 + keyIndex)] == null) {
        keys[(mid * 2 + keyIndex)] = Bytes.subArray(key, offset, length);
      } else {
        if (Bytes.compare(key, offset, length, keys[(mid * 2 + keyIndex)]) == 0) {
          return 0;
        }
        Bytes.arrayCopy(key, offset, keys[(mid * 2 + keyIndex)], 0, length);
      }
      return 1;
    }

    // Compares key with the bound at row mid; the cases below treat the result 2147483647 like 0.
    int cmp = Bytes.compare(key, offset, length, keys[(mid * 2 + keyIndex)]);

    switch (op.operator)
    {
    // Full-length equality accepts outright; an ordinary difference gives 2 when key is greater
    // and 4 when it is smaller. Only an equal result with a shorter length, or the 2147483647
    // result, reaches Operators.evaluate.
    case 34:
      if ((cmp == 0) && (length == tree.keyLength)) {
        return 1;
      }
      if ((cmp != 0) && (cmp != 2147483647)) {
        if (cmp > 0) return 2; return 4;
      }
      byte[] stored = Bytes.trim(Bytes.subArray(key, offset, tree.keyLength), (byte)0);
      // otherwise the condition itself decides on the stored key
      Boolean matched = (Boolean)Operators.evaluate(34, stored, ((Object[])op.operands)[0], 0, null);
      if ((matched instanceof Boolean) && (matched.booleanValue())) {
        return 1;
      }
      return 0;
    // Binary search over rows lo..hi: equality accepts, otherwise the range narrows and the search
    // recurses while the next midpoint differs. When it cannot move, a key above the last row
    // gives 2, one below row 0 gives 4, and one between rows gives 0. Rows 0..3 with a key between
    // rows 1 and 2: mid 1, cmp > 0, lo 2, next 2; mid 2, cmp < 0, hi 1, stop with 0.
    case 36:
      if ((cmp == 0) || (cmp == 2147483647)) return 1; if (cmp > 0)
        lo = mid + 1;
      else
        hi = mid - 1;
      int next = (lo + hi) / 2;
      if ((lo <= hi) && (next != mid)) return searchRange(tree, key, offset, length, keys, keyIndex, op, next, lo, hi);

      if (cmp > 0) {
        if (mid >= keys.length / 2 - 1) return 2; return 0;
      }

      if (mid <= 0) return 4; return 0;

    // Walks upward from mid: equality accepts; while rows remain, a greater key moves to the next
    // row and a smaller one gives 4. At the last row hi a smaller key accepts and a greater one
    // gives 2.
    case 37:
      if ((cmp == 0) || (cmp == 2147483647)) return 1; if (mid < hi) {
        if (cmp >= 0) return searchRange(tree, key, offset, length, keys, keyIndex, op, mid + 1, lo, hi);

        return 4;
      }if (cmp <= 0) {
        return 1;
      }

      return 2;
    }

    // Other operator codes map the comparison straight to flags through CompareFlags.match.
    return CompareFlags.match(cmp, op.operator);
  }

  /**
   * Gathers every record id below this node in key order and reverses the list for a descending
   * tree.
   */
  protected final IntList getRecordIds() throws SQLException
  {
    IntList xs = new IntList();
    collectRecordIds(xs);

    if (this.tree.descending) {
      xs.reverse();
    }
    return xs;
  }

  /**
   * Flushes the tree first, then writes the dirty part of this page: header and data together, the
   * header alone at the page start, or the data alone header.length bytes further on. Returns true
   * when this page was written, otherwise whatever the tree's flush returned.
   */
  public boolean flush() throws SQLException {
    boolean rtn = this.tree.flush();

    if ((this.headerDirty) && (this.dataDirty)) {
      this.tree.pageFile().writePage(this.pageNo, this.header, this.pageData);
      this.headerDirty = false;
      this.dataDirty = false;
    }
    else if (this.headerDirty) {
      this.tree.pageFile().write(this.pageNo, this.header);
      this.headerDirty = false;
    }
    else if (this.dataDirty) {
      this.tree.pageFile().write(this.pageNo + this.header.length, this.pageData);
      this.dataDirty = false;
    } else {
      return rtn;
    }
    return true;
  }

  /**
   * Returns the byte offset of this node's entry in the parent. The remembered parentSlot is tried
   * first; if the pointer there no longer names this page, for example after entries shifted in
   * insertEntry or removeEntryAt, every parent entry is scanned and parentSlot is updated. Fails
   * when there is no parent or no parent entry points here.
   */
  private final int findSlotInParent() throws SQLException {
    if (this.parent == null) {
      throw SQLState.SQLException("Please reindex index expression " + this.tree.expression + ": Failed to find his parent node for a child index node at:" + this.pageNo, 143360);
    }

    if (this.parentSlot < this.parent.entryCount) {
      if (this.pageNo == ByteNumbers.readPointer(this.parent.pageData, this.parentSlot + this.tree.keyLength + 4, this.parent.pointerSize)) {
        return this.parentSlot;
      }
    }

    // The scan compares raw pointer bytes with the encoding from ByteNumbers.toBytes, stepping one
    // entry of keyLength + 4 + pointerSize bytes at a time.
    byte[] pageNoKey = ByteNumbers.toBytes(this.pageNo);
    this.parentSlot = 0;
    for (int i = 0; i < this.parent.entryCount; i++) {
      if (Bytes.compare(this.parent.pageData, this.parentSlot + this.tree.keyLength + 4, this.parent.pointerSize, pageNoKey) == 0)
      {
        return this.parentSlot;
      }
      this.parentSlot += this.tree.keyLength + 4 + this.parent.pointerSize;
    }

    throw SQLState.SQLException("Please reindex index expression " + this.tree.expression + ": Failed to find a child node at:" + this.pageNo + " in his parent node.", 143360);
  }

  /**
   * Opens the node on the tree's root page, with no parent and depth 0.
   */
  public IndexNode(IndexTree tree)
    throws SQLException
  {
    this.tree = tree;
    this.pageNo = tree.rootPageNo;
    loadHeader();
  }

  /**
   * Returns the node for a child page, preferring the tree's cache. A cached node attached to
   * another object for the same parent page is re-attached to the caller; one attached to a
   * different parent page is replaced by a fresh node, which is then cached. The returned node's
   * parent is therefore the caller, which split and delete code relies on to walk back up.
   */
  private static IndexNode getOrCreateChild(IndexNode parent, int pageNo, int parentSlot) throws SQLException
  {
    IndexNode rtn = parent.tree.getCachedNode(pageNo);

    if ((rtn != null) && (rtn.parent != parent)) {
      if (rtn.parent.pageNo == parent.pageNo) {
        rtn.parent = parent;
      }
      else {
        rtn = null;
      }
    }

    if (rtn == null) {
      rtn = new IndexNode(parent, pageNo, parentSlot);
      parent.tree.cacheNode(rtn);
    }
    return rtn;
  }

  /**
   * Child constructor: depth grows by one per level, and going past MAX_DEPTH raises an error, so
   * a cycle of page pointers cannot recurse without end.
   */
  private IndexNode(IndexNode parent, int pageNo, int parentSlot) throws SQLException
  {
    this.parent = parent;
    this.tree = parent.tree;
    this.pageNo = pageNo;
    this.depth = (parent.depth + 1);
    if (this.depth > MAX_DEPTH) {
      throw SQLState.SQLException("Please reindex index expression " + this.tree.expression + ": Found some recursive information at:" + parent.pageNo, 143360);
    }

    this.parentSlot = parentSlot;
    loadHeader();
  }

  private void loadHeader() throws SQLException {
    // Only the two flag bytes are read first, because the leaf bit decides whether the header is
    // 24 or 12 bytes before the page can be split into header and data.
    byte[] b = new byte[2];
    this.tree.pageFile().read(this.pageNo, b);

    this.pageFlags = ByteNumbers.readInt(b, 0, 2);
    boolean isLeaf = (this.pageFlags & 0x2) != 0;

    if (isLeaf) {
      this.header = new byte[24];
      this.pageData = new byte[2024];
    } else {
      this.header = new byte[12];
      this.pageData = new byte[2036];
    }

    this.tree.pageFile().readPage(this.pageNo, this.header, this.pageData);

    this.entryCount = ByteNumbers.readInt(this.header, 2, 2);
    this.prevPage = ByteNumbers.readInt(this.header, 4, 4);
    this.nextPage = ByteNumbers.readInt(this.header, 8, 4);

    // Decodes the slot layout. With keyLength 20 and 3-byte slots from initLayout the widths are
    // 14, 5, 5; the head count starts at byte 1, bit 6, crosses into byte 2 and gets masks 0xC0
    // and 0x07; the tail count starts at byte 2, bit 3, and fits in one mask, 0xF8.
    if (isLeaf) {
      this.freeSpace = ByteNumbers.readInt(this.header, 12, 2);

      this.idMask = ByteNumbers.readInt(this.header, 14, 4);

      short headChars = ByteNumbers.unsigned(this.header[18]);
      short tailChars = ByteNumbers.unsigned(this.header[19]);

      this.field1Bits = ByteNumbers.unsigned(this.header[20]);
      this.field2Bits = ByteNumbers.unsigned(this.header[21]);
      this.field3Bits = ByteNumbers.unsigned(this.header[22]);
      this.pointerSize = ByteNumbers.unsigned(this.header[23]);

      this.headByteIndex = (this.field1Bits / 8);
      this.headBitShift = (this.field1Bits % 8);
      // A field crosses into the next byte when its start bit plus its width exceeds 8; the second
      // mask byte then holds the bits shifted out of the first.
      if (this.headBitShift + this.field2Bits > 8) {
        this.headMask = new byte[2];
      } else {
        this.headMask = new byte[1];
      }

      this.headMask[0] = ((byte)(headChars << this.headBitShift));

      if (this.headMask.length == 2) {
        this.headMask[1] = ((byte)(headChars >>> 8 - this.headBitShift));
      }

      this.tailByteIndex = ((this.field1Bits + this.field2Bits) / 8);
      this.tailBitShift = ((this.field1Bits + this.field2Bits) % 8);
      if (this.tailBitShift + this.field3Bits > 8) {
        this.tailMask = new byte[2];
      } else {
        this.tailMask = new byte[1];
      }

      this.tailMask[0] = ((byte)(tailChars << this.tailBitShift));

      if (this.tailMask.length == 2)
        this.tailMask[1] = ((byte)(tailChars >>> 8 - this.tailBitShift));
    }
  }

  /**
   * Reads a bit field from a slot: each mask byte is ANDed with the page byte at the same position
   * from offset, the kept bytes are joined by ByteNumbers.readInt and shifted right by the field's
   * start bit. The mask's length, one or two bytes, sets how many page bytes are read, and bits
   * outside the mask, such as id bits sharing the first byte, are cleared before the shift.
   */
  private static final int maskedValue(byte[] a1, byte[] a2, int offset, int shift)
  {
    byte[] tmp = new byte[a1.length];

    for (int i = 0; i < a1.length; i++) {
      tmp[i] = ((byte)(a1[i] & a2[(offset + i)]));
    }
    return ByteNumbers.readInt(tmp, 0, tmp.length) >>> shift;
  }

  /**
   * Appends record ids in key order. On a leaf each id is read from the first slot bytes and
   * masked with idMask, and ids of 0 are skipped; an internal page recurses into its children in
   * entry order.
   */
  protected final void collectRecordIds(IntList xs) throws SQLException {
    int offset = 0;

    if ((this.pageFlags & 0x2) != 0) {
      // Bytes that hold the id: field1Bits 14 gives 1 + 1 = 2; field1Bits 38 would give 5, capped
      // at 4 because the id is read as an int.
      int n = this.field1Bits / 8 + (this.field1Bits % 8 == 0 ? 0 : 1);

      if (n > 4) {
        n = 4;
      }

      for (int i = 0; i < this.entryCount; i++) {
        int rn = ByteNumbers.readInt(this.pageData, offset, n) & this.idMask;

        if (rn > 0) {
          xs.add(rn);
        }
        offset += this.pointerSize;
      }
    } else {
      for (int i = 0; i < this.entryCount; i++) {
        IndexNode node = getOrCreateChild(this, ByteNumbers.readPointer(this.pageData, offset + this.tree.keyLength + 4, this.pointerSize), offset);

        node.collectRecordIds(xs);

        offset += this.tree.keyLength + 4 + this.pointerSize;
      }
    }
  }

  /**
   * Returns every key in the subtree, decoded to full keyLength with pad bytes, in stored order;
   * unlike getRecordIds nothing is reversed for descending trees.
   */
  protected Collection getKeys() throws SQLException {
    ArrayList atoms = new ArrayList();
    collectKeys(atoms);

    return atoms;
  }

  private final void collectKeys(Collection atoms) throws SQLException {
    int offset = 0;

    if ((this.pageFlags & 0x2) != 0) {
      byte[] buf = new byte[this.tree.keyLength];
      // pos starts one slot before the array and end at the page end, so the first pass lands on
      // slot 0 and key bytes are consumed from the top of the page downward.
      int pos = -this.pointerSize;
      int end = this.pageData.length;
      int begin;
      int size;
      int n = this.field1Bits / 8 + (this.field1Bits % 8 == 0 ? 0 : 1);

      if (n > 4) {
        n = 4;
      }

      for (int i = 0; i < this.entryCount; i++) {
        pos += this.pointerSize;

        // Head bytes are shared with the previous key and are still in buf from the last pass;
        // only keyLength - head - tail bytes are in the page, and the tail is refilled with
        // padByte. With keyLength 6 and pad 0, 'apple' is stored with head 0, tail 1 and 5 bytes,
        // and a following 'apply' with head 4, tail 1 and the single byte 'y'.
        begin = maskedValue(this.headMask, this.pageData, pos + this.headByteIndex, this.headBitShift);

        size = maskedValue(this.tailMask, this.pageData, pos + this.tailByteIndex, this.tailBitShift);

        n = this.tree.keyLength - begin - size;
        // A negative length would move end upward and copy from the wrong place, so it is reported
        // as corruption.
        if (n < 0) {
          throw SQLState.SQLException("Please reindex index expression " + this.tree.expression + ": Found some corrupted information at:" + this.pageNo, 143360);
        }

        end -= n;

        for (int j = 0; j < n; j++) {
          buf[(begin + j)] = this.pageData[(end + j)];
        }

        for (int j = begin + n; j < buf.length; j++) {
          buf[j] = this.tree.padByte;
        }
        atoms.add(Bytes.wrap(buf));
      }
    } else {
      for (int i = 0; i < this.entryCount; i++) {
        // The child page number sits after the key and the 4-byte value; offset also becomes the
        // child's parentSlot.
        IndexNode node = getOrCreateChild(this, ByteNumbers.readPointer(this.pageData, offset + this.tree.keyLength + 4, this.pointerSize), offset);

        node.collectKeys(atoms);

        offset += this.tree.keyLength + 4 + this.pointerSize;
      }
    }
  }

  /**
   * Appends the ids of keys that satisfy op, visiting only subtrees that search does not rule out.
   * Leaves decode each key as collectKeys does and test it against column 0 of keys; internal
   * pages test each separator against column 1 and descend unless flag 0x4 puts the whole child
   * before the range.
   */
  public void scanMatches(IntList xs, Condition op, byte[][] keys) throws SQLException {
    int offset = 0;

    if ((this.pageFlags & 0x2) != 0) {
      byte[] buf = new byte[this.tree.keyLength];
      int pos = -this.pointerSize;
      int end = this.pageData.length;
      int begin;
      int size;
      int rn = 0;

      int n = this.field1Bits / 8 + (this.field1Bits % 8 == 0 ? 0 : 1);

      if (n > 4) {
        n = 4;
      }

      for (int i = 0; i < this.entryCount; i++) {
        pos += this.pointerSize;
        begin = maskedValue(this.headMask, this.pageData, pos + this.headByteIndex, this.headBitShift);

        size = maskedValue(this.tailMask, this.pageData, pos + this.tailByteIndex, this.tailBitShift);

        int length = this.tree.keyLength - begin - size;
        end -= length;

        for (int j = 0; j < length; j++) {
          buf[(begin + j)] = this.pageData[(end + j)];
        }

        for (int j = begin + length; j < buf.length; j++) {
          buf[j] = this.tree.padByte;
        }
        // Flag 0x2 ends this leaf early; a key with neither flag is passed over.
        int r = search(this.tree, buf, 0, this.tree.keyLength, keys, 0, op);

        if ((r & 0x2) != 0) {
          return;
        }
        if ((r & 0x1) != 0) {
          rn = ByteNumbers.readInt(this.pageData, pos, n) & this.idMask;

          if (rn > 0)
            xs.add(rn);
        }
      }
    }
    else
    {
      int size = this.tree.keyLength + 4 + this.pointerSize;

      int from = 0;
      int to = this.entryCount;

      // For operator code 26 the scan starts at the binary-search position of keys[1] instead of
      // entry 0; a negative result encodes the insertion point as -1 - idx.
      if (op.operator == 26) {
        int idx = Bytes.binarySearch(this.pageData, 0, this.entryCount, size, keys[1]);

        if (idx < 0) {
          idx = -1 - idx;
        }

        // On an index whose kind is not 1, and when keys[1] is as long as an entry, the scan is
        // limited to the single entry found.
        if ((this.tree.indexKind != 1) && (idx < this.entryCount) && 
          (size == keys[1].length)) {
          to = idx + 1;
        }

        from = idx;
        offset = from * size;
      }
      int i = from;
      while (i < to) {
        int r = search(this.tree, this.pageData, offset, this.tree.keyLength, keys, 1, op);

        if ((r & 0x4) == 0) {
          IndexNode node = getOrCreateChild(this, ByteNumbers.readPointer(this.pageData, offset + this.tree.keyLength + 4, this.pointerSize), offset);

          node.scanMatches(xs, op, keys);

          // A separator flagged 0x2 is still descended into, because keys below it in its child
          // can match; only the entries after it are skipped.
          if ((r & 0x2) != 0) {
            break;
          }
        }

        offset += size;
        ++i;
      }
    }
  }

  /**
   * Returns the id of the first stored key equal to keys[0], or 0 when there is none. Internal
   * pages start at the binary-search position of keys[1] and descend into each child whose
   * greatest key is at least keys[1], stopping after the first that is strictly greater; on an
   * index of kind other than 1 only that one entry is tried.
   */
  public int findRecordId(byte[][] keys) throws SQLException
  {
    int offset = 0;
    if ((this.pageFlags & 0x2) != 0) {
      byte[] buf = new byte[this.tree.keyLength];
      int pos = -this.pointerSize;
      int end = this.pageData.length;
      int begin;
      int size;
      int rn = 0;
      int cmp;
      int n = this.field1Bits / 8 + (this.field1Bits % 8 == 0 ? 0 : 1);

      if (n > 4) {
        n = 4;
      }

      for (int i = 0; i < this.entryCount; i++) {
        pos += this.pointerSize;
        begin = maskedValue(this.headMask, this.pageData, pos + this.headByteIndex, this.headBitShift);

        size = maskedValue(this.tailMask, this.pageData, pos + this.tailByteIndex, this.tailBitShift);

        int length = this.tree.keyLength - begin - size;
        end -= length;

        for (int j = 0; j < length; j++) {
          buf[(begin + j)] = this.pageData[(end + j)];
        }

        for (int j = begin + length; j < buf.length; j++) {
          buf[j] = this.tree.padByte;
        }
        cmp = Bytes.compare(buf, 0, this.tree.keyLength, keys[0]);
        // Keys on a leaf are sorted, so the first stored key above the probe ends the search with
        // 0.
        if (cmp > 0)
          return 0;
        if (cmp == 0) {
          return ByteNumbers.readInt(this.pageData, pos, n) & this.idMask;
        }
      }
      return 0;
    }

    int size = this.tree.keyLength + 4 + this.pointerSize;
    int cmp;
    int from;
    int to = this.entryCount;

    int idx = Bytes.binarySearch(this.pageData, 0, this.entryCount, size, keys[1]);

    if (idx < 0) {
      idx = -1 - idx;
    }

    if ((this.tree.indexKind != 1) && (idx < this.entryCount))
    {
      to = idx + 1;
    }

    from = idx;
    offset = from * size;

    for (int i = from; i < to; i++) {
      cmp = Bytes.compare(this.pageData, offset, this.tree.keyLength, keys[1]);

      // A separator equal to the probe may have equal keys continuing in the next child, so the
      // loop goes on; a greater one bounds the last child that can hold the key.
      if (cmp >= 0) {
        IndexNode node = getOrCreateChild(this, ByteNumbers.readPointer(this.pageData, offset + this.tree.keyLength + 4, this.pointerSize), offset);

        int id = node.findRecordId(keys);
        if (id > 0) {
          return id;
        }
        if (cmp > 0) {
          break;
        }
      }
      offset += size;
    }
    return 0;
  }

  /**
   * Counts how many bytes at the end of key equal target: [a, b, 0, 0] with target 0 gives 2, and
   * a key made only of pad bytes gives its full length.
   */
  private static final int countTrailing(byte[] key, byte target)
  {
    int last = key.length - 1;
    while ((last >= 0) && (key[last] == target)) {
      --last;
    }
    return key.length - 1 - last;
  }

  /**
   * Length of the common prefix of two keys, looking at no more than shared bytes; callers pass
   * keyLength minus the tail count so the prefix stops before the padding the tail count already
   * covers.
   */
  private static final int commonPrefixLength(byte[] key1, byte[] key2, int shared) {
    int rtn = 0;
    while ((rtn < shared) && (key1[rtn] == key2[rtn])) {
      ++rtn;
    }
    return rtn;
  }

  /**
   * Writes a whole leaf slot: the record id least significant byte first, zeros up to
   * recordIdWidth bytes, then the head and tail counts ORed in at their bit positions. The zeroing
   * lets plain OR work, and the id must fit in field1Bits or its high bits would mix with the
   * counts. With widths 14, 5, 5 and 3-byte slots, id 1000, head 4 and tail 1 give bytes 0xE8,
   * 0x03, 0x09: head 4 shifted by 6 spills into bit 0 of byte 2, and tail 1 lands at bit 3 of byte
   * 2.
   */
  private static void packFields(byte[] page, int slot, int recordId, int headLen, int tailLen, int recordIdWidth, byte[] headMask, int headByteIndex, int headBitShift, byte[] tailMask, int tailByteIndex, int tailBitShift)
  {
    int i = 0;
    while (recordId > 0) {
      page[(slot + i)] = ((byte)(recordId & 0xFF));
      recordId >>>= 8;
      ++i;
    }

    while (i < recordIdWidth) {
      page[(slot + i)] = 0;
      ++i;
    }

    page[(slot + headByteIndex)] = ((byte)(page[(slot + headByteIndex)] | (byte)(headLen << headBitShift & 0xFF)));

    if (headMask.length == 2) {
      page[(slot + headByteIndex + 1)] = ((byte)(page[(slot + headByteIndex + 1)] | (byte)(headLen >>> 8 - headBitShift)));
    }

    page[(slot + tailByteIndex)] = ((byte)(page[(slot + tailByteIndex)] | (byte)(tailLen << tailBitShift & 0xFF)));

    if (tailMask.length == 2) {
      page[(slot + tailByteIndex + 1)] = ((byte)(page[(slot + tailByteIndex + 1)] | (byte)(tailLen >>> 8 - tailBitShift)));
    }
  }

  /**
   * Replaces the counts of an existing slot while keeping its record id: clears the head bits in
   * the byte where the head count starts, zeroes every later slot byte, then ORs the new counts in
   * as packFields does. Used when an entry's predecessor changes and its prefix must be
   * re-encoded.
   */
  private void writeSlotBits(byte[] page, int slot, int headChar, int tailChar)
  {
    page[(slot + this.headByteIndex)] = ((byte)(page[(slot + this.headByteIndex)] & (0xFF ^ this.headMask[0])));

    for (int j = this.headByteIndex + 1; j < this.pointerSize; ++j) {
      page[(slot + j)] = 0;
    }
    page[(slot + this.headByteIndex)] = ((byte)(page[(slot + this.headByteIndex)] | (byte)(headChar << this.headBitShift & 0xFF)));

    if (this.headMask.length == 2) {
      page[(slot + this.headByteIndex + 1)] = ((byte)(page[(slot + this.headByteIndex + 1)] | (byte)(headChar >>> 8 - this.headBitShift)));
    }

    page[(slot + this.tailByteIndex)] = ((byte)(page[(slot + this.tailByteIndex)] | (byte)(tailChar << this.tailBitShift & 0xFF)));

    if (this.tailMask.length == 2)
      page[(slot + this.tailByteIndex + 1)] = ((byte)(page[(slot + this.tailByteIndex + 1)] | (byte)(tailChar >>> 8 - this.tailBitShift)));
  }

  // widens every slot by growth bytes so that larger record ids fit
  private void expandEntryWidth(int growth)
  {
    // Slots are rewritten from last to first at their wider positions, which reach only further
    // into free space, so no slot is overwritten before it is read. Inside a slot the bytes from
    // headByteIndex up move up by growth and zero bytes open between them and the id bytes. The
    // caller must have checked that freeSpace covers entryCount * growth.
    int newSlotWidth = this.pointerSize + growth;
    int srcSlot = (this.entryCount - 1) * this.pointerSize;

    int pos = newSlotWidth * this.entryCount - 1;
    if (this.headBitShift == 0) {
      for (; srcSlot >= 0; srcSlot -= this.pointerSize)
      {
        for (int i = this.pointerSize - 1; i >= this.headByteIndex; --i) {
          this.pageData[(pos--)] = this.pageData[(srcSlot + i)];
        }
        for (int j = 0; j < growth; ++j) {
          this.pageData[(pos--)] = 0;
        }
        for (int i = this.headByteIndex - 1; i >= 0; --i)
          this.pageData[(pos--)] = this.pageData[(srcSlot + i)];
      }
    } else {
      // When the head count starts mid-byte, that byte is split: its high bits (mask1, the head
      // field) move up with the counts and its low bits (mask2, the top of the id) stay in place,
      // with growth - 1 zero bytes between. With headBitShift 6, mask2 is 0x3F and mask1 0xC0.
      byte mask2 = (byte)((1 << this.headBitShift) - 1);
      byte mask1 = (byte)(mask2 ^ 0xFFFFFFFF);

      for (; srcSlot >= 0; srcSlot -= this.pointerSize) {
        for (int i = this.pointerSize - 1; i > this.headByteIndex; --i) {
          this.pageData[(pos--)] = this.pageData[(srcSlot + i)];
        }
        this.pageData[pos] = ((byte)(this.pageData[(srcSlot + this.headByteIndex)] & mask1));
        --pos;
        for (int j = 0; j < growth - 1; ++j) {
          this.pageData[(pos--)] = 0;
        }
        this.pageData[pos] = ((byte)(this.pageData[(srcSlot + this.headByteIndex)] & mask2));
        --pos;
        for (int i = this.headByteIndex - 1; i >= 0; --i) {
          this.pageData[(pos--)] = this.pageData[(srcSlot + i)];
        }
      }
    }
    // The header, idMask and masks are then rebuilt as in loadHeader. Example: 3-byte slots,
    // field1Bits 14 and growth 1 give 4-byte slots, field1Bits 22, idMask 0x3FFFFF and the head
    // count starting at byte 2.
    this.freeSpace -= this.entryCount * growth;
    ByteNumbers.writeInt(this.freeSpace, this.header, 12, 2);

    this.field1Bits = ((short)(this.field1Bits + growth * 8));
    this.header[20] = ((byte)this.field1Bits);
    this.idMask = (-1 >>> (this.field1Bits >= 32 ? 0 : 32 - this.field1Bits));
    ByteNumbers.writeInt(this.idMask, this.header, 14, 4);

    this.pointerSize = ((short)(this.pointerSize + growth));
    this.header[23] = ((byte)this.pointerSize);

    short headChars = ByteNumbers.unsigned(this.header[18]);
    short tailChars = ByteNumbers.unsigned(this.header[19]);
    this.headByteIndex = (this.field1Bits / 8);
    this.headBitShift = (this.field1Bits % 8);

    if (this.headBitShift + this.field2Bits > 8) {
      this.headMask = new byte[2];
    } else {
      this.headMask = new byte[1];
    }

    this.headMask[0] = ((byte)(headChars << this.headBitShift));

    if (this.headMask.length == 2) {
      this.headMask[1] = ((byte)(headChars >>> 8 - this.headBitShift));
    }

    this.tailByteIndex = ((this.field1Bits + this.field2Bits) / 8);
    this.tailBitShift = ((this.field1Bits + this.field2Bits) % 8);
    if (this.tailBitShift + this.field3Bits > 8) {
      this.tailMask = new byte[2];
    } else {
      this.tailMask = new byte[1];
    }

    this.tailMask[0] = ((byte)(tailChars << this.tailBitShift));

    if (this.tailMask.length == 2)
      this.tailMask[1] = ((byte)(tailChars >>> 8 - this.tailBitShift));
  }

  /**
   * The sentinel is above any entry number, so the next loadKeysAt restarts decoding from slot 0;
   * called before a split rearranges the page.
   */
  private void invalidateCache()
  {
    this.cachedIndex = 88888;
  }

  /**
   * After loadKeysAt(entry) the cache describes entry - 1, so this returns where that entry's key
   * bytes begin, which is also the lowest key byte used by entries 0 through entry - 1; for entry
   * 0 it is the page length.
   */
  private int cachedOffsetAt(int entry) {
    if (this.cachedIndex != entry) {
      loadKeysAt(entry);
    }
    return this.cachedOffset;
  }

  // decodes the prefix-compressed keys up to the given entry and returns a copy of its key
  private byte[] loadKeysAt(int entry) {
    // The loop decodes slots up to entry - 1, so the key returned is that of entry - 1. Going
    // backwards restarts from slot 0, while going forwards continues from the cached state,
    // because each key's head bytes are only valid on top of the previous key left in keyCache.
    if (this.cachedIndex != entry) {
      int i = 0;

      if (entry < this.cachedIndex) {
        i = entry;
        this.cachedPosition = -this.pointerSize;
        this.cachedOffset = this.pageData.length;

        if (this.keyCache == null) {
          this.keyCache = new byte[this.tree.keyLength];
        }
      } else {
        // Forward step: cachedPosition goes back to the slot of entry cachedIndex - 1, so the
        // loop's first advance lands on slot cachedIndex, the first one not yet decoded.
        i = entry - this.cachedIndex;
        this.cachedPosition = ((this.cachedIndex - 1) * this.pointerSize);
      }

      for (int j = 0; j < i; ++j) {
        this.cachedPosition += this.pointerSize;
        int begin = maskedValue(this.headMask, this.pageData, this.cachedPosition + this.headByteIndex, this.headBitShift);

        int size = maskedValue(this.tailMask, this.pageData, this.cachedPosition + this.tailByteIndex, this.tailBitShift);

        int n = this.tree.keyLength - begin - size;
        this.cachedOffset -= n;

        for (int k = 0; k < n; ++k) {
          this.keyCache[(begin + k)] = this.pageData[(this.cachedOffset + k)];
        }

        for (int k = begin + n; k < this.keyCache.length; ++k) {
          this.keyCache[k] = this.tree.padByte;
        }

      }

      this.cachedIndex = entry;
    }

    // A copy is returned so the caller's array survives later decoding into keyCache.
    byte[] rtn = new byte[this.keyCache.length];
    for (int i = 0; i < this.keyCache.length; ++i) {
      rtn[i] = this.keyCache[i];
    }
    return rtn;
  }

  /**
   * Record id of entry - 1 once loadKeysAt has positioned the cache, read and masked the same way
   * collectRecordIds reads ids.
   */
  private int getSlotValue(int entry) {
    if (this.cachedIndex != entry) {
      loadKeysAt(entry);
    }
    int n = this.field1Bits / 8 + (this.field1Bits % 8 == 0 ? 0 : 1);

    if (n > 4) {
      n = 4;
    }
    return ByteNumbers.readInt(this.pageData, this.cachedPosition, n) & this.idMask;
  }

  /**
   * Inserts keys[0] with recordId into this leaf. Stored keys are decoded in turn until
   * CompareFlags.match with code 30 (index kind other than 1) or 28 (kind 1) sets bit 0x1; that
   * slot is the insertion point and its entry will follow the new key. tmpKeyValue is kept equal
   * to the key just before the current slot, which insertAndSplit needs for the new key's shared
   * prefix.
   */
  private boolean insertKey(byte[][] keys, int recordId) throws SQLException
  {
    // A key longer than keyLength would overrun the key buffers and the page layout.
    if (keys[0].length > this.tree.keyLength)
      throw SQLState.SQLException("An unknown error when insert: keyLength is " + this.tree.keyLength + " but the value length is " + keys[0].length, 139264);
    int comparisions;
    if (this.tree.indexKind != 1) {
      comparisions = 30;
    }
    else
    {
      comparisions = 28;
    }

    int tmpLength = -1;

    byte[] tmpKeyValue = new byte[this.tree.keyLength];

    int tmpTailChar = 0;

    byte[] cKeyValue = new byte[this.tree.keyLength];

    int pos = -this.pointerSize;
    int end = this.pageData.length;

    int cLength = 0;
    int cHeadChar = 0;
    int cTailChar = 0;

    int i = 0;
    while (i < this.entryCount)
    {
      pos += this.pointerSize;
      cHeadChar = maskedValue(this.headMask, this.pageData, pos + this.headByteIndex, this.headBitShift);

      cTailChar = maskedValue(this.tailMask, this.pageData, pos + this.tailByteIndex, this.tailBitShift);

      cLength = this.tree.keyLength - cHeadChar - cTailChar;

      if (cLength < 0) {
        throw SQLState.SQLException("Please reindex index expression " + this.tree.expression + ": Found some corrupted information at:" + this.pageNo, 143360);
      }

      end -= cLength;

      for (int j = 0; j < cLength; ++j) {
        cKeyValue[(cHeadChar + j)] = this.pageData[(end + j)];
      }

      for (int j = cHeadChar + cLength; j < cKeyValue.length; ++j) {
        cKeyValue[j] = this.tree.padByte;
      }
      int cmp = Bytes.compareKeys(cKeyValue, keys[0]);

      if ((CompareFlags.match(cmp, comparisions) & 0x1) != 0) {
        // On an index of kind other than 1 an equal key is a duplicate and fails the insert before
        // anything is changed.
        if ((this.tree.indexKind != 1) && (
          (cmp == 0) || (cmp == 2147483647) || (cmp == -2147483648)))
        {
          throw SQLState.SQLException("Failed to insert a duplicate key of Record " + recordId, 143360);
        }

        break;
      }

      // Only the bytes that differ from the previous key are copied; bytes before cHeadChar
      // already hold the shared prefix, and the pad loop covers only the tail positions the
      // previous key did not pad.
      for (int j = 0; j < cLength; ++j) {
        tmpKeyValue[(cHeadChar + j)] = cKeyValue[(cHeadChar + j)];
      }

      for (int j = 0; j < cTailChar - tmpTailChar; ++j) {
        tmpKeyValue[(cHeadChar + cLength + j)] = this.tree.padByte;
      }

      tmpTailChar = cTailChar;

      ++i;
    }

    // Appending after the last entry: pos moves to the free slot, and since no key follows, its
    // values are zeroed.
    if (i == this.entryCount) {
      pos += this.pointerSize;
      cLength = 0;
      cHeadChar = 0;
      cTailChar = 0;
    }

    insertAndSplit(i, keys, recordId, tmpKeyValue, cKeyValue, end, pos, cLength, cHeadChar, cTailChar);

    // Set after insertAndSplit returns, which also covers a root rebuilt by resetAsRoot without
    // being marked.
    this.headerDirty = true;
    this.dataDirty = true;
    return true;
  }

  /**
   * Puts the new entry at slot entry when the page has room, otherwise splits the page and re-runs
   * insertKey on the half this node now holds. On entry, end is where the key bytes of slot entry
   * begin (of the last entry when appending), pos is that slot's position, and the c-values
   * describe the entry at that slot, which will follow the new key.
   */
  private void insertAndSplit(int entry, byte[][] keys, int recordId, byte[] tmpKeyValue, byte[] cKeyValue, int end, int pos, int cLength, int cHeadChar, int cTailChar)
    throws SQLException
  {
    int keyTailChar = countTrailing(keys[0], this.tree.padByte);

    // The first key of a page is always stored in full, with head 0, so decoding can start on any
    // page without context.
    int keyHeadChar = entry == 0 ? 0 : commonPrefixLength(tmpKeyValue, keys[0], keys[0].length - keyTailChar);

    int length = keys[0].length - keyHeadChar - keyTailChar;

    if (length < 0) {
      throw SQLState.SQLException("Please reindex index expression " + this.tree.expression + ": Found some corrupted information at:" + this.pageNo, 143360);
    }

    int cNeedSpace = this.pointerSize + length;

    int b1n = bitLength(recordId);

    // bytes every slot has to grow by for the new record id
    int exp = 0;
    // An id with more bits than the slots allow makes every slot, the new one included, grow: an
    // id needing 16 bits with field1Bits 14 gives a = 2 and exp = 1 byte per slot.
    if (b1n > this.field1Bits) {
      int a = b1n - this.field1Bits;
      exp = a / 8 + (a % 8 == 0 ? 0 : 1);
      cNeedSpace += (this.entryCount + 1) * exp;
    } else {
      exp = 0;
    }

    int tmpInsertDiff = 0;
    // The following entry was encoded against its old predecessor; against the new key it may
    // share tmpInsertDiff more bytes, so its head grows, its stored part shrinks and that many
    // bytes are saved.
    if (entry < this.entryCount) {
      tmpInsertDiff = commonPrefixLength(keys[0], cKeyValue, cKeyValue.length - cTailChar) - cHeadChar;

      if (tmpInsertDiff != 0) {
        cHeadChar += tmpInsertDiff;
        cLength -= tmpInsertDiff;
        cNeedSpace -= tmpInsertDiff;
      }
    }

    if (this.freeSpace >= cNeedSpace) {
      if (exp > 0) {
        // Widening shifts every earlier slot, so pos moves by entry * exp, and the space
        // expandEntryWidth already took for the existing slots leaves cNeedSpace, which keeps the
        // new wider slot and the key bytes.
        expandEntryWidth(exp);

        pos += entry * exp;
        cNeedSpace -= this.entryCount * exp;
      }
      if (entry < this.entryCount)
      {
        if (tmpInsertDiff != 0) {
          writeSlotBits(this.pageData, pos, cHeadChar, cTailChar);
        }

        // Slots from pos on move up by one slot to open the gap; the following entry's slot,
        // re-encoded just before, moves with them.
        ArrayShift.move(this.pageData, pos, pos + this.pointerSize, this.entryCount * this.pointerSize - pos);

        // savedPos is the lowest used key byte. Key bytes of the later entries, [savedPos, end),
        // move down by length - tmpInsertDiff, the following entry's shortened bytes go right
        // below the new key, and the new key takes the top of the freed range, so the key area
        // stays ordered from entry 0 at the page end downward.
        int savedPos = this.freeSpace + this.entryCount * this.pointerSize;

        ArrayShift.move(this.pageData, savedPos, savedPos + tmpInsertDiff - length, end - savedPos);

        Bytes.arrayCopy(cKeyValue, cHeadChar, this.pageData, end + tmpInsertDiff - length, cLength);
      }

      // The new slot takes the id and the new key's counts at pos, which the shift left free.
      packFields(this.pageData, pos, recordId, keyHeadChar, keyTailChar, this.pointerSize, this.headMask, this.headByteIndex, this.headBitShift, this.tailMask, this.tailByteIndex, this.tailBitShift);

      Bytes.arrayCopy(keys[0], keyHeadChar, this.pageData, end + tmpInsertDiff - length + cLength, length);

      ++this.entryCount;
      ByteNumbers.writeInt(this.entryCount, this.header, 2, 2);

      this.freeSpace -= cNeedSpace;
      ByteNumbers.writeInt(this.freeSpace, this.header, 12, 2);
    } else {
      // Split point from the insertion position: each half keeps at least one entry, and an insert
      // in the last third, middle or first third splits at 2/3, 1/2 or 1/3 of the entries. With 90
      // entries, entry 70 gives 60, 40 gives 45, 20 gives 30 and 90 gives 89.
      int splitAt = entry;
      if (splitAt == 0)
        ++splitAt;
      else if (splitAt == this.entryCount)
        --splitAt;
      else if (splitAt > this.entryCount * 2 / 3)
        splitAt = this.entryCount * 2 / 3;
      else if (splitAt > this.entryCount / 3)
        splitAt = this.entryCount / 2;
      else {
        splitAt = this.entryCount / 3;
      }
      int afterSize = this.entryCount - splitAt;

      // Entries before splitAt stay in the first half; an insert exactly at splitAt joins the
      // first half as its last entry.
      boolean inFirstHalf = entry <= splitAt;

      byte[] newPageData = new byte[this.pageData.length];

      // These reads use the forward-moving key cache in increasing entry order:
      // loadKeysAt(splitAt) gives the first half's last key, loadKeysAt(splitAt + 1) the second
      // half's first key and loadKeysAt(entryCount) the page's last key, each with its id or
      // key-byte start.
      byte[] middleKeyValue = loadKeysAt(splitAt);

      int middleValue = getSlotValue(splitAt);

      int middleOffset = cachedOffsetAt(splitAt);

      byte[] startKeyValue = loadKeysAt(splitAt + 1);

      int startOffset = cachedOffsetAt(splitAt + 1);

      int keyEdge = countTrailing(startKeyValue, this.tree.padByte);

      byte[] endKeyValue = loadKeysAt(this.entryCount);

      int endOffset = cachedOffsetAt(this.entryCount);

      int lastValue = getSlotValue(this.entryCount);

      // The page is about to be rearranged, so the cached decode would no longer match it.
      invalidateCache();

      // the first key of the second half is stored uncompressed
      int startKeyLength = startKeyValue.length - keyEdge;
      Bytes.arrayCopy(startKeyValue, 0, newPageData, newPageData.length - startKeyLength, startKeyLength);

      // Slots from splitAt on move to the start of the new page, and its first slot is re-encoded
      // with head 0 because its key no longer follows its old predecessor; later entries keep
      // their encodings since their predecessors move with them.
      Bytes.arrayCopy(this.pageData, splitAt * this.pointerSize, newPageData, 0, afterSize * this.pointerSize);

      writeSlotBits(newPageData, 0, 0, keyEdge);

      // Key bytes of the later second-half entries, [endOffset, startOffset), are copied unchanged
      // right below the uncompressed first key.
      Bytes.arrayCopy(this.pageData, endOffset, newPageData, newPageData.length - startKeyLength - (startOffset - endOffset), startOffset - endOffset);

      int secondFreeSpace = newPageData.length - afterSize * this.pointerSize - startKeyLength - (startOffset - endOffset);

      // The first half keeps its slots and key bytes in place; everything between its splitAt
      // slots and middleOffset counts as free.
      int firstFreeSpace = middleOffset - splitAt * this.pointerSize;

      int newPageNo = this.tree.allocatePage();

      int beforeNodePageNo = 0;

      // Splitting the root moves its content to a newly allocated page, so the root keeps its page
      // number; any other page keeps its own number for one half.
      if (this.parent == null) {
        beforeNodePageNo = this.tree.allocatePage();
      } else {
        beforeNodePageNo = this.pageNo;
        this.tree.touchPage(this.pageNo);
      }

      // Neither half is the root, so the root bit is cleared in the shared header before either
      // half is written.
      boolean isRoot = (this.pageFlags & 0x1) != 0;

      if (isRoot) {
        this.pageFlags &= 65534;
        ByteNumbers.writeInt(this.pageFlags, this.header, 0, 2);
      }

      // Key goes into the first half: the second half is written to the new page with count
      // afterSize, a back link to this page and the old forward link, and the old next neighbour
      // now points back to it; this node keeps entries 0..splitAt-1 and links forward to the new
      // page.
      if (inFirstHalf)
      {
        setSiblingLink(this.nextPage, newPageNo, true);

        ByteNumbers.writeInt(afterSize, this.header, 2, 2);
        ByteNumbers.writeInt(beforeNodePageNo, this.header, 4, 4);
        ByteNumbers.writeInt(secondFreeSpace, this.header, 12, 2);
        this.tree.pageFile().writePage(newPageNo, this.header, newPageData);

        this.entryCount = splitAt;
        ByteNumbers.writeInt(this.entryCount, this.header, 2, 2);
        ByteNumbers.writeInt(this.prevPage, this.header, 4, 4);
        this.nextPage = newPageNo;
        ByteNumbers.writeInt(this.nextPage, this.header, 8, 4);
        this.freeSpace = firstFreeSpace;
        ByteNumbers.writeInt(this.freeSpace, this.header, 12, 2);
      }
      else {
        // Key goes into the second half: the first half is written to the new page from the
        // unchanged pageData with count splitAt and a forward link to this page, the old previous
        // neighbour now points to it, and this node takes the new page's data.
        setSiblingLink(this.prevPage, newPageNo, false);

        ByteNumbers.writeInt(splitAt, this.header, 2, 2);
        ByteNumbers.writeInt(beforeNodePageNo, this.header, 8, 4);
        ByteNumbers.writeInt(firstFreeSpace, this.header, 12, 2);

        this.tree.pageFile().writePage(newPageNo, this.header, this.pageData);
        this.entryCount = afterSize;
        ByteNumbers.writeInt(this.entryCount, this.header, 2, 2);
        this.prevPage = newPageNo;
        ByteNumbers.writeInt(this.prevPage, this.header, 4, 4);
        ByteNumbers.writeInt(this.nextPage, this.header, 8, 4);
        this.freeSpace = secondFreeSpace;
        ByteNumbers.writeInt(this.freeSpace, this.header, 12, 2);
        this.pageData = newPageData;
      }

      // Root split: the pending key goes into this half first, the half is saved at
      // beforeNodePageNo, and the node is rebuilt as an internal root with one entry per half,
      // each carrying that half's greatest key and its id.
      if (this.parent == null) {
        insertKey(keys, recordId);

        this.tree.pageFile().writePage(beforeNodePageNo, this.header, this.pageData);

        int firstPageNo = beforeNodePageNo;
        int lastPageNo = newPageNo;
        if (!inFirstHalf)
        {
          firstPageNo = newPageNo;
          lastPageNo = beforeNodePageNo;
        }

        byte[] firstKeyValue = middleKeyValue;

        int firstValue = middleValue;

        byte[] lastNewKeyValue = endKeyValue;

        int lastNewValue = lastValue;
        // A new key that landed at the end of either half is that half's greatest key and replaces
        // the value read before the split.
        if (entry == splitAt) {
          firstKeyValue = keys[1];
          firstValue = recordId;
        } else if (entry == splitAt + afterSize)
        {
          lastNewKeyValue = keys[1];
          lastNewValue = recordId;
        }

        resetAsRoot(this, firstKeyValue, 0, firstValue, firstPageNo, lastNewKeyValue, 0, lastNewValue, lastPageNo);
      }
      else
      {
        // Non-root split: the parent learns of the new page before the pending key is inserted.
        // When this node keeps the first half, its parent entry is lowered to the first half's
        // greatest key and the new page is entered after it with the old greatest key; otherwise
        // the new first-half page is entered before this node's entry, whose key still bounds the
        // second half.
        int parentPos = findSlotInParent();

        if (inFirstHalf)
        {
          byte[] firstKeyValue = middleKeyValue;

          int firstValue = middleValue;

          if (entry == splitAt) {
            firstKeyValue = keys[1];
            firstValue = recordId;
          }

          Bytes.copyPadded(firstKeyValue, this.parent.pageData, parentPos, this.tree.keyLength);

          ByteNumbers.writePointer(firstValue, this.parent.pageData, parentPos + this.tree.keyLength, 4);

          this.parent.insertEntry(parentPos + this.tree.keyLength + 4 + this.parent.pointerSize, endKeyValue, lastValue, newPageNo);
        }
        else
        {
          this.parent.insertEntry(parentPos, middleKeyValue, middleValue, newPageNo);
        }

        this.parent.flush();

        insertKey(keys, recordId);
      }
    }
  }

  /**
   * Inserts an internal entry, key padded to keyLength, 4-byte id and child page number, at byte
   * offset pos, a multiple of the entry size. With room, later entries shift by one entry; when
   * full, the page splits around the insertion point and the new page is entered in the parent,
   * which may split in turn.
   */
  private void insertEntry(int pos, byte[] keyValue, int value, int childPageNo) throws SQLException
  {
    int size = this.tree.keyLength + 4 + this.pointerSize;
    // Capacity is the number of whole entries in the data area: keyLength 20 with 4-byte pointers
    // gives 2036 / 28 = 72.
    if (this.pageData.length / size > this.entryCount)
    {
      ArrayShift.move(this.pageData, pos, pos + size, this.entryCount * size - pos);

      Bytes.copyPadded(keyValue, this.pageData, pos, this.tree.keyLength);

      ByteNumbers.writePointer(value, this.pageData, pos + this.tree.keyLength, 4);

      ByteNumbers.writePointer(childPageNo, this.pageData, pos + this.tree.keyLength + 4, this.pointerSize);

      ++this.entryCount;
      ByteNumbers.writeInt(this.entryCount, this.header, 2, 2);
    } else {
      byte[] newPageData = new byte[this.pageData.length];
      // Same thirds rule as the leaf split, counted over entryCount + 1 entries because the new
      // one is included; afterCount is the size of the second half.
      int splitAt = pos / size;

      if (splitAt == 0)
        ++splitAt;
      else if (splitAt == this.entryCount + 1)
        --splitAt;
      else if (splitAt > this.entryCount * 2 / 3)
        splitAt = this.entryCount * 2 / 3;
      else if (splitAt > this.entryCount / 3)
        splitAt = this.entryCount / 2;
      else {
        splitAt = this.entryCount / 3;
      }
      int afterCount = this.entryCount + 1 - splitAt;
      // New entry in the first half: the insertion pushes entry splitAt - 1 out of the first half,
      // so the second half is copied from there before the remaining first-half entries shift to
      // open the gap.
      if (pos < splitAt * size)
      {
        int from = (splitAt - 1) * size;

        Bytes.arrayCopy(this.pageData, from, newPageData, 0, afterCount * size);

        ArrayShift.move(this.pageData, pos, pos + size, from - pos);

        Bytes.copyPadded(keyValue, this.pageData, pos, this.tree.keyLength);

        ByteNumbers.writePointer(value, this.pageData, pos + this.tree.keyLength, 4);

        ByteNumbers.writePointer(childPageNo, this.pageData, pos + this.tree.keyLength + 4, this.pointerSize);
      }
      else {
        // New entry in the second half: the new page gets the entries from splitAt up to pos, then
        // the new entry, then the rest.
        int from = splitAt * size;

        Bytes.arrayCopy(this.pageData, from, newPageData, 0, pos - from);

        Bytes.copyPadded(keyValue, newPageData, pos - from, this.tree.keyLength);

        ByteNumbers.writePointer(value, newPageData, pos - from + this.tree.keyLength, 4);

        ByteNumbers.writePointer(childPageNo, newPageData, pos - from + this.tree.keyLength + 4, this.pointerSize);

        Bytes.arrayCopy(this.pageData, pos, newPageData, pos - from + size, this.entryCount * size - pos);
      }

      boolean isRoot = (this.pageFlags & 0x1) != 0;
      if (isRoot) {
        this.pageFlags &= 65534;
        ByteNumbers.writeInt(this.pageFlags, this.header, 0, 2);
      }

      int newPageNo = this.tree.allocatePage();

      int beforeNodePageNo = 0;

      if (this.parent == null) {
        beforeNodePageNo = this.tree.allocatePage();
      } else {
        beforeNodePageNo = this.pageNo;
        this.tree.touchPage(this.pageNo);
      }

      // The second half is written to the new page with a back link to beforeNodePageNo and the
      // header's current forward link; this node then shrinks to splitAt entries linking forward
      // to it, and both neighbours are updated.
      ByteNumbers.writeInt(afterCount, this.header, 2, 2);
      ByteNumbers.writeInt(beforeNodePageNo, this.header, 4, 4);
      this.tree.pageFile().writePage(newPageNo, this.header, newPageData);
      setSiblingLink(this.nextPage, newPageNo, true);

      this.entryCount = splitAt;
      ByteNumbers.writeInt(this.entryCount, this.header, 2, 2);
      ByteNumbers.writeInt(this.prevPage, this.header, 4, 4);
      this.nextPage = newPageNo;
      ByteNumbers.writeInt(this.nextPage, this.header, 8, 4);

      setSiblingLink(this.prevPage, beforeNodePageNo, false);

      // Root split: the first half is saved on beforeNodePageNo, and the root becomes a two-entry
      // page whose keys are copied from the last entry of each half, the halves' greatest keys.
      if (this.parent == null) {
        this.tree.pageFile().writePage(beforeNodePageNo, this.header, this.pageData);

        int ai = (splitAt - 1) * size;

        int cai = ByteNumbers.readPointer(this.pageData, ai + this.tree.keyLength, 4);

        int bi = (afterCount - 1) * size;

        int cbi = ByteNumbers.readPointer(newPageData, bi + this.tree.keyLength, 4);

        resetAsRoot(this, this.pageData, ai, cai, beforeNodePageNo, newPageData, bi, cbi, newPageNo);
      }
      else
      {
        // Non-root split: this node's parent entry takes the first half's last key and id, and the
        // new page is entered right after it with the second half's last key.
        int ai = (splitAt - 1) * size;

        int cai = ByteNumbers.readPointer(this.pageData, ai + this.tree.keyLength, 4);

        int parentPos = findSlotInParent();
        Bytes.arrayCopy(this.pageData, ai, this.parent.pageData, parentPos, this.tree.keyLength);
        ByteNumbers.writePointer(cai, this.parent.pageData, parentPos + this.tree.keyLength, 4);

        int bi = (afterCount - 1) * size;

        int cbi = ByteNumbers.readPointer(newPageData, bi + this.tree.keyLength, 4);

        this.parent.insertEntry(parentPos + this.tree.keyLength + 4 + this.parent.pointerSize, Bytes.subArray(newPageData, bi, this.tree.keyLength), cbi, newPageNo);

        this.parent.flush();
      }
    }

    this.headerDirty = true;
    this.dataDirty = true;
  }

  // writes siblingPageNo into the previous (next == true) or next link of the given page
  private boolean setSiblingLink(int pageNo, int siblingPageNo, boolean next)
    throws SQLException
  {
    // -1 marks a missing neighbour, so nothing is written. The link is patched in the page file at
    // offset 4 or 8 from the page start, where writeNodeHeader puts the previous and next page
    // fields.
    if (pageNo == -1) {
      return false;
    }

    this.tree.pageFile().writeInt(pageNo + (next ? 4 : 8), siblingPageNo);

    this.tree.touchPage(pageNo);

    return true;
  }

  /**
   * Bit count of n by repeated halving: 1000 needs 10 bits, 1 needs 1, and 0 or negative values
   * give 0.
   */
  protected static final int bitLength(int n)
  {
    int rtn = 0;
    while (n > 0) {
      ++rtn;
      n /= 2;
    }

    return rtn;
  }

  /**
   * Int with the low n bits set, 5 giving 31; used as the unshifted head and tail masks.
   */
  private static final int bitMask(int n) {
    int rtn = 0;
    for (int i = 0; i < n; ++i) {
      rtn <<= 1;
      ++rtn;
    }
    return rtn;
  }

  /**
   * Writes the fields every page header starts with: flags (2 bytes), entry count (2), previous
   * and next page (4 each).
   */
  protected static final void writeNodeHeader(byte[] header, int pageFlags, int entryCount, int prevPageNo, int nextPageNo) {
    ByteNumbers.writeInt(pageFlags, header, 0, 2);
    ByteNumbers.writeInt(entryCount, header, 2, 2);
    ByteNumbers.writeInt(prevPageNo, header, 4, 4);
    ByteNumbers.writeInt(nextPageNo, header, 8, 4);
  }

  /**
   * Fills a leaf header: the head and tail counts get keyPartLength bits each and the record id
   * gets the rest of the slot. A 3-byte slot with keyPartLength 5 gives 24 - 10 = 14 id bits,
   * idMask 0x3FFF and count masks 31; callers pass bitLength(keyLength), so any count from 0 to
   * keyLength fits.
   */
  protected static final void initLayout(byte[] header, int pageFlags, int entryCount, int freeSpace, int prevPageNo, int nextPageNo, int keyPartLength, int pointerSize)
  {
    writeNodeHeader(header, pageFlags, entryCount, prevPageNo, nextPageNo);

    ByteNumbers.writeInt(freeSpace, header, 12, 2);

    header[20] = (byte)(pointerSize * 8 - keyPartLength * 2);

    header[21] = (byte)keyPartLength;

    header[22] = header[21];

    header[23] = (byte)pointerSize;

    ByteNumbers.writeInt(-1 >>> (header[20] >= 32 ? 0 : 32 - header[20]), header, 14, 4);

    header[18] = (byte)bitMask(keyPartLength);

    header[19] = header[18];
  }

  /**
   * Rebuilds the root in memory as an internal page with exactly two entries, one per half of a
   * split, each holding a key copied from the given array and position, its id and its child page.
   * A leaf root first switches to the 12-byte header and clears the leaf layout fields. Nothing is
   * marked dirty here; both callers set the dirty flags afterwards.
   */
  private static final void resetAsRoot(IndexNode root, byte[] firstKeyValue, int firstKeyPos, int firstValue, int firstPageNo, byte[] lastKeyValue, int lastKeyPos, int lastValue, int lastPageNo)
  {
    if (root.header.length == 24) {
      root.header = new byte[12];
      root.pageData = new byte[2036];

      root.freeSpace = 0;
      root.idMask = 0;
      root.field1Bits = 0;
      root.field2Bits = 0;
      root.field3Bits = 0;
      root.headByteIndex = 0;
      root.headBitShift = 0;
      root.tailByteIndex = 0;
      root.tailBitShift = 0;
      root.headMask = null;
      root.tailMask = null;

      root.pointerSize = 4;
    }

    // Flag 1 alone marks an internal root with the leaf bit cleared; prev and next are -1 because
    // the root has no neighbours.
    root.pageFlags = 1;
    ByteNumbers.writeInt(root.pageFlags, root.header, 0, 2);

    root.entryCount = 2;
    ByteNumbers.writeInt(root.entryCount, root.header, 2, 2);

    root.prevPage = -1;
    ByteNumbers.writeInt(root.prevPage, root.header, 4, 4);

    root.nextPage = -1;
    ByteNumbers.writeInt(root.nextPage, root.header, 8, 4);

    int pos = 0;

    Bytes.arrayCopy(firstKeyValue, firstKeyPos, root.pageData, pos, root.tree.keyLength);

    pos += root.tree.keyLength;

    ByteNumbers.writePointer(firstValue, root.pageData, pos, 4);

    pos += 4;

    ByteNumbers.writePointer(firstPageNo, root.pageData, pos, root.pointerSize);

    pos += root.pointerSize;

    Bytes.arrayCopy(lastKeyValue, lastKeyPos, root.pageData, pos, root.tree.keyLength);

    pos += root.tree.keyLength;

    ByteNumbers.writePointer(lastValue, root.pageData, pos, 4);

    pos += 4;

    ByteNumbers.writePointer(lastPageNo, root.pageData, pos, root.pointerSize);
  }

  /**
   * Creates an empty leaf under this node: a 2048-byte page whose first 24 bytes get a leaf header
   * with 3-byte slots, full free space and no neighbours, written to a newly allocated page and
   * opened through getOrCreateChild with parentPageSlot as its slot.
   */
  private IndexNode allocateChild(int parentPageSlot) throws SQLException
  {
    byte[] newPageData = new byte[2048];
    initLayout(newPageData, 2, 0, 2024, -1, -1, bitLength(this.tree.keyLength), 3);

    int newPageNo = this.tree.allocatePage();
    this.tree.pageFile().write(newPageNo, newPageData);

    return getOrCreateChild(this, newPageNo, parentPageSlot);
  }

  /**
   * Builds the tree bottom-up from the records of xs, read in their stored order, then flushes the
   * tree.
   */
  public void bulkLoad(RecordSorter xs) throws SQLException
  {
    bulkBuild(this.tree.padByte, this, xs, this.tree.keyLength);
    this.tree.flush();
  }

  /**
   * Fills leaf pages left to right with keys compressed against their predecessors, and for each
   * finished page queues an entry (last key, its id, page number) in pageBuffer. Those entries are
   * packed into internal pages level by level until one page remains, which is written on the
   * root's page number. Each page number is reserved before the previous page is written, so
   * forward links are set in one pass.
   */
  private static final void bulkBuild(byte filled, IndexNode root, RecordSorter xs, int cL) throws SQLException
  {
    // One layout serves both a sorted record, whose first 4 bytes are its id, and an internal
    // entry: key, 4-byte id, 4-byte child page.
    byte[] buf = new byte[cL + 8];
    PageBuffer pageBuffer = new PageBuffer(buf.length, xs.bufferSize(), 500);

    int pageFlags = 2;

    int posL = bitLength(cL);

    int pL = 2;

    // Smallest slot width from 2 bytes that leaves at least 6 id bits beside two count fields of
    // posL bits: keyLength 20 gives posL 5 and pL 2, keyLength 200 gives posL 8 and pL 3.
    while (pL * 8 - posL * 2 < 6) {
      ++pL;
    }
    // one leaf page template per slot width, starting at pL bytes
    byte[][] tmpPageData = new byte[7 - pL][];
    byte[][] headMasks = new byte[tmpPageData.length][];
    byte[][] tailMasks = new byte[tmpPageData.length][];
    int[] tmpPointerSize = new int[tmpPageData.length];
    int[] field1BitsOf = new int[tmpPageData.length];
    int[] headByteIndexes = new int[tmpPageData.length];
    int[] headBitShifts = new int[tmpPageData.length];
    int[] tailByteIndexes = new int[tmpPageData.length];
    int[] tailBitShifts = new int[tmpPageData.length];

    // Templates cover widths pL through 6; for pL 2 that is 5 templates with 6, 14, 22, 30 and 38
    // id bits. Each template header is built by initLayout and decoded into masks the same way
    // loadHeader does.
    for (int i = 0; i < tmpPageData.length; ++i) {
      tmpPageData[i] = new byte[2048];
      initLayout(tmpPageData[i], pageFlags, 0, 2024, -1, -1, posL, pL + i);

      byte[] header = tmpPageData[i];

      int idMask = ByteNumbers.readInt(header, 14, 4);

      short headChar = ByteNumbers.unsigned(header[18]);
      short tailChar = ByteNumbers.unsigned(header[19]);

      short field1Bits = ByteNumbers.unsigned(header[20]);
      short field2Bits = ByteNumbers.unsigned(header[21]);
      short field3Bits = ByteNumbers.unsigned(header[22]);
      short pointerSize = ByteNumbers.unsigned(header[23]);

      int headByteIndex = field1Bits / 8;
      int headBitShift = field1Bits % 8;

      byte[] headMask = null;

      if (headBitShift + field2Bits > 8)
        headMask = new byte[2];
      else {
        headMask = new byte[1];
      }
      headMask[0] = ((byte)(headChar << headBitShift));

      if (headMask.length == 2) {
        headMask[1] = ((byte)(headChar >>> 8 - headBitShift));
      }

      int tailByteIndex = (field1Bits + field2Bits) / 8;
      int tailBitShift = (field1Bits + field2Bits) % 8;

      byte[] tailMask = null;

      if (tailBitShift + field3Bits > 8)
        tailMask = new byte[2];
      else {
        tailMask = new byte[1];
      }
      tailMask[0] = ((byte)(tailChar << tailBitShift));

      if (tailMask.length == 2)
        tailMask[1] = ((byte)(tailChar >>> 8 - tailBitShift));
      headMasks[i] = headMask;
      tailMasks[i] = tailMask;
      tmpPointerSize[i] = pointerSize;
      field1BitsOf[i] = field1Bits;
      headByteIndexes[i] = headByteIndex;
      headBitShifts[i] = headBitShift;
      tailByteIndexes[i] = tailByteIndex;
      tailBitShifts[i] = tailBitShift;
    }

    int prevPageNo = -1;
    int nextPageNo = -1;

    byte[] precKeyValue = new byte[cL];

    byte[] curKeyValue = new byte[cL];

    int preValue = 0;

    int entryCount = 0;
    int freeSpace = 2024;
    int index = 0;

    for (int i = 0; i < xs.size(); ++i) {
      xs.getKey(i, curKeyValue);

      xs.get(i, buf);

      int curValue = ByteNumbers.readPointer(buf, 0, 4);
      int curValueBitLen = bitLength(curValue);

      // index only moves to wider templates within a page. If the page already holds entries, the
      // wider template's data area is cleared and i moves back so the loop's increment lands on
      // the page's first record, repacking every entry with the wider slots and giving the first
      // one head 0 again.
      if (curValueBitLen > field1BitsOf[index]) {
        // a wider record id needs wider slots: restart the current page with them
        do
          ++index;
        while (field1BitsOf[index] < curValueBitLen);
        freeSpace = 2024;
        if (entryCount > 0) {
          Bytes.clear(tmpPageData[index], 24, tmpPageData[index].length - 24);

          i -= entryCount;
          --i;
          entryCount = 0;
          continue;
        }
      }
      int curTailChar = countTrailing(curKeyValue, filled);

      int curHeadChar = entryCount == 0 ? 0 : commonPrefixLength(precKeyValue, curKeyValue, curKeyValue.length - curTailChar);

      int keyLength = curKeyValue.length - curHeadChar - curTailChar;
      // Page full: it is written at the number reserved by the previous page, or a new one for the
      // first page, a number is reserved now for the next page so the forward link can be filled,
      // and an entry with the page's last key, its id and its number is queued. The current record
      // is retried on an empty page with the narrowest template.
      if (freeSpace < tmpPointerSize[index] + keyLength) {
        int writePageNo;
        if (nextPageNo == -1)
          writePageNo = root.tree.allocatePage();
        else {
          writePageNo = nextPageNo;
          root.tree.touchPage(writePageNo);
        }
        nextPageNo = root.tree.allocatePage();

        initLayout(tmpPageData[index], pageFlags, entryCount, freeSpace, prevPageNo, nextPageNo, posL, tmpPointerSize[index]);

        root.tree.pageFile().write(writePageNo, tmpPageData[index]);

        prevPageNo = writePageNo;

        Bytes.clear(tmpPageData[index], 24, tmpPageData[index].length - 24);

        System.arraycopy(precKeyValue, 0, buf, 0, cL);

        ByteNumbers.writePointer(preValue, buf, cL, 4);

        ByteNumbers.writePointer(writePageNo, buf, cL + 4, 4);

        pageBuffer.addBlock(buf);

        entryCount = 0;
        i -= 1;

        freeSpace = 2024;
        index = 0;
      } else {
        // Slot entryCount follows the 24-byte header, and the key's stored bytes go at the top of
        // the free area between the last slot and the lowest key byte, so keys fill downward as on
        // a live leaf.
        packFields(tmpPageData[index], 24 + entryCount * tmpPointerSize[index], curValue, curHeadChar, curTailChar, tmpPointerSize[index], headMasks[index], headByteIndexes[index], headBitShifts[index], tailMasks[index], tailByteIndexes[index], tailBitShifts[index]);

        Bytes.arrayCopy(curKeyValue, curHeadChar, tmpPageData[index], 24 + entryCount * tmpPointerSize[index] + freeSpace - keyLength, keyLength);

        freeSpace -= tmpPointerSize[index] + keyLength;

        ++entryCount;
        // Swapping the arrays makes the current key the previous one for the next prefix
        // computation without copying.
        byte[] tmpKey = precKeyValue;
        precKeyValue = curKeyValue;
        curKeyValue = tmpKey;

        preValue = curValue;
      }
    }

    int lastPageNo;

    // With no page written yet, all records fit on one leaf, which goes on the root's page number
    // with the root bit added; otherwise the last leaf goes on its reserved number and its entry
    // joins the queue.
    if (nextPageNo == -1) {
      lastPageNo = root.pageNo;
      pageFlags |= 1;
    } else {
      lastPageNo = nextPageNo;
      nextPageNo = -1;

      System.arraycopy(precKeyValue, 0, buf, 0, cL);

      ByteNumbers.writePointer(preValue, buf, cL, 4);

      ByteNumbers.writePointer(lastPageNo, buf, cL + 4, 4);

      pageBuffer.addBlock(buf);
    }

    initLayout(tmpPageData[index], pageFlags, entryCount, freeSpace, prevPageNo, nextPageNo, posL, tmpPointerSize[index]);

    root.tree.pageFile().write(lastPageNo, tmpPageData[index]);

    if (pageBuffer.getBlockCount() > 0)
    {
      int tmpPageFlags = 0;

      byte[] prePageData = new byte[2048];

      writeNodeHeader(prePageData, tmpPageFlags, 0, -1, -1);

      // Entries are cL + 8 bytes after a 12-byte header, so keyLength 20 gives 2036 / 28 = 72 per
      // page.
      int keysPerPage = (prePageData.length - 12) / buf.length;

      // each pass builds one upper level from the entries of the level below
      int start = 0;
      int end;
      // Blocks [start, end) are the entries of the level just finished; the entries this pass
      // appends, one per page written, start at end and are the next pass's input.
      while ((end = pageBuffer.getBlockCount()) > start) {
        prevPageNo = -1;
        nextPageNo = -1;
        int preEntryCount = 0;

        Bytes.clear(prePageData, 12, prePageData.length - 12);

        for (int i = start; i < end; ++i) {
          pageBuffer.read(i, buf);
          if (keysPerPage > preEntryCount) {
            Bytes.arrayCopy(buf, 0, prePageData, 12 + preEntryCount * buf.length, buf.length);

            ++preEntryCount;
          }
          else
          {
            // Full internal page: it is written with links as in the leaf pass, its last entry
            // (block i - 1) is re-read, pointed at the written page and queued for the level
            // above, and block i is retried on the emptied page.
            int writePageNo;
            if (nextPageNo == -1)
              writePageNo = root.tree.allocatePage();
            else {
              writePageNo = nextPageNo;
              root.tree.touchPage(writePageNo);
            }

            nextPageNo = root.tree.allocatePage();

            writeNodeHeader(prePageData, tmpPageFlags, preEntryCount, prevPageNo, nextPageNo);

            root.tree.pageFile().write(writePageNo, prePageData);

            prevPageNo = writePageNo;

            Bytes.clear(prePageData, 12, prePageData.length - 12);

            pageBuffer.read(i - 1, buf);

            ByteNumbers.writePointer(writePageNo, buf, cL + 4, 4);

            pageBuffer.addBlock(buf);

            preEntryCount = 0;

            --i;
          }

        }

        int upperPageNo;
        // A level that fits on one page becomes the root on the root's page number with the root
        // bit and adds no block, so the loop ends; otherwise the last page goes on its reserved
        // number, and buf, still holding this level's last entry, is pointed at it and queued.
        if (nextPageNo == -1) {
          upperPageNo = root.pageNo;
          tmpPageFlags |= 1;
        } else {
          upperPageNo = nextPageNo;
          nextPageNo = -1;
          ByteNumbers.writePointer(upperPageNo, buf, cL + 4, 4);

          pageBuffer.addBlock(buf);
        }

        writeNodeHeader(prePageData, tmpPageFlags, preEntryCount, prevPageNo, nextPageNo);

        root.tree.pageFile().write(upperPageNo, prePageData);

        start = end;
      }
    }

    pageBuffer.release();
  }

  /**
   * A leaf takes the key directly; an internal page picks the entry to descend into, creating the
   * first child or raising the last separators when needed, then inserts below and flushes the
   * child. keys[1] is compared against separators, keys[0] is stored in leaves.
   */
  public boolean insert(byte[][] keys, int recordId) throws SQLException
  {
    if ((this.pageFlags & 0x2) != 0) {
      return insertKey(keys, recordId);
    }
    int size = this.tree.keyLength + 4 + this.pointerSize;
    int idx;
    int cmp;
    // Kind 1 allows equal keys and uses searchDuplicate, other kinds use searchUnique; a negative
    // result becomes the insertion point and counts as a miss, cmp 1.
    if (this.tree.indexKind != 1)
    {
      idx = Bytes.searchUnique(this.pageData, 0, this.entryCount, size, keys[1]);
      cmp = 0;
    }
    else
    {
      idx = Bytes.searchDuplicate(this.pageData, 0, this.entryCount, size, keys[1]);
      cmp = 1;
    }

    if (idx < 0) {
      idx = -1 - idx;
      cmp = 1;
    }

    int pos = idx * size;

    int prevCmp = -1;
    // prevCmp compares the previous separator with the key; when the key lands past the last entry
    // it also becomes cmp, so an equal last separator counts as a hit.
    if ((idx > 0) && (this.tree.indexKind != 1))
    {
      prevCmp = Bytes.compare(this.pageData, pos - size, this.tree.keyLength, keys[1]);

      if (idx == this.entryCount) {
        cmp = prevCmp;
      }
    }

    // An internal page with no entries gets its first leaf here: the key goes into the new leaf,
    // which is flushed, and an entry for it is added with the key as separator.
    if (this.entryCount == 0) {
      IndexNode node = allocateChild(0);

      node.insert(keys, recordId);

      node.flush();
      insertEntry(pos, keys[1], recordId, node.pageNo);

      return true;
    }

    // Key equal to the last separator: that entry's id becomes recordId and is flushed, and idx
    // steps back so the insert descends into the last child instead of raising separators.
    if ((idx == this.entryCount) && (cmp == 0))
    {
      idx -= 1;

      pos -= size;

      ByteNumbers.writePointer(recordId, this.pageData, pos + this.tree.keyLength, 4);

      this.dataDirty = true;

      flush();
    }

    IndexNode node;

    if (idx >= this.entryCount)
    {
      // the key goes behind the last entry: raise the last key on every level down to the leaf
      node = this;
      // Each level's last separator becomes keys[1] with recordId and is flushed before moving
      // down, so every separator stays the greatest key below it; the walk ends at a leaf or an
      // empty internal page, whose insert then takes the key.
      do {
        int slot = (node.entryCount - 1) * (this.tree.keyLength + 4 + node.pointerSize);

        Bytes.copyPadded(keys[1], node.pageData, slot, node.tree.keyLength);

        ByteNumbers.writePointer(recordId, node.pageData, slot + this.tree.keyLength, 4);

        node.dataDirty = true;
        node.flush();

        node = getOrCreateChild(node, ByteNumbers.readPointer(node.pageData, slot + this.tree.keyLength + 4, node.pointerSize), slot);
      } while ((node.entryCount > 0) && ((node.pageFlags & 0x2) == 0));
    }
    else
    {
      // Descends into the first child whose separator is not below the key.
      node = getOrCreateChild(this, ByteNumbers.readPointer(this.pageData, pos + this.tree.keyLength + 4, this.pointerSize), pos);

      // When the key equals the previous separator and the first keyLength bytes of the chosen
      // child's data compare greater than it, the previous child is used instead.
      if ((cmp > 0) && (prevCmp == 0) && 
        (Bytes.compare(node.pageData, 0, this.tree.keyLength, keys[1]) > 0)) {
        int prevPos = pos - size;

        node = getOrCreateChild(this, ByteNumbers.readPointer(this.pageData, prevPos + this.tree.keyLength + 4, this.pointerSize), prevPos);
      }
    }

    boolean done = node.insert(keys, recordId);
    node.flush();
    return done;
  }

  /**
   * Removes the leaf entry whose key equals keys[0] and whose id is recordId, returning false once
   * a greater key is reached or the page ends. The following key was compressed against the
   * removed one, so it is re-encoded against the key before the removed slot and the key area is
   * compacted by the bytes saved.
   */
  private boolean removeFromPage(byte[][] keys, int recordId) throws SQLException
  {
    int comparisions = this.tree.indexKind != 1 ? 30 : 28;

    int tmpLength = -1;

    byte[] tmpKeyValue = new byte[this.tree.keyLength];

    int tmpTailChar = 0;

    byte[] cKeyValue = new byte[this.tree.keyLength];

    int pos = -this.pointerSize;
    int end = this.pageData.length;

    int cLength = 0;

    int n = this.field1Bits / 8 + (this.field1Bits % 8 == 0 ? 0 : 1);

    if (n > 4) {
      n = 4;
    }
    int i;
    for (i = 0; i < this.entryCount; ++i)
    {
      pos += this.pointerSize;
      int cHeadChar = maskedValue(this.headMask, this.pageData, pos + this.headByteIndex, this.headBitShift);

      int cTailChar = maskedValue(this.tailMask, this.pageData, pos + this.tailByteIndex, this.tailBitShift);

      cLength = this.tree.keyLength - cHeadChar - cTailChar;
      end -= cLength;

      for (int j = 0; j < cLength; ++j) {
        cKeyValue[(cHeadChar + j)] = this.pageData[(end + j)];
      }

      for (int j = cHeadChar + cLength; j < cKeyValue.length; ++j) {
        cKeyValue[j] = this.tree.padByte;
      }
      int cmp = Bytes.compareKeys(cKeyValue, keys[0]);

      if (cmp > 0) {
        return false;
      }
      // Among equal keys only the one with the matching id is removed.
      if ((cmp == 0) && ((ByteNumbers.readInt(this.pageData, pos, n) & this.idMask) == recordId)) {
        break;
      }

      for (int j = 0; j < cLength; ++j) {
        tmpKeyValue[(cHeadChar + j)] = cKeyValue[(cHeadChar + j)];
      }

      for (int j = 0; j < cTailChar - tmpTailChar; ++j) {
        tmpKeyValue[(cHeadChar + cLength + j)] = this.tree.padByte;
      }

      tmpTailChar = cTailChar;
    }

    if (i == this.entryCount) {
      return false;
    }

    int removedSize = cLength;
    if (i < this.entryCount - 1)
    {
      // the following entry moves into this slot and is re-encoded against the previous key
      int oldCLength = cLength;
      int oldEnd = end;

      // Later slots shift down, so pos now holds the following entry; its key bytes lie directly
      // below the removed key's bytes, at nPos.
      ArrayShift.move(this.pageData, pos + this.pointerSize, pos, (this.entryCount - i - 1) * this.pointerSize);

      int nHeadChar = maskedValue(this.headMask, this.pageData, pos + this.headByteIndex, this.headBitShift);

      int nTailChar = maskedValue(this.tailMask, this.pageData, pos + this.tailByteIndex, this.tailBitShift);

      int nLength = this.tree.keyLength - nHeadChar - nTailChar;
      int nPos = end - nLength;

      for (int j = 0; j < nLength; ++j) {
        cKeyValue[(nHeadChar + j)] = this.pageData[(nPos + j)];
      }

      for (int j = nHeadChar + nLength; j < cKeyValue.length; ++j) {
        cKeyValue[j] = this.tree.padByte;
      }
      // New head count is the prefix shared with the key before the removed slot, or 0 when the
      // following entry becomes the first. removedSize becomes the net bytes freed: the removed
      // key's bytes plus the following key's old bytes minus its new ones.
      int keyHeadChar = i == 0 ? 0 : commonPrefixLength(tmpKeyValue, cKeyValue, cKeyValue.length - nTailChar);

      int oldSize = removedSize + nLength;

      int keyLength = this.tree.keyLength - keyHeadChar - nTailChar;
      removedSize = oldSize - keyLength;

      // Key bytes of all later entries move up by removedSize, and the following key's new bytes
      // are written so they end where the removed key's bytes ended.
      ArrayShift.move(this.pageData, this.entryCount * this.pointerSize + this.freeSpace, this.entryCount * this.pointerSize + this.freeSpace + removedSize, nPos - this.entryCount * this.pointerSize - this.freeSpace);

      Bytes.arrayCopy(cKeyValue, keyHeadChar, this.pageData, oldEnd + oldCLength - keyLength, keyLength);

      writeSlotBits(this.pageData, pos, keyHeadChar, nTailChar);
    }

    int freed = removedSize + this.pointerSize;
    --this.entryCount;
    ByteNumbers.writeInt(this.entryCount, this.header, 2, 2);

    this.freeSpace += freed;
    ByteNumbers.writeInt(this.freeSpace, this.header, 12, 2);

    // An empty non-root leaf leaves the tree: its neighbours are linked to each other, its parent
    // slot is found, then the page is freed, dropped from the cache and its entry removed from the
    // parent, which may empty and remove the parent in turn.
    if ((this.parent != null) && (this.entryCount == 0)) {
      setSiblingLink(this.prevPage, this.nextPage, false);
      setSiblingLink(this.nextPage, this.prevPage, true);
      int idx = findSlotInParent();
      this.tree.freePage(this.pageNo);
      this.tree.uncacheNode(this);
      this.parent.removeEntryAt(idx);
      this.parent.flush();
    }

    this.headerDirty = true;
    this.dataDirty = true;

    return true;
  }

  /**
   * Deletes the internal entry at byte offset pos by shifting later entries down one entry; an
   * internal page left empty is removed from its parent the same way an empty leaf is, so removals
   * can cascade upward but never remove the root.
   */
  private void removeEntryAt(int pos) throws SQLException
  {
    int size = this.tree.keyLength + 4 + this.pointerSize;
    ArrayShift.move(this.pageData, pos + size, pos, (this.entryCount - 1) * size - pos);

    --this.entryCount;
    ByteNumbers.writeInt(this.entryCount, this.header, 2, 2);

    if ((this.parent != null) && (this.entryCount == 0)) {
      setSiblingLink(this.prevPage, this.nextPage, false);
      setSiblingLink(this.nextPage, this.prevPage, true);
      int idx = findSlotInParent();
      this.tree.freePage(this.pageNo);
      this.tree.uncacheNode(this);
      this.parent.removeEntryAt(idx);
      this.parent.flush();
    }

    this.headerDirty = true;
    this.dataDirty = true;
  }

  /**
   * Deletes the entry for keys and recordId below this node and returns whether one was found.
   */
  protected boolean deleteRecord(byte[][] keys, int recordId) throws SQLException
  {
    return removeRecord(keys, ByteNumbers.toBytes(recordId), recordId);
  }

  /**
   * Searches as findRecordId does: from the binary-search position of keys[1], descending into
   * each child whose separator is not below the key until a child removes the entry or a greater
   * separator is passed. The child is flushed only after a successful removal.
   */
  private boolean removeRecord(byte[][] keys, byte[] recordIdKey, int recordId) throws SQLException
  {
    if ((this.pageFlags & 0x2) != 0) {
      return removeFromPage(keys, recordId);
    }

    int size = this.tree.keyLength + 4 + this.pointerSize;
    int idx = Bytes.binarySearch(this.pageData, 0, this.entryCount, size, keys[1]);
    int to = this.entryCount;

    if (idx < 0) {
      idx = -1 - idx;
    }
    if ((this.tree.indexKind != 1) && (idx < this.entryCount)) {
      to = idx + 1;
    }

    int pos = idx * size;

    for (int i = idx; i < to; ++i)
    {
      int cmp = Bytes.compareAt(this.pageData, pos, keys[1]);

      if (cmp >= 0) {
        IndexNode node = getOrCreateChild(this, ByteNumbers.readPointer(this.pageData, pos + this.tree.keyLength + 4, this.pointerSize), pos);

        if (node.removeRecord(keys, recordIdKey, recordId)) {
          node.flush();
          return true;
        }
        if (cmp > 0) {
          return false;
        }
      }

      pos += size;
    }

    return false;
  }
}
