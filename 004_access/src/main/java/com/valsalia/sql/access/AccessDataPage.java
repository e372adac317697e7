/*
 * Reads and writes rows stored in fixed-size table data pages, and converts single column values
 * between their on-page bytes and Java objects. parseHeader must run first: it sets the row count
 * and the start of the offset table, and every row method relies on both. Each row has a 2-byte
 * offset entry whose top bits are flags. A row can hold a pointer to another page, and long values
 * can be chained across several pages. All of these are followed by reading the target page
 * through AbstractPageCache.loadDataPage. Every change to the page ends with writePage.
 */
package com.valsalia.sql.access;

import com.valsalia.global.ByteCodec;
import com.valsalia.storage.DataStore;
import com.valsalia.global.DataBuffer;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.Constants;
import com.valsalia.global.SQLState;
import com.valsalia.global.StringCodec;
import com.valsalia.global.ValueConverter;
import com.valsalia.sql.common.DateTimeValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Row data fills the page from its end toward the front, while the offset table grows from the
 * header toward the end. Row j occupies the bytes from its own offset up to the offset of row j-1;
 * row 0 ends at pageSize. The free space is the gap between the two.
 */
class AccessDataPage extends Page {
	int freeSpace;
	int ownerId;
	int rowCount;
	int offsetTableStart;
	/**
	 * Holds the number of rows not flagged as deleted, or -1 while it is unknown; only the
	 * full-page count is cached.
	 */
	protected int cachedRowCount = -1;
	/**
	 * The low 13 bits of an offset entry give the row start; 0x8000 marks a row deleted or hidden,
	 * and 0x4000 marks a row that holds a pointer to another page.
	 */
	private static final int OFFSET_MASK = 8191;
	private static final BigInteger TWO_POW_63_BI = new BigInteger("8000000000000000", 16);
	private static final BigInteger TWO_POW_32_BI = new BigInteger("100000000", 16);

	private static final BigDecimal TWO_POW_64_BD = new BigDecimal("18446744073709551616");

	private static final BigDecimal TWO_POW_63_BD = new BigDecimal("9223372036854775808");
	/**
	 * Caches powers of ten by exponent, so exponents must stay within 0..63.
	 */
	private static final BigDecimal[] _PWRS = new BigDecimal[64];
	/**
	 * Both header bytes must be 1, otherwise the page is rejected. The row count sits at byte 8,
	 * or at byte 12 when formatVersion is 1, and the offset table follows it directly.
	 */
	protected void parseHeader(DataStore cursor, String encoding) throws SQLException {
		pageType = pageData[0];
		if (pageType != 1 || pageData[1] != 1) {
			throw SQLState.SQLException(
					new StringBuffer().append((new StringBuilder()).append("An invalid Access data page ")
							.append(pageNumber).toString()).toString(),
					139264);
		}
		freeSpace = ByteCodec.readInt(pageData, 2, 2);
		ownerId = ByteCodec.readInt(pageData, 4, 4);
		int pos = 8;
		if (formatVersion == 1) {
			pos += 4;
		}
		rowCount = ByteCodec.readInt(pageData, pos, 2);
		int offsetTablePos = pos + 2;
		offsetTableStart = offsetTablePos;
		// freeSpace is recomputed from the layout rather than trusted: it is the gap from the end
		// of the offset table to the start of the last row. For example, with the table starting
		// at 14 and 3 rows, the table ends at 20; if the last row starts at 3900, freeSpace
		// becomes 3880. Only the field changes, not the page bytes.
		int lastPos = getOffsetEntryPos(rowCount);
		int firstPos = getRecordEnd(rowCount);
		if (freeSpace != firstPos - lastPos) {
			freeSpace = firstPos - lastPos;
		}
	}

	protected int getRecordCount() {
		return countActiveRecords(rowCount - 1);
	}

	/**
	 * Keeps the cached count in step with inserts and deletes, but only while it is valid; an
	 * unknown count stays -1 and is counted fresh later.
	 */
	private void adjustCachedRowCount(boolean isInsert) {
		if (cachedRowCount >= 0) {
			if (isInsert) {
				cachedRowCount++;
			} else {
				cachedRowCount--;
			}
		}
	}

	/**
	 * A full count (maxRecord at or above the last row) is served from the cache and fills the
	 * cache on first use. A partial count is always scanned and never cached.
	 */
	protected int countActiveRecords(int maxRecord) {
		if (maxRecord >= rowCount) {
			maxRecord = rowCount - 1;
		}
		if (maxRecord == rowCount - 1) {
			if (cachedRowCount < 0) {
				cachedRowCount = 0;
				for (int j = 0; j <= maxRecord; j++) {
					int entry = getRecordEntry(j);
					if ((entry & 0x8000) == 0) {
						cachedRowCount++;
					}
				}

			}
			return cachedRowCount;
		}
		int count = 0;
		for (int j = 0; j <= maxRecord; j++) {
			int entry = getRecordEntry(j);
			if ((entry & 0x8000) == 0) {
				count++;
			}
		}

		return count;
	}

	protected boolean isRecordActive(int recordNumber) {
		int flags = getRecordEntry(recordNumber);
		return (flags & 0x8000) == 0;
	}

	/**
	 * Builds an empty page with zero rows. The free space is everything after the header. For
	 * example, pageSize 4096 with formatVersion 1 gives a header of 14 bytes and a free space of
	 * 4082.
	 */
	protected static byte[] createPageBytes(TableDefinition2 td, boolean isParent) {
		byte newPage[] = new byte[td.pageSize];
		newPage[0] = 1;
		newPage[1] = 1;
		if (isParent) {
			// "LVAL" signature
			newPage[4] = 76;
			newPage[5] = 86;
			newPage[6] = 65;
			newPage[7] = 76;
		} else {
			ByteCodec.writeInt(td.pageNumber, newPage, 4, 4);
		}
		int pos = 8;
		if (td.formatVersion == 1) {
			pos += 4;
		}
		ByteCodec.writeInt(0, newPage, pos, 2);
		pos += 2;
		ByteCodec.writeInt(newPage.length - pos, newPage, 2, 2);
		return newPage;
	}

	/**
	 * The pool is passed both as the parent and as the cache, so a top-level read skips rows
	 * flagged deleted.
	 */
	protected static byte[] loadRecordBytes(int pageNumber, int rowNumber, AbstractPageCache pagePool, DataStore tc,
			String encoding) throws SQLException {
		return loadRecordFrom(pageNumber, rowNumber, false, pagePool, pagePool, tc, encoding);
	}

	private static byte[] loadRecordFrom(int pageNumber, int rowNumber, boolean allowDeleted, Page parent,
			AbstractPageCache pagePool, DataStore tc, String encoding) throws SQLException {
		AccessDataPage dp = AbstractPageCache.loadDataPage(pageNumber, parent, pagePool, tc, encoding);
		return dp.readRecordInternal(rowNumber, allowDeleted, pagePool, tc, encoding);
	}

	protected byte[] readRecord(int rowNumber, AbstractPageCache pagePool, DataStore tc, String encoding)
			throws SQLException {
		return readRecordInternal(rowNumber, false, pagePool, tc, encoding);
	}

	/**
	 * Returns null for a row out of range, for a deleted row unless allowDeleted is set, and for a
	 * pointer row that is too short. Pointer targets are read with allowDeleted true, because the
	 * rows they point to are stored with the 0x8000 flag.
	 */
	private byte[] readRecordInternal(int rowNumber, boolean allowDeleted, AbstractPageCache pagePool, DataStore tc,
			String encoding) throws SQLException {
		if (rowNumber >= 0 && rowNumber < rowCount) {
			int flags = getRecordEntry(rowNumber);
			if ((flags & 0x8000) != 0 && !allowDeleted) {
				return null;
			}
			int rowStart = flags & OFFSET_MASK;
			int rowEnd = getRecordEnd(rowNumber);
			try {
				if ((flags & 0x4000) != 0) {
					if (rowEnd - rowStart >= 4) {
						// A pointer row holds 1 byte for the target row, then 3 bytes for the
						// target page.
						int subRowNumber = ByteCodec.unsignedByte(pageData[rowStart]);
						int subPageNumber = ByteCodec.readInt(pageData, rowStart + 1, 3);
						return loadRecordFrom(subPageNumber, subRowNumber, true, this, pagePool, tc, encoding);
					}
					if (rowEnd == rowStart) {
						return null;
					}
					return null;
				}
				return ByteUtil.subArray(pageData, rowStart, rowEnd - rowStart);
			} catch (ArrayIndexOutOfBoundsException e) {
				throw SQLState.SQLException(new StringBuffer()
						.append("Please email us invalid overflow data from ")
						.append(pageNumber * pageSize + rowStart)
						.append(" to ")
						.append(pageNumber * pageSize + rowEnd)
						.append(" in ")
						.append(tc)
						.append(". If possible, you can email us data from ")
						.append(pageNumber * pageSize)
						.append(" to ")
						.append((pageNumber + 1) * pageSize).toString(), e, 139264);
			}
		}
		return null;
	}

	/**
	 * Deletes the row: its entry becomes a zero-length span flagged 0xc000, and the rows after it
	 * are shifted toward the page end to close the gap. The method returns the old bytes, or null
	 * if the row was already deleted.
	 */
	protected byte[] updateRecord(int rowNumber, TableDefinition2 tableDef, DataStore tc, String encoding)
			throws SQLException {
		int flags = getRecordEntry(rowNumber);
		if ((flags & 0x8000) != 0) {
			return null;
		}
		byte oldBytes[] = readRecord(rowNumber, tableDef, tc, encoding);
		int rowEnd = getRecordEnd(rowNumber);
		ByteCodec.writeInt(rowEnd | 0xc000, pageData, getOffsetEntryPos(rowNumber), 2);
		adjustCachedRowCount(false);
		int rowStart = flags & OFFSET_MASK;
		int delta = rowEnd - rowStart;
		// A row that is already zero length leaves nothing to reclaim, so only the entry change is
		// written.
		if (delta <= 0) {
			writePage(tc);
			return oldBytes;
		}
		freeSpace += delta;
		ByteCodec.writeInt(freeSpace, pageData, 2, 2);
		// The loop walks the later rows, keeping each row's old start as the end of the next one.
		// Example: row 1 at 3900..4000 is deleted (delta 100) and row 2 sits at 3850..3900. Its 50
		// bytes move to 3950, and its entry becomes 3950 with its flags kept.
		rowEnd = rowStart;
		for (int j = rowNumber + 1; j < rowCount; j++) {
			rowStart = rowEnd;
			rowEnd = getRecordOffset(j);
			if (rowEnd < rowStart) {
				ByteUtil.copy(pageData, rowEnd, pageData, rowEnd + delta, rowStart - rowEnd);
			}
			int flags2 = getRecordFlags(j);
			ByteCodec.writeInt(flags2 | rowEnd + delta, pageData, getOffsetEntryPos(j), 2);
			int spanEnd = rowStart + rowEnd;
		}

		writePage(tc);
		return oldBytes;
	}

	/**
	 * Returns -1 if the row is deleted and that is not allowed, 0 if the page lacks room for the
	 * growth, and 1 after writing. The new bytes end where the old row ended, so only the rows
	 * after it move, by -delta. The entry's flags are rebuilt from allowDeleted and deleteBlock;
	 * the old flags are not kept.
	 */
	protected int replaceRecord(int rowNumber, byte newBytes[], boolean allowDeleted, boolean deleteBlock, DataStore tc,
			String encoding) throws SQLException {
		int flags = getRecordEntry(rowNumber);
		if ((flags & 0x8000) != 0 && !allowDeleted) {
			return -1;
		}
		int rowStart = flags & OFFSET_MASK;
		int rowEnd = getRecordEnd(rowNumber);
		int delta = newBytes.length - (rowEnd - rowStart);
		if (freeSpace < delta) {
			return 0;
		}
		int newRowStart = rowEnd - newBytes.length;
		// All later rows are moved in one copy, from the start of the last row up to the old start
		// of this row. Example: row 1 grows from 100 to 120 bytes, so delta is 20 and every later
		// row and its offset moves 20 bytes toward the page front.
		if (delta != 0 && rowNumber < rowCount - 1) {
			int rowStartMin = getRecordOffset(rowCount - 1);
			ByteUtil.copy(pageData, rowStartMin, pageData, rowStartMin - delta, rowStart - rowStartMin);
			for (int j = rowCount - 1; j > rowNumber; j--) {
				int flags2 = getRecordFlags(j);
				int rowOffset = getRecordOffset(j);
				ByteCodec.writeInt(flags2 | rowOffset - delta, pageData, getOffsetEntryPos(j), 2);
			}

		}
		int val = newRowStart;
		if (allowDeleted) {
			val |= 0x8000;
		}
		if (deleteBlock) {
			val |= 0x4000;
		}
		ByteCodec.writeInt(val, pageData, getOffsetEntryPos(rowNumber), 2);
		System.arraycopy(newBytes, 0, pageData, newRowStart, newBytes.length);
		if (delta != 0) {
			freeSpace -= delta;
			ByteCodec.writeInt(freeSpace, pageData, 2, 2);
		}
		writePage(tc);
		return 1;
	}

	protected byte[] insertRecord(byte newBytes[], boolean allowDeleted, DataStore tc, String encoding)
			throws SQLException {
		// Each insert needs 2 bytes for the new offset entry as well as the row bytes.
		if (freeSpace < 2 + newBytes.length) {
			throw SQLState
					.SQLException(new StringBuffer()
							.append("There isn't enough space for inserting new row at  Access data page ")
							.append(pageNumber).toString(), 139264);
		}
		int subRowStart = getRecordEnd(rowCount);
		int rowStart = subRowStart - newBytes.length;
		// A row inserted with allowDeleted is flagged 0x8000, so counts and normal reads skip it;
		// it is meant to be reached through a pointer row.
		if (allowDeleted) {
			ByteCodec.writeInt(rowStart | 0x8000, pageData, getOffsetEntryPos(rowCount), 2);
		} else {
			ByteCodec.writeInt(rowStart, pageData, getOffsetEntryPos(rowCount), 2);
			adjustCachedRowCount(true);
		}
		System.arraycopy(newBytes, 0, pageData, rowStart, newBytes.length);
		freeSpace -= newBytes.length + 2;
		ByteCodec.writeInt(freeSpace, pageData, 2, 2);
		rowCount++;
		// Writes the count back to the same spot parseHeader reads it from.
		ByteCodec.writeInt(rowCount, pageData, formatVersion == 0 ? 8 : 12, 2);
		writePage(tc);
		return TableDefinition2.makeRef(pageNumber, rowCount - 1);
	}

	/**
	 * Returns {page, row} for a pointer row, or null when the row is out of range, deleted, or not
	 * a pointer.
	 */
	protected int[] getOverflowPointer(int rowNumber) {
		if (rowNumber < 0 || rowNumber >= rowCount) {
			return null;
		}
		int flags = getRecordEntry(rowNumber);
		if ((flags & 0x8000) != 0) {
			return null;
		}
		int rowStart = flags & OFFSET_MASK;
		int rowEnd = getRecordEnd(rowNumber);
		if ((flags & 0x4000) == 0 || rowEnd - rowStart < 4) {
			return null;
		} else {
			int subRowNumber = ByteCodec.unsignedByte(pageData[rowStart]);
			int subPageNumber = ByteCodec.readInt(pageData, rowStart + 1, 3);
			return (new int[] { subPageNumber, subRowNumber });
		}
	}

	protected int getRecordLength(int rowNumber) {
		return getRecordEnd(rowNumber) - getRecordOffset(rowNumber);
	}

	private int getRecordOffset(int rowNumber) {
		return getRecordEntry(rowNumber) & OFFSET_MASK;
	}

	private int getRecordFlags(int rowNumber) {
		return getRecordEntry(rowNumber) & 0xe000;
	}

	private int getRecordEnd(int rowNumber) {
		return rowNumber != 0 ? getRecordOffset(rowNumber - 1) : pageSize;
	}

	private int getRecordEntry(int rowNumber) {
		return ByteCodec.readInt(pageData, getOffsetEntryPos(rowNumber), 2);
	}

	private int getOffsetEntryPos(int rowNumber) {
		return offsetTableStart + (rowNumber << 1);
	}

	/**
	 * A null row counts as all columns null.
	 */
	protected static boolean isColumnNull(TableDefinition2 tableDef, int colNumber, byte rowBytes[]) {
		return rowBytes != null ? isColumnNullAt(tableDef, colNumber, rowBytes, 0, rowBytes.length) : true;
	}

	/**
	 * The first 1 or 2 bytes hold the stored column count, and the null bitmap fills the last
	 * (count+7)/8 bytes of the row; a set bit means a value is present. For example, with 10
	 * columns the bitmap is the last 2 bytes, and column index 9 is bit 1 of the second byte.
	 * Columns at or past the stored count are null.
	 */
	private static boolean isColumnNullAt(TableDefinition2 tableDef, int colNumber, byte rowAllData[], int offset,
			int rowSize) {
		int nCols;
		if (tableDef.formatVersion == 1) {
			nCols = ByteCodec.readInt(rowAllData, offset, 2);
		} else {
			nCols = ByteCodec.unsignedByte(rowAllData[offset]);
		}
		int bitmap_posi = rowSize - (nCols + 7) / 8;
		AccessColumn d = tableDef.columns[colNumber];
		if (d.index >= nCols) {
			return true;
		}
		int b = rowAllData[bitmap_posi + d.index / 8];
		int mask = 1 << d.index % 8;
		return (b & mask) == 0;
	}

	protected static Object readColumnValue(int colNumber, byte rowBytes[], TableDefinition2 tableDef, DataStore tc,
			String encoding) throws SQLException {
		return rowBytes != null ? readColumnValueAt(colNumber, rowBytes, 0, rowBytes.length, tableDef, tc, encoding)
				: null;
	}

	/**
	 * The layout ends with the null bitmap, then, going backward, the count of variable-length
	 * entries and their offset table of nt+1 entries. Columns flagged hidden are read from a fixed
	 * place, pos + id, with the column size. Other columns are read from the offset table, using
	 * col.length as the entry index.
	 */
	private static Object readColumnValueAt(int colNumber, byte rowAllData[], int offset, int rowSize,
			TableDefinition2 tableDef, DataStore tc, String encoding) throws SQLException {
		int pos = offset;
		int nCols;
		if (tableDef.formatVersion == 1) {
			nCols = ByteCodec.readInt(rowAllData, pos, 2);
			pos += 2;
		} else {
			nCols = ByteCodec.unsignedByte(rowAllData[pos]);
			pos++;
		}
		AccessColumn col = tableDef.columns[colNumber];
		if (col.index >= nCols) {
			return null;
		}
		int bitmap_posi = rowSize - (nCols + 7) / 8;
		int b = rowAllData[bitmap_posi + col.index / 8];
		int mask = 1 << col.index % 8;
		// A clear bit is still decoded, so that boolean types turn the null bit into FALSE and all
		// other types into null.
		if ((b & mask) == 0) {
			return decodeColumn(col, true, null, 0, 0, null, null, null, null);
		}
		int nt = 0;
		if (tableDef.varColumnCount > 0) {
			if (tableDef.formatVersion == 1) {
				bitmap_posi -= 2;
				nt = ByteCodec.readInt(rowAllData, bitmap_posi, 2);
			} else {
				bitmap_posi--;
				nt = ByteCodec.unsignedByte(rowAllData[bitmap_posi]);
			}
		}
		if (col.hidden) {
			// Only as many hidden columns are stored as the row's count minus its variable
			// entries. A hidden column whose earlier hidden columns already use up those slots
			// yields null.
			int nft = nCols - nt;
			int hc = 0;
			int j;
			for (j = 0; j < colNumber; j++) {
				if (tableDef.columns[j].hidden) {
					hc++;
				}
			}

			if (hc < nft) {
				return decodeColumn(col, false, rowAllData, pos + col.id, col.getSize(), tableDef, tableDef, tc,
						encoding);
			}
		} else if (col.length < nt) {
			int t[] = new int[nt + 1];
			if (tableDef.varColumnCount > 0) {
				if (tableDef.formatVersion == 1) {
					for (int j = 0; j < nt + 1; j++) {
						bitmap_posi -= 2;
						t[j] = ByteCodec.readInt(rowAllData, bitmap_posi, 2);
					}

				} else {
					// one-byte offsets; the jump table before them supplies the 256-byte high part
					int nup = (rowSize - offset - 1) / 256;
					int nup_posi = bitmap_posi - 1;
					int lo_posi = nup_posi - nup;
					if ((lo_posi - offset - nt) / 256 < nup) {
						nup--;
					}
					for (int u = 0, a = 0; a < nt + 1; a++) {
						for (; u < nup && a == ByteCodec.unsignedByte(rowAllData[nup_posi - u]); u++) {
							;
						}
						t[a] = ByteCodec.unsignedByte(rowAllData[lo_posi - a]) + u * 256;
					}

				}
			}
			// The value spans from this offset entry up to the next one, counted from the row
			// start.
			return decodeColumn(col, false, rowAllData, offset + t[col.length], t[col.length + 1] - t[col.length],
					tableDef, tableDef, tc, encoding);
		}
		return null;
	}

	/**
	 * Fills the snapshot with the offset, size and null flag of every field in one pass, so the
	 * fields can be decoded later without parsing the row again. The stored column count is kept
	 * in r.pageNumber, and offsets are absolute indices into r.data.
	 */
	protected static void parseRecordLayout(PageSnapshot r, TableDefinition2 td, byte rowAllData[],
			int rowDataStart, int rowDataEnd) throws SQLException {
		r.data = rowAllData;
		r.baseOffset = rowDataStart;
		r.length = rowDataEnd - rowDataStart;
		int pos = rowDataStart;
		if (td.formatVersion == 1) {
			r.pageNumber = ByteCodec.readInt(rowAllData, pos, 2);
			pos += 2;
		} else {
			r.pageNumber = ByteCodec.unsignedByte(rowAllData[pos]);
			pos++;
		}
		int bitmap_posi = rowDataEnd - (r.pageNumber + 7) / 8;
		int bitmap_pos = bitmap_posi;
		int nt = 0;
		if (td.varColumnCount > 0) {
			if (td.formatVersion == 1) {
				bitmap_posi -= 2;
				nt = ByteCodec.readInt(rowAllData, bitmap_posi, 2);
			} else {
				bitmap_posi--;
				nt = ByteCodec.unsignedByte(rowAllData[bitmap_posi]);
			}
			// A variable count larger than the table's column count is treated as 0, so a damaged
			// row yields nulls instead of reads far outside the row.
			if (nt > td.columnCount) {
				nt = 0;
			}
		}
		int nfc = r.pageNumber - nt;
		int t[] = new int[nt + 1];
		if (td.varColumnCount > 0) {
			if (td.formatVersion == 1) {
				for (int j = 0; j < nt + 1; j++) {
					bitmap_posi -= 2;
					t[j] = ByteCodec.readInt(rowAllData, bitmap_posi, 2);
				}
			} else {
				// one-byte offsets; the jump table before them supplies the 256-byte high part
				int nup = (rowDataEnd - rowDataStart - 1) / 256;
				int nup_posi = bitmap_posi - 1;
				int lo_posi = nup_posi - nup;
				if ((lo_posi - rowDataStart - nt) / 256 < nup) {
					nup--;
				}
				for (int u = 0, a = 0; a < nt + 1; a++) {
					for (; u < nup && a == ByteCodec.unsignedByte(rowAllData[nup_posi - u]); u++) {
						;
					}
					t[a] = ByteCodec.unsignedByte(rowAllData[lo_posi - a]) + u * 256;
				}

			}
		}
		// nfoc counts the hidden columns already given fixed slots, which must stay below nfc, the
		// number this row stores.
		int nfoc = 0;
		for (int j = 0; j < td.fieldCount; j++) {
			AccessColumn d = td.columns[j];
			if (d.index >= r.pageNumber) {
				r.deletedFlags[j] = true;
				r.offsets[j] = 0;
				r.sizes[j] = 0;
			} else {
				int b = rowAllData[bitmap_pos + d.index / 8];
				int mask = 1 << d.index % 8;
				r.deletedFlags[j] = (b & mask) == 0;
				if (d.hidden && nfoc < nfc) {
					r.offsets[j] = pos + d.id;
					r.sizes[j] = d.getSize();
					nfoc++;
				} else if (!d.hidden && d.length < nt) {
					r.offsets[j] = rowDataStart + t[d.length];
					r.sizes[j] = t[d.length + 1] - t[d.length];
					// When the next offset is smaller, the value runs to the row end. If even that
					// is negative, the field is treated as null with size 0.
					if (r.sizes[j] < 0) {
						r.sizes[j] = r.length - t[d.length];
						if (r.sizes[j] < 0) {
							r.deletedFlags[j] = true;
							r.sizes[j] = 0;
						}
					}
				} else {
					r.deletedFlags[j] = true;
					r.offsets[j] = 0;
					r.sizes[j] = 0;
				}
			}
		}

	}

	/**
	 * Values stay untouched when no row was parsed, because loadRecordLayout leaves r.pageNumber
	 * at 0 in that case.
	 */
	protected void readRecordValues(Object values[], PageSnapshot r, int rowNumber, TableDefinition2 tableDef,
			DataStore tc, String encoding) throws SQLException {
		loadRecordLayout(r, rowNumber, tableDef, tc, encoding);
		if (r.pageNumber > 0) {
			for (int j = 0; j < tableDef.fieldCount; j++) {
				values[j] = decodeColumn(tableDef.columns[j], r.deletedFlags[j], r.data, r.offsets[j], r.sizes[j], this,
						tableDef, tc, encoding);
			}

		}
	}

	/**
	 * Returns true once the snapshot is filled. A pointer row loads its target page into r.cursor
	 * and stores the target row in r.count, then parses those bytes from offset 0.
	 */
	protected boolean loadRecordLayout(PageSnapshot r, int rowNumber, TableDefinition2 tableDef, DataStore tc,
			String encoding) throws SQLException {
		r.pageNumber = 0;
		if (rowCount == 0 || rowNumber >= rowCount) {
			return false;
		}
		int flags = getRecordEntry(rowNumber);
		if ((flags & 0x8000) != 0) {
			return false;
		}
		int rowStart = flags & OFFSET_MASK;
		int rowEnd = getRecordEnd(rowNumber);
		try {
			if ((flags & 0x4000) == 0) {
				parseRecordLayout(r, tableDef, pageData, rowStart, rowEnd);
				return true;
			}
			if (rowEnd - rowStart >= 4) {
				int subPageNumber = ByteCodec.readInt(pageData, rowStart + 1, 3);
				r.cursor = AbstractPageCache.loadDataPage(subPageNumber, tableDef, tableDef, tc, encoding);
				r.count = ByteCodec.unsignedByte(pageData[rowStart]);
				byte rowAllData[] = r.cursor.readRecordInternal(r.count, true, tableDef, tc, encoding);
				if (rowAllData == null) {
					return false;
				}
				parseRecordLayout(r, tableDef, rowAllData, 0, rowAllData.length);
				return true;
			}
			if (rowEnd != rowStart) {
				return false;
			}
			return false;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw SQLState.SQLException(new StringBuffer().append("Please email us invalid data from ")
					.append(pageNumber * pageSize + rowStart).append(" to ")
					.append(pageNumber * pageSize + rowEnd).append(" in ").append(tc)
					.append(". If possible, you can email us data from ").append(pageNumber * pageSize).append(" to ")
					.append((pageNumber + 1) * pageSize).toString(), e, 139264);
		}
	}

	/**
	 * Boolean types carry their value in the null bit alone: a set bit gives TRUE, a clear one
	 * FALSE. Every other type is null when its bit is clear or its size is 0.
	 */
	protected static Object decodeColumn(AccessColumn d, boolean deleteFlag, byte data[], int offset, int size,
			Page p, TableDefinition2 tableDef, DataStore tc, String encoding) throws SQLException {
		switch (d.getType()) {
		case -7:
		case 16:
			return deleteFlag ? Boolean.FALSE : Boolean.TRUE;

		default:
			if (deleteFlag || size == 0) {
				return null;
			}
			break;
		}
		switch (d.getType()) {
		case -6:
		case 1116:
			return new Short(ByteCodec.unsignedByte(data[offset]));

		case -3:
			byte vb[] = ByteUtil.subArray(data, offset, size);
			vb = ByteUtil.trimTrailing(vb, (byte) 0);
			return vb;

		case -2:
		case 1117:
			return ByteUtil.subArray(data, offset, size);

		case -1:
		case 1114:
			return readMemoField(d, data, offset, size, p, tableDef, tc, encoding);

		case 12:
		case 1:
			// With formatVersion 0 the text comes back as raw bytes; with version 1 it is decoded
			// into characters.
			if (p.formatVersion == 0) {
				return ByteUtil.subArray(data, offset, size);
			}
			return decodeTextRange(data, offset, size, true);

		case 2:
		case 3:
			return readDecimal(data, offset, size, d.getScale());

		case 4:
			return Integer.valueOf(ByteCodec.readInt(data, offset, 4));

		case 5:
			return new Short((short) ByteCodec.readInt(data, offset, 2));

		case 7:
			// Out-of-range offsets give null here, not an exception.
			if (offset < 0 || offset + size > data.length) {
				return null;
			}
			int fi = ByteCodec.readInt(data, offset, size);
			float f = Float.intBitsToFloat(fi);
			return new Float(f);

		case 8:
			if (offset < 0 || offset + size > data.length) {
				return null;
			}
			long fl = ByteCodec.readLong(data, offset, size);
			double dt = Double.longBitsToDouble(fl);
			return new Double(dt);

		case 93:
			long fll = ByteCodec.readLong(data, offset, size);
			double df = Double.longBitsToDouble(fll);
			long base = -2209161600000L;
			// The stored double counts days from a fixed base; multiplying by 86,400,000 ms per
			// day and rounding gives milliseconds. For example, 1.5 gives 129,600,000 ms after the
			// base.
			long tm = (long) (df * 8.6400000000000002E+07D + 0.5D) + base;
			return new DateTimeValue(new Date(tm));

		case 1112:
			if (size != 8) {
				return null;
			}
			long tt = ByteCodec.readLong(data, offset, size);
			// The long holds the value times 10000, read back with 4 decimals and half-even
			// rounding. For example, 123456 becomes 12.3456.
			BigDecimal bb = new BigDecimal((double) tt / 10000D);
			return bb.setScale(4, 6);

		default:
			throw SQLState.SQLException((new StringBuffer()).append("Unknown data type: ").append(d.getType()).toString(),
					139264);
		}
	}

	/**
	 * Decodes a value by type code alone, with no column or null bitmap. situation0 set to 0
	 * selects byte text decoded with the given encoding, and any other value selects character
	 * decoding. Unknown types fall through to trimmed raw bytes.
	 */
	protected static Object decodeValue(int situation0, int dataType, byte data[], int offset, int size,
			String encoding) throws SQLException {
		switch (dataType) {
		case -6:
		case 1116:
			return new Short(ByteCodec.unsignedByte(data[offset]));

		case -3:
		default:
			byte vb[] = ByteUtil.subArray(data, offset, size);
			vb = ByteUtil.trimTrailing(vb, (byte) 0);
			return vb;

		case -2:
		case 1117:
			return ByteUtil.subArray(data, offset, size);

		case -7:
		case 16:
			return ByteCodec.readInt(data, offset, size) != 0 ? Boolean.TRUE : Boolean.FALSE;

		case -1:
		case 1:
		case 12:
			if (situation0 == 0) {
				byte t[] = ByteUtil.trimTrailing(ByteUtil.subArray(data, offset, size), (byte) 32);
				// Text that trims to the shared empty constant is returned as null.
				if (t == Constants.EMPTY_BYTES) {
					t = null;
				}
				return StringCodec.decode(t, encoding);
			} else {
				char t[] = ByteUtil.trimTrailing(decodeTextRange(data, offset, size, false), ' ');
				if (t == Constants.EMPTY_CHARS) {
					return null;
				}
				return new String(t);
			}

		case 4:
			return Integer.valueOf(ByteCodec.readInt(data, offset, 4));

		case 5:
			return new Short((short) ByteCodec.readInt(data, offset, 2));

		case 7:
			if (offset < 0 || offset + size > data.length) {
				return null;
			}
			int fi = ByteCodec.readInt(data, offset, size);
			float f = Float.intBitsToFloat(fi);
			return new Float(f);

		case 8:
			if (offset < 0 || offset + size > data.length) {
				return null;
			}
			long fl = ByteCodec.readLong(data, offset, size);
			double dt = Double.longBitsToDouble(fl);
			return new Double(dt);

		case 93:
			long fll = ByteCodec.readLong(data, offset, size);
			double df = Double.longBitsToDouble(fll);
			long base = -2209161600000L;
			long tm = (long) (df * 8.6400000000000002E+07D + 0.5D) + base;
			return new DateTimeValue(new Date(tm));

		case 1112:
			if (size != 8) {
				return null;
			}
			long tt = ByteCodec.readLong(data, offset, size);
			BigDecimal bb = new BigDecimal((double) tt / 10000D);
			return bb.setScale(4, 6);
		}
	}

	/**
	 * Writes a 2-byte length followed by the value bytes, in the same type and situation0 split as
	 * decodeValue. A null date writes only a length of 0.
	 */
	protected static void writeValue(int situation0, int type, DataBuffer buf, Object value, String encoding)
			throws SQLException {
		switch (type) {
		case -6:
		case 1116:
			buf.writeShort(1);
			buf.writeByte((byte) ValueConverter.toShort(value, encoding));
			return;

		case -3:
		default:
			byte vb[] = ValueConverter.toBytes(value, encoding);
			vb = ByteUtil.trimTrailing(vb, (byte) 0);
			buf.writeShort(vb == null ? 0 : vb.length);
			buf.write(vb);
			return;

		case -2:
		case 1117:
			vb = ValueConverter.toBytes(value, encoding);
			buf.writeShort(vb == null ? 0 : vb.length);
			buf.write(vb);
			return;

		case -7:
		case 16:
			buf.writeShort(1);
			buf.writeByte(ValueConverter.toBoolean(value) ? (byte) 1 : (byte) 0);
			return;

		case -1:
		case 1:
		case 12:
			if (situation0 == 0) {
				vb = ValueConverter.toBytes(value, encoding);
				vb = ByteUtil.trimTrailing(vb, (byte) 32);
				buf.writeShort(vb == null ? 0 : vb.length);
				buf.write(vb);
			} else {
				char vc[] = ValueConverter.toChars(value, encoding);
				vb = encodeChars(vc);
				buf.writeShort(vb == null ? 0 : vb.length);
				buf.write(vb);
			}
			return;

		case 4:
			buf.writeShort(4);
			buf.writeInt(ValueConverter.toInt(value, encoding));
			return;

		case 5:
			buf.writeShort(2);
			buf.writeShort(ValueConverter.toShort(value, encoding));
			return;

		case 7:
			buf.writeShort(4);
			buf.writeInt(Float.floatToIntBits(ValueConverter.toFloat(value, encoding)));
			return;

		case 8:
			buf.writeShort(8);
			buf.writeLong(Double.doubleToLongBits(ValueConverter.toDouble(value, encoding)));
			return;

		case 93:
			Date d = value instanceof Date ? (Date) value : ValueConverter.toDate(value, encoding);
			if (d != null) {
				long tm = d.getTime();
				double df;
				// A Time keeps only its milliseconds within the day, as a fraction of a day: 6
				// hours, or 21,600,000 ms, gives 0.25. Other dates count days from the base used
				// when decoding.
				if (d instanceof Time) {
					df = (tm % 0x5265c00L) / 8.64E07;
				} else {
					long base = 2209161600000L;
					df = (tm + base) / 8.64E07;
				}
				buf.writeShort(8);
				buf.writeLong(Double.doubleToLongBits(df));
			} else {
				buf.writeShort(0);
			}
			return;

		case 1112:
			buf.writeShort(8);
			double dd = ValueConverter.toDouble(value, encoding);
			// Scaling by 10000 truncates extra decimals: 12.34567 is stored as 123456.
			long tt = (long) (dd * 10000D);
			buf.writeLong(tt);
			return;
		}
	}

	/**
	 * Returns the column bytes, or null when the value should be stored as null. Booleans return
	 * an empty array for true and null for false, because their value lives only in the null bit.
	 */
	protected static byte[] encodeColumn(AccessColumn d, Object value, Page p, String encoding) throws SQLException {
		if (value == null) {
			return null;
		}
		byte[] bb;
		switch (d.getType()) {
		case -7:
		case 16:
			if (ValueConverter.toBoolean(value)) {
				return Constants.EMPTY_BYTES;
			} else {
				return null;
			}

		case -6:
		case 1116:
			byte tt[] = new byte[1];
			tt[0] = (byte) ValueConverter.toShort(value, encoding);
			return tt;

		case -4:
		case 1114:
			return ValueConverter.toBytes(value, encoding);

		case -3:
		case -2:
		case 1117:
			bb = ValueConverter.toBytes(value, encoding);
			// Hidden columns are resized to the full column size, since they occupy fixed slots.
			if (d.hidden && bb != null && bb.length < d.getSize()) {
				bb = ByteUtil.resizeBytes(bb, 0, bb.length, d.getSize());
			}
			break;
		case -1:
			if (p.formatVersion == 1) {
				String s = ValueConverter.toText(value, encoding);
				bb = encodeColumnText(s.toCharArray(), d);
			} else {
				bb = ValueConverter.toBytes(value, encoding);
			}
			// Empty text is stored as null rather than as a zero-length value.
			if (bb == null || bb.length == 0)
				return null;
			return bb;
		case 1:
		case 12:
			if (p.formatVersion == 1) {
				String s = ValueConverter.toText(value, encoding);
				bb = encodeColumnText(s.toCharArray(), d);
			} else {
				bb = ValueConverter.toBytes(value, encoding);
			}
			if (d.hidden && bb != null && bb.length < d.getSize()) {
				int charLen = bb.length;
				bb = ByteUtil.resizeBytes(bb, 0, bb.length, d.getSize());
				// Padding starts at the old length. For formatVersion 1 a 32 is set only in every
				// second byte; the other bytes stay zero.
				if (p.formatVersion == 1) {
					for (int j = charLen; j < bb.length; j += 2)
						bb[j] = 32;
				} else {
					for (int j = charLen; j < bb.length; j++)
						bb[j] = 32;
				}
			}
			break;
		case 2:
		case 3:
			return encodeDecimal(value, encoding, d.getScale());
		case 4:
			int ti = ValueConverter.toInt(value, encoding);
			byte tti[] = new byte[4];
			ByteCodec.writeInt(ti, tti, 0, 4);
			return tti;

		case 5:
			int tii = ValueConverter.toShort(value, encoding);
			byte ttii[] = new byte[2];
			ByteCodec.writeInt(tii, ttii, 0, 2);
			return ttii;

		case 7:
			float tf = ValueConverter.toFloat(value, encoding);
			int ttf = Float.floatToIntBits(tf);
			byte ttff[] = new byte[4];
			ByteCodec.writeInt(ttf, ttff, 0, 4);
			return ttff;

		case 8:
			double dt = ValueConverter.toDouble(value, encoding);
			long tf2 = Double.doubleToLongBits(dt);
			byte ttff2[] = new byte[8];
			ByteCodec.writeLong(tf2, ttff2, 0, 8);
			return ttff2;

		case 93:
			Date d2 = value instanceof Date ? (Date) value : ValueConverter.toDate(value, encoding);
			if (d2 != null) {
				long tm = d2.getTime();
				double df;
				if (d2 instanceof Time) {
					df = (tm % 0x5265c00L) / 8.64E07;
				} else {
					long base = 2209161600000L;
					df = (tm + base) / 8.64E07;
				}
				byte dateBytes[] = new byte[8];
				ByteCodec.writeLong(Double.doubleToLongBits(df), dateBytes, 0, 8);
				return dateBytes;
			} else {
				return null;
			}
		case 1112:
			double dd = ValueConverter.toDouble(value, encoding);
			long t = (long) (dd * 10000D);
			return ByteCodec.toBytes(t);

		default:
			throw SQLState.SQLException((new StringBuffer()).append("Unknown data type: ").append(d.getType()).toString(),
					139264);
		}
		// Results longer than a positive column size are cut to that size.
		if (bb != null && bb.length > d.getSize() && d.getSize() > 0) {
			bb = ByteUtil.subArray(bb, 0, d.getSize());
		}
		return bb;
	}

	/**
	 * Only type -1 under formatVersion 1 is decoded to text; every other case returns the gathered
	 * bytes.
	 */
	protected static Object readMemoField(AccessColumn d, byte data[], int offset, int size, Page p,
			TableDefinition2 tableDef, DataStore tc, String encoding) throws SQLException {
		byte value[] = readLobBytes(d, data, offset, size, p, tableDef, tc, encoding);
		if (p.formatVersion == 1 && d.getType() == -1) {
			return decodeText(value, true);
		} else {
			return value;
		}
	}

	/**
	 * The 12-byte header starts with a 4-byte word of flags and length, then 1 byte for a row and
	 * 3 bytes for a page. Bit 0x80000000 means the data follows the header inline. Bit 0x40000000
	 * means it is the single row pointed to. Neither bit, with a zero top byte, means a chain of
	 * rows. Any other top byte is rejected.
	 */
	private static byte[] readLobBytes(AccessColumn d, byte data[], int offset, int size, Page p,
			TableDefinition2 tableDef, DataStore tc, String encoding) throws SQLException {
		if (d.hidden) {
			return ByteUtil.subArray(data, offset, size);
		}
		if (size < 12) {
			return null;
		}
		int flags = ByteCodec.readInt(data, offset, 4);
		int lvalSubRowNumber;
		int lvalSubPageNumber = lvalSubRowNumber = 0;
		if ((flags & 0x80000000) != 0) {
			size -= 12;
			return size != 0 ? ByteUtil.subArray(data, offset + 12, size) : null;
		}
		lvalSubRowNumber = ByteCodec.unsignedByte(data[offset + 4]);
		lvalSubPageNumber = ByteCodec.readInt(data, offset + 5, 3);
		if (lvalSubPageNumber == 0) {
			return null;
		}
		if ((flags & 0x40000000) != 0) {
			return loadRecordFrom(lvalSubPageNumber, lvalSubRowNumber, false, p, tableDef, tc, encoding);
		}
		if ((flags & ~0xffffff) == 0) {
			DataBuffer baos = new DataBuffer(8192);
			Set<Long> visited = new HashSet<Long>();
			visited.add(Long.valueOf(((long) lvalSubPageNumber << 8) | lvalSubRowNumber));
			byte val1[];
			// Each chained row starts with the next row in byte 0 and the next page in bytes 1..3,
			// then the data from byte 4. The chain stops at page 0 or at a missing or short row.
			// The visited set, keyed page<<8|row, turns a loop into an SQLException.
			while ((val1 = loadRecordFrom(lvalSubPageNumber, lvalSubRowNumber, false, p, tableDef, tc,
					encoding)) != null && val1 != null && val1.length >= 4) {
				baos.write(val1, 4, val1.length - 4);
				lvalSubPageNumber = ByteCodec.readInt(val1, 1, 3);
				if (lvalSubPageNumber == 0) {
					break;
				}
				lvalSubRowNumber = ByteCodec.unsignedByte(val1[0]);
				if (!visited.add(Long.valueOf(((long) lvalSubPageNumber << 8) | lvalSubRowNumber))) {
					throw SQLState.SQLException(new StringBuffer().append("Invalid lob data chain at Access data page ")
							.append(lvalSubPageNumber).toString(), 139264);
				}
			}
			return baos.toByteArray();
		} else {
			throw SQLState.SQLException(new StringBuffer().append("Unknown lob data length: ").append(flags).toString(),
					139264);
		}
	}

	/**
	 * Reads the long as unsigned: a negative value is 2^63 plus its low 63 bits. For example, -1
	 * becomes 2^64-1.
	 */
	private static BigInteger toUnsignedBigInteger(long x) {
		if (x >= 0L) {
			return new BigInteger("" + x);
		} else {
			return TWO_POW_63_BI.add(new BigInteger("" + (x & Long.MAX_VALUE)));

		}
	}

	private static BigDecimal toUnsignedBigDecimal(long x) {
		BigDecimal d;
		if (x >= 0L) {
			d = new BigDecimal("" + x);
		} else {
			d = TWO_POW_63_BD.add(new BigDecimal("" + (x & Long.MAX_VALUE)));
		}
		return d;
	}

	/**
	 * Lookups and fills happen under the array lock; the lock is reentrant, so the recursive calls
	 * for larger powers do not block. Exponents below 10 are built in an int and those below 19 in
	 * a long; larger ones multiply 10^18 pieces. For example, 40 is 10^18 × 10^18 × 10^4.
	 */
	private static final BigDecimal powerOfTen(int pow) {
		synchronized (_PWRS) {
			if (_PWRS[pow] == null) {
				if (pow < 10) {
					int value = 1;
					for (int i = 0; i < pow; i++) {
						value *= 10;
					}

					_PWRS[pow] = new BigDecimal(value + "");
					return _PWRS[pow];
				}
				if (pow < 19) {
					long value = 0x3b9aca00L;
					for (int i = 9; i < pow; i++) {
						value *= 10L;
					}

					_PWRS[pow] = new BigDecimal(value + "");
					return _PWRS[pow];
				}
				long _18 = 0xde0b6b3a7640000L;
				BigDecimal value = powerOfTen(18);
				for (int i = pow - 18; i > 0; i -= 18) {
					if (i > 18) {
						value = value.multiply(powerOfTen(18));
					} else {
						value = value.multiply(powerOfTen(i));
						break;
					}
				}

				_PWRS[pow] = value;
				return _PWRS[pow];
			}
		}
		return _PWRS[pow];
	}

	/**
	 * The 17-byte value holds the sign in bit 0x80 of byte 0, the high 64 bits in bytes 1..8 and
	 * the low 64 bits in bytes 9..16, each as two 4-byte words with the more significant word
	 * first.
	 */
	private static Object readDecimal(byte buffer[], int pos, int size, int scale) throws SQLException {
		boolean negative = false;
		negative = (buffer[pos] & 0x80) != 0;
		long low = ByteCodec.readLong(buffer, pos + 9, 4) << 32 | ByteCodec.readLong(buffer, pos + 13, 4);
		long high = ByteCodec.readLong(buffer, pos + 1, 4) << 32 | ByteCodec.readLong(buffer, pos + 5, 4);
		BigDecimal bi1;
		if (high == 0L) {
			// Whole numbers with no high part come back as the smallest fitting type. For example,
			// low 42 with the sign set gives Integer -42; values from 2147483647 up give a Long,
			// and a low part with its top bit set gives a BigInteger.
			if (scale == 0) {
				if (low >= 0L) {
					if (low < 2147483647L) {
						if (negative) {
							return Integer.valueOf((int) -low);
						} else {
							return Integer.valueOf((int) low);
						}
					}
					if (negative) {
						return Long.valueOf(-low);
					} else {
						return Long.valueOf(low);
					}
				}
				java.math.BigInteger jbi1 = toUnsignedBigInteger(low);
				if (negative) {
					jbi1 = jbi1.negate();
				}
				return jbi1;
			}
			bi1 = toUnsignedBigDecimal(low);
		} else {
			bi1 = toUnsignedBigDecimal(high).multiply(TWO_POW_64_BD).add(toUnsignedBigDecimal(low));
		}
		if (scale > 0) {
			// The scale is applied by dividing with half-even rounding, so scale 2 turns 150 into
			// 1.50.
			bi1 = bi1.divide(powerOfTen(scale), scale, 6);
		}
		if (negative) {
			bi1 = bi1.negate();
		}
		return bi1;
	}

	/**
	 * The sign bit is set first and the magnitude is encoded. Scaling then truncates any leftover
	 * fraction. The 32-bit words are written from byte 13 down to byte 1, least significant first.
	 * For example, 1.5 at scale 2 becomes 150 in bytes 13..16. Only four words fit, so anything
	 * above 128 bits is not written.
	 */
	protected static byte[] encodeDecimal(Object obj, String encoding, int scale) throws SQLException {
		byte bb[] = new byte[17];
		BigDecimal d = ValueConverter.toBigDecimal(obj, encoding);
		if (d.signum() < 0) {
			bb[0] |= -128;
			d = d.negate();
		}
		if (scale > 0) {
			d = d.multiply(powerOfTen(scale));
		}
		BigInteger bi = d.toBigInteger();
		int posi = 13;
		for (; posi >= 1 && bi.signum() > 0; bi = bi.divide(TWO_POW_32_BI)) {
			BigInteger tmp = bi.remainder(TWO_POW_32_BI);
			ByteCodec.writeLong(tmp.longValue(), bb, posi, 4);
			posi -= 4;
		}

		return bb;
	}

}
