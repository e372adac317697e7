package com.valsalia.sql.access;

import com.valsalia.global.ByteCodec;
import com.valsalia.global.DataBuffer;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.LruCache;
import com.valsalia.global.ObjectVector;
import com.valsalia.global.SQLState;
import com.valsalia.global.StringCodec;
import com.valsalia.global.ValueConverter;
import com.valsalia.storage.DataStore;
import com.valsalia.storage.DataSource;

import java.io.File;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Access database file: header, catalog, page allocation and column
 * properties.
 */
class AccessDatabase2 extends AbstractPageCache {
	/** Key bytes (placeholder). */
	private static final byte[] encryptionKey = new byte[32];

	/** Expected header bytes at offset 62. */
	private static final byte[] encryptedMarker = { (byte) 0xFB, (byte) 0x8A,
			(byte) 0xBC, 0x4E };

	/**
	 * Password mask of format version 0 headers: the RC4 key stream (key 0x6b39dac7) that masks
	 * the header from offset 0x18, at the password's offset 0x42.
	 */
	private static final byte[] keyTableV3 = { (byte) 0x86, (byte) 0xFB,
			(byte) 0xEC, 0x37, 0x5D, 0x44, (byte) 0x9C, (byte) 0xFA, (byte) 0xC6,
			0x5E, 0x28, (byte) 0xE6, 0x13, (byte) 0xB6 };
	private static final byte[] marker6 = { (byte) 0x8A, 0x60, 0x54, (byte) 0x94,
			0x7B, 0x36 };
	/**
	 * Key bytes (placeholder).
	 */
	private static final byte[] keyTableA = new byte[62];
	/**
	 * Key bytes (placeholder).
	 */
	private static final byte[] keyTableB = new byte[38];
	/**
	 * Password mask of format version 1 headers: the same key stream, 40 bytes long, with the key
	 * stream at 0x62 and 0x63 folded into every fourth byte and the byte after it, since open
	 * also applies the stored bytes there.
	 */
	private static final byte[] keyTableV4 = { (byte) 0xB2, (byte) 0x9A,
			(byte) 0xEC, 0x37, 0x69, 0x25, (byte) 0x9C, (byte) 0xFA, (byte) 0xF2,
			0x3F, 0x28, (byte) 0xE6, 0x27, (byte) 0xD7, (byte) 0x8A, 0x60, 0x60,
			(byte) 0xF5, 0x7B, 0x36, (byte) 0xC1, 0x13, (byte) 0xDF, (byte) 0xB1,
			0x43, (byte) 0x95, 0x13, 0x43, (byte) 0xFB, (byte) 0xCE, (byte) 0xB1,
			0x33, 0x00, 0x00, 0x79, 0x5B, (byte) 0xA6, (byte) 0xD4, 0x7C, 0x2A };
	/**
	 * Property data signature "KKD" of format version 0.
	 */
	private static final byte[] jetHeaderV3 = { 'K', 'K', 'D', 0x00 };
	/**
	 * Property data signature "MR2" of format version 1.
	 */
	private static final byte[] jetHeaderV4 = { 'M', 'R', '2', 0x00 };

	public String getPassword(String encoding) {
		if (password instanceof String)
			return (String) password;
		else
			return StringCodec.decode((byte[]) password, encoding);
	}

	/**
	 * Create a new reader for the specified file
	 * 
	 * @param tf
	 *            the <code>DataSource</code> instance represents the
	 *            file.
	 */
	protected AccessDatabase2(DataSource tf) {
		super(tf);
	}

	/**
	 * Page of the usage map record.
	 */
	int usageMapPage = 1;
	/**
	 * Row of the usage map record on {@link #usageMapPage}.
	 */
	int usageMapOffset = 0;
	/**
	 * Usage map bytes.
	 */
	byte[] currentPage;
	/**
	 * Catalog table, starting at page 2.
	 */
	TableDefinition2 catalog;
	/**
	 * Catalog entries grouped by kind; index 12 holds all other kinds.
	 */
	ObjectVector[] recordsByType;
	/**
	 * Entries keyed by name and kind, built on the first lookup.
	 */
	private volatile LruCache lookupCache = null;
	/**
	 * Id of the <code>Tables</code> entry of kind 3.
	 */
	protected int tablesPage;
	/**
	 * Header value at offset 56.
	 */
	int headerValue56;
	/**
	 * Header value at offset 58.
	 */
	int headerValue58;
	/**
	 * Header value at offset 60.
	 */
	int headerValue60;
	/**
	 * Header value at offset 62 xor <code>0xe15e01b9</code>.
	 */
	int decryptSeed;
	/**
	 * Password of the database: bytes for format version 0, a
	 * <code>String</code> for format version 1, or <code>null</code>.
	 */
	private Object password;

	// -------------page catalogs------------------
	/**
	 * Retrieve all entries matching any of specified types.
	 * 
	 * @param types
	 *            type filter or <code>null</code> to match all.
	 * @return matched entries
	 */
	protected CatalogName[] getFilteredEntries(String[] types, String encoding)
			throws SQLException {
		// Kind 1 entries with any of the bits 0x80000002 set in flagBits are left out, the same
		// bits that make findEntryChecked hide a name.
		ObjectVector v = new ObjectVector(recordsByType[1]
				.size());
		for (int i = 0; i < recordsByType[1].size(); i++) {
			CatalogName e = (CatalogName) recordsByType[1]
					.get(i);
			if ((types == null || ByteUtil.indexOf((Object[]) types, (Object) e
					.getTypeName()) >= 0)
					&& (e.flagBits & 0x80000002) == 0)
				v.add(e);
		}
		// Kind 6 entries are listed only when Connect is null, ForeignName and Database are set,
		// and Database names an existing file on disk.
		if (types == null
				|| ByteUtil.indexOf((Object[]) types, (Object) Page.objectTypeName(6)) >= 0) {
			for (int i = 0; i < recordsByType[6].size(); i++) {
				CatalogName e = (CatalogName) recordsByType[6].get(i);
				if (e.owner != null || e.table == null || e.schema == null)
					continue;
				if (new File(e.schema).isFile())
					v.add(e);
			}
		}
		// Kind 5 entries are listed only with flagBits 0, 128 or 16.
		if (types == null
				|| ByteUtil.indexOf((Object[]) types, (Object) Page.objectTypeName(5)) >= 0) {
			for (int i = 0; i < recordsByType[5].size(); i++) {
				CatalogName e = (CatalogName) recordsByType[5].get(i);
				if (e != null) {
					if (e.flagBits == 0
							|| e.flagBits == 128
							|| e.flagBits == 16)
						v.add(e);
				}
			}
		}
		// Reference comparison, so only the procedureTypes array itself takes this branch and also
		// admits flagBits 32, 48 and 64.
		if (types == AccessDatabaseMetaData.procedureTypes) {
			for (int i = 0; i < recordsByType[5].size(); i++) {
				CatalogName e = (CatalogName) recordsByType[5].get(i);
				if (e != null) {
					if (e.flagBits == 0
							|| e.flagBits == 128
							|| e.flagBits == 16
							|| e.flagBits == 32
							|| e.flagBits == 48
							|| e.flagBits == 64)
						v.add(e);
				}
			}
		}
		CatalogName[] ret = new CatalogName[v.size()];
		v.copyInto(ret);
		return ret;
	}

	/**
	 * Search a specified name in catalogs.
	 * 
	 * @param name
	 *            the name to find
	 * @param encoding
	 *            encoding of the stored names
	 * @param type
	 *            whether entries of kind 3 and 1 are searched first
	 * @return the entry found or <code>null</code>
	 */
	protected CatalogName findEntry(String name, String encoding, boolean type) {
		CatalogName ent = null;

		// With type set, kinds 3 and 1 are tried first without the system-flag check, so a system
		// table is found here but not through findEntryChecked.
		if (type) {
			ent = findEntryByType(3, name, encoding);
			if (ent == null)
				ent = findEntryByType(1, name, encoding);
			if (ent != null)
				return ent;
		}

		// Search within others page
		return findEntryChecked(name, encoding);
	}

	/**
	 * Search in any types but return those system table as null
	 */
	private CatalogName findEntryChecked(String name, String encoding) {
		// Search order is kind 1, then 6, then 5; a kind 1 match with bits 0x80000002 returns null
		// at once without trying the other kinds.
		CatalogName dep = findEntryByType(1, name, encoding);
		if (dep != null && (dep.flagBits & 0x80000002) != 0)
			return null;
		if (dep == null)
			dep = findEntryByType(6, name, encoding);
		if (dep == null) {
			dep = findEntryByType(5, name, encoding);
			if (dep == null)
				return null;
			// Kind 5 entries count only with flagBits 0, 16, 32, 48, 64 or 128.
			if (dep.flagBits != 0
					&& dep.flagBits != 128
					&& dep.flagBits != 16
					&& dep.flagBits != 32
					&& dep.flagBits != 48
					&& dep.flagBits != 64)
				return null;
		}
		return dep;
	}

	/**
	 * @return table definition of the specified entry. The definition is
	 *         kept on the entry when no data source is set.
	 */
	protected TableDefinition2 openTable(CatalogName dep, DataStore cr,
			String encoding) throws SQLException {
		// A cached definition on the entry is reused; one is kept only when dataSource is null,
		// otherwise every call loads the table again.
		TableDefinition2 tf = dep.database;

		if (tf == null) {
			tf = loadTablePage(dep.ordinal, this, cr,
					encoding);
			// This is a table type
			tf.readOnly = (dep.kind == 1)
					&& (dep.flagBits & 0x80000002) == 0;
			applyProperties(tf, dep.rawName, encoding);
			if (dataSource == null)
				dep.database = tf;
		}
		return tf;
	}

	/**
	 * Finds an entry by name and kind.
	 * 
	 * @param kind
	 *            kind of the entry or <code>-1</code> for any kind
	 * @return the entry or <code>null</code>
	 */
	private CatalogName findEntryByType(int kind, String name, String encoding) {
		// Keys have the form name&kind in upper case, for example ORDERS&1: names match ignoring case.
		String key = new StringBuffer().append(name.toUpperCase()).append("&").append(kind)
				.toString();
		// Double-checked creation on a volatile field; the index is built once from every group
		// and reset to null by open() so a reloaded catalog is indexed again.
		if (lookupCache == null) {
			synchronized (this) {
				if (lookupCache == null) {
					lookupCache = new LruCache(1000, true);
					for (int i = 0; i < recordsByType.length; i++) {
						for (int j = 0; j < recordsByType[i].size(); j++) {
							CatalogName e = (CatalogName) recordsByType[i]
									.get(j);
							lookupCache.put(new StringBuffer().append(
									e.getName(null).toUpperCase()).append("&").append(e.kind)
									.toString(), e);
						}
					}
				}
			}
		}
		Object ret = lookupCache.get(key);
		if (ret != null)
			return (CatalogName) ret;
		// Fallback only for format version 0 with an encoding: names are decoded and compared
		// ignoring case. A kind in 0..12 limits the scan to that group, while -1 scans all groups.
		if (formatVersion == 0 && encoding != null) {
			int start = 0;
			int end = recordsByType.length;
			if (kind >= start && kind < end) {
				start = kind;
				end = kind + 1;
			}
			for (int i = start; i < end; i++) {
				for (int j = 0; j < recordsByType[i].size(); j++) {
					CatalogName e = (CatalogName) recordsByType[i].get(j);
					if (name.equalsIgnoreCase(e.getName(encoding))
							&& (kind == e.kind || kind == -1))
						return e;
				}
			}
		}
		return null;
	}

	/**
	 * Takes a free page from the usage map, growing the file when none is
	 * left.
	 * 
	 * @return the number of the page taken
	 */
	protected synchronized int readPageCount(DataStore cr, String encoding)
			throws SQLException {
		// Synchronized because it reads and replaces currentPage; a free page is marked taken
		// before it is returned.
		int ret = UsageMap.findNextUnusedPage(0, currentPage, this, cr,
				encoding);

		// no free page left
		if (ret == 268435455) {
			// Whole pages in the file; with a 40960-byte file and 4096-byte pages, total is 10,
			// and writing the byte at (10+3)*4096-1 = 53247 adds pages 10, 11 and 12.
			int total = (int) (cr.size() / pageSize);
			// extend the file by three pages
			cr.writeByteAt((total + 1 + 2) * pageSize - 1, 0);
			int start = UsageMap.clampToBitmapRange(total, total + 2, currentPage);
			if (start > 0) {
				currentPage = UsageMap.setPageUsageHinted(start, true,
						currentPage, usageMapPage, usageMapOffset, new int[] {
								start == total ? total + 2 : total, total + 1 },
						this, cr, encoding);
				if (currentPage[0] == 0) {
					currentPage = UsageMap.setPageUsage(total + 1, true,
							currentPage, usageMapPage, usageMapOffset, this, cr,
							encoding);
					if (start == total)
						ret = total + 2;
					else
						ret = total;
				} else {
					UsageMap.setPageUsage(start, false, currentPage, usageMapPage,
							usageMapOffset, this, cr, encoding);
					ret = start;
				}
			} else {
				start = UsageMap.findNearestPage(total, total + 2, currentPage, this);
				if (start > 0) {
					currentPage = UsageMap.setPageUsageHinted(start, false,
							currentPage, usageMapPage, usageMapOffset,
							new int[] { start == total ? total + 2 : total },
							this, cr, encoding);
					UsageMap.setPageUsage(total + 1, true,
							currentPage, usageMapPage, usageMapOffset, this, cr,
							encoding);
					ret = start;
				} else {
					// Fallback: page total is taken and returned, while total+1 and total+2 are
					// recorded as free.
					currentPage = UsageMap.setPageUsage(total, false, currentPage,
							usageMapPage, usageMapOffset, this, cr, encoding);
					currentPage = UsageMap.setPageUsage(total + 1, true,
							currentPage, usageMapPage, usageMapOffset, this, cr,
							encoding);
					currentPage = UsageMap.setPageUsage(total + 2, true,
							currentPage, usageMapPage, usageMapOffset, this, cr,
							encoding);
					ret = total;
				}
			}
		} else {
			// mark the page as taken
			currentPage = UsageMap.setPageUsage(ret, false, currentPage, usageMapPage,
					usageMapOffset, this, cr, encoding);
		}
		return ret;
	}

	/**
	 * Mark the page as removed.
	 */
	protected void flushPage(Page de, DataStore cr, String encoding)
			throws SQLException {
		// true records the page as free in the usage map before it is released.
		currentPage = UsageMap.setPageUsage(de.pageNumber, true, currentPage,
				usageMapPage, usageMapOffset, this, cr, encoding);
		releasePage(de);
	}

	/**
	 * Open the specified Access database file.
	 * 
	 * @param cr
	 *            the file reader.
	 * @param encoding
	 *            encoding
	 * @exception SQLException
	 *                if any one of the error happened
	 */
	protected void open(DataStore cr, String encoding) throws SQLException {
		// The header page is read at 4096 bytes; a 2048-byte read is accepted because format
		// version 0 uses 2048-byte pages.
		pageNumber = 0;
		pageData = new byte[4096];
		int read = cr.readAt(0L, pageData);
		if (read != 2048 && read != 4096)
			throw SQLState.SQLException("An invalid Access database file",
					786689);
		// Offset 20 holds the format version: 0 means 2048-byte pages, 1 means 4096-byte pages
		// that need a full 4096-byte read; any other value is rejected.
		formatVersion = ByteCodec.readInt(pageData, 20, 4);
		if (formatVersion == 0) {
			pageSize = 2048;
			// Trimmed so that pageData holds exactly one page, which reloadPage writes back with
			// pageSize bytes.
			pageData = ByteUtil.subArray(pageData, 0, 2048);
		} else if (formatVersion == 1) {
			pageSize = 4096;
			if (read == 2048)
				throw SQLState.SQLException("An invalid Access database file",
						786689);
		} else
			throw SQLState.SQLException("An unknown Access database file",
					786689);
		pageType = pageData[0];
		// Header page checks: type byte 0, value 1 in the three bytes at offset 1, jetSignature
		// over 0x0F bytes from offset 4, and a zero byte at 0x13.
		if (pageType != 0 || ByteCodec.readInt(pageData, 1, 3) != 1
				|| ByteUtil.compare(JET_SIGNATURE, pageData, 4, 0x0F) != 0
				|| pageData[0x13] != 0)
			throw SQLState.SQLException(new StringBuffer().append(
					"An invalid Access database page ").append(pageNumber)
					.toString(), 139264);
		headerValue56 = ByteCodec.readInt(pageData, 56, 2);
		headerValue58 = ByteCodec.readInt(pageData, 58, 2);
		headerValue60 = ByteCodec.readInt(pageData, 60, 2);
		decryptSeed = ByteCodec.readInt(pageData, 62, 4) ^ 0xe15e01b9;
		// The file is rejected unless the four bytes at offset 62 equal encryptedMarker.
		if (ByteUtil.compare(encryptedMarker, pageData, 62, 4) != 0)
			throw SQLState.SQLException("An unkown encrypted Access database file",
					786689);
		switch (formatVersion) {
		case 0:
			// Format version 0 stores 14 masked password bytes from offset 0x42; the bytes before
			// the first zero form the password, and an empty result leaves password null.
			byte[] key = ByteUtil.copy(keyTableV3);
			for (int i = 0; i < key.length; i++)
				key[i] ^= pageData[0x42 + i]; // unmask the stored password
			byte[] pass = ByteUtil.copyUntil(key, 0, key.length, (byte) 0);
			if (pass != null && pass.length > 0)
				password = pass;
			break;
		case 1:
			key = ByteUtil.copy(keyTableV4);
			byte magic = pageData[98];
			byte magic1 = pageData[99];
			// Format version 1 unmasks 40 bytes from 0x42; in each group of four, the first byte
			// is also xored with header byte 98 and the second with byte 99.
			for (int i = 0; i < key.length; i++) {
				switch (i % 4) {
				case 0:
					key[i] ^= magic;
					break;
				case 1:
					key[i] ^= magic1;
					break;
				}
				key[i] ^= pageData[0x42 + i];
			}
			// The decoded text ends at the first NUL; an empty result leaves password null.
			char[] chs = ByteUtil.trimAt(decodeText(key, false), '\0');
			if (chs != null && chs.length > 0)
				password = new String(chs);
			break;
		}
		currentPage = AccessDataPage.loadRecordBytes(1, 0, this, cr,
				encoding);
		if (currentPage == null)
			throw SQLState.SQLException(new StringBuffer().append(
					"An invalid Access database page ").append(pageNumber)
					.toString(), 139264);
		if (currentPage[0] != 0);
		currentPage = AccessDataPage.loadRecordBytes(usageMapPage,
				usageMapOffset, this, cr, encoding);
		if (currentPage == null)
			throw SQLState.SQLException(new StringBuffer().append(
					"An invalid Access database page ").append(pageNumber)
					.toString(), 139264);

		// the catalog table starts at page 2
		catalog = loadTablePage(2,
				this, cr, encoding);
		// readCatalog reads columns of catalog, so catalog must be loaded first.
		recordsByType = readCatalog(cr, encoding);
		// Forces findEntryByType to rebuild its index from the new groups.
		lookupCache = null;
	}

	/**
	 * Read the entires inside the <code>Catalog</code> object.
	 * 
	 * @param cr
	 *            reader
	 * @param encoding
	 *            encoding
	 * @return entries grouped by kind
	 */
	private ObjectVector[] readCatalog(DataStore cr, String encoding)
			throws SQLException {
		// Thirteen groups: kinds 0 to 11 each have their own, and every other kind goes into group
		// 12.
		ObjectVector[] recordsByType = ObjectVector.newArray(
				13, 20);
		AccessColumn cId = catalog.getColumnByName("Id", encoding);
		AccessColumn cName = catalog.getColumnByName("Name", encoding);
		AccessColumn cType = catalog.getColumnByName("Type", encoding);
		AccessColumn cFlags = catalog.getColumnByName("Flags",
				encoding);
		AccessColumn cDatabase = catalog.getColumnByName("Database",
				encoding);
		AccessColumn cConnect = catalog.getColumnByName("Connect",
				encoding);
		AccessColumn cForeignName = catalog.getColumnByName(
				"ForeignName", encoding);
		AccessColumn cLvProp = catalog.getColumnByName("LvProp",
				encoding);
		Object[] r_v = new Object[catalog.fieldCount];
		PageSnapshot ptr = new PageSnapshot(catalog);
		AccessDataPage de;
		int num = 0;
		// Walks the catalog pages, each call starting from the page number last returned, until
		// null.
		while ((de = catalog.locatePage(num, cr, encoding)) != null) {
			num = de.pageNumber;
			for (int i = 0; i < de.rowCount; i++) {
				de.readRecordValues(r_v, ptr, i, catalog, cr, encoding);
				// Rows for which the snapshot reports page 0 are skipped.
				if (ptr.pageNumber == 0)
					continue;
				CatalogName d = new CatalogName();
				d.setName(r_v[cName.index]);
				// Only the low 7 bits of Type are kept, so kind is 0 to 127.
				d.kind = ValueConverter.toInt(r_v[cType.index], encoding)
						& 0x7f;
				d.flags = ValueConverter.toInt(r_v[cId.index], encoding);
				d.flagBits = ValueConverter.toInt(r_v[cFlags.index], encoding);
				d.schema = ValueConverter.toText(r_v[cDatabase.index],
						encoding);
				d.owner = ValueConverter.toText(r_v[cConnect.index], encoding);
				d.table = ValueConverter.toText(r_v[cForeignName.index],
						encoding);
				// Low 24 bits of Id; for example, Id 0x0500002A gives ordinal 42.
				d.ordinal = d.flags & 0x00ffffff;
				d.rawName = (byte[]) r_v[cLvProp.index];
				if (d.kind >= 0 && d.kind < 12)
					recordsByType[d.kind].add(d);
				else
					recordsByType[12].add(d);
				// tablesPage keeps the full Id, not the masked ordinal.
				if (d.kind == 3
						&& "Tables".equals(d.getName(encoding)))
					tablesPage = d.flags;
			}
		}
		return recordsByType;
	}

	/**
	 * Read a property data block.
	 * 
	 * @param encoding
	 *            encoding
	 * @return [0]:property names:Vector of String <br>
	 *         [1]:property values:Object[]<br>
	 *         [2]:entry names:Vector<br>
	 *         [3]:entry property values:Vector of Object[]<br>
	 */
	private Object[] readProperties(byte[] buf, String encoding)
			throws SQLException {
		// A missing block gives null, and applyProperties then changes nothing.
		if (buf == null)
			return null;
		// The 4-byte signature must match the format version.
		if (ByteUtil.compare(formatVersion == 0 ? jetHeaderV3
				: jetHeaderV4, buf, 0, 4) != 0)
			throw SQLState.SQLException(new StringBuffer().append(
					"An invalid Access database properties data: ").append(
					ByteUtil.toHex(buf)).toString(), 139264);
		ObjectVector names = new ObjectVector();
		Object[] values = null;
		ObjectVector ecs = new ObjectVector();
		ObjectVector evs = new ObjectVector();
		Object ename = null;
		Object[] evals = null;
		int pos = 4;
		while (pos < buf.length) {
			// The block length counts from the block's first byte: a block at 4 with length 30
			// ends at 34. The next 2 bytes are skipped, followed by a 2-byte row type.
			int ew = ByteCodec.readInt(buf, pos, 2);
			pos += 2;
			int epos = pos + ew - 2;
			pos += 2;
			int type = ByteCodec.readInt(buf, pos, 2);
			pos += 2;
			// Type 0x80 is the name list of (2-byte length, text) pairs; only one is allowed.
			if (type == 0x80) {
				if (names.size() > 0)
					throw SQLState.SQLException(new StringBuffer().append(
							"Have more than one property name list: ").append(
							ByteUtil.toHex(buf)).toString(), 139264);
				while (pos < epos) {
					int tw = ByteCodec.readInt(buf, pos, 2);
					pos += 2;
					names.add(AccessDataPage.decodeValue(formatVersion, 12,
							buf, pos, tw, encoding));
					pos += tw;
				}
				continue;
			}
			if (type != 0 && type != 1)
				throw SQLState.SQLException(new StringBuffer().append(
						"unknown row type ").append(type).toString(), 139264);
			// Sized by the names seen so far, so value blocks need the name list before them or
			// fail the index check.
			if (values == null)
				values = new Object[names.size()];
			if (type == 0) {
				pos += 6;
			} else {
				// Type 1 names a column; its values start as a copy of the type 0 defaults read so
				// far.
				pos += 2;
				pos += 2;
				int rw = ByteCodec.readInt(buf, pos, 2);
				pos += 2;
				ename = AccessDataPage.decodeValue(formatVersion, 12, buf,
						pos, rw, encoding);
				pos += rw;
				evals = ByteUtil.copy(values);
			}
			// Each property is a 2-byte size, one skipped byte, a type byte, a 2-byte name index,
			// a 2-byte data length and the data.
			while (pos < epos) {
				ByteCodec.readInt(buf, pos, 2);
				pos += 2;
				pos++;
				int vtype = ColumnType.toSqlType(buf[pos]);
				pos++;
				int tatoo = ByteCodec.readInt(buf, pos, 2);
				pos += 2;
				// The name index must be below the number of property names.
				if (tatoo >= values.length)
					throw SQLState.SQLException(new StringBuffer().append(
							"Have more values than property names: ").append(
							ByteUtil.toHex(buf)).toString(), 139264);
				int bw = ByteCodec.readInt(buf, pos, 2);
				pos += 2;
				Object data = AccessDataPage.decodeValue(formatVersion,
						vtype, buf, pos, bw, encoding);
				pos += bw;
				if (type == 0)
					values[tatoo] = data;
				else
					evals[tatoo] = data;
			}
			if (type == 1) {
				ecs.add(ename);
				evs.add((Object) evals);
			}
		}
		return new Object[] { names, values, ecs, evs };
	}

	/**
	 * Writes a name-list block of row type 128 and patches its total length into the first 4
	 * bytes.
	 */
	private DataBuffer buildNameList(String[] names, String encoding)
			throws SQLException {
		DataBuffer buffer = new DataBuffer();
		buffer.writeInt(4);
		buffer.writeShort(128);
		for (int i = 0; i < names.length; i++)
			AccessDataPage.writeValue(formatVersion, 12, buffer,
					names[i], encoding);
		buffer.putInt(0, buffer.size());
		return buffer;
	}

	/**
	 * Writes a type 1 block for one column; the size at dps covers the two shorts and the column
	 * name.
	 */
	private DataBuffer buildPropertyBlock(String[] names, AccessColumn cd,
			int[] indexes, int[] types, Object[] values, String encoding)
			throws SQLException {
		DataBuffer buffer = new DataBuffer();
		buffer.writeInt(4);
		buffer.writeShort(1); // row type
		int dps = buffer.size();
		buffer.writeShort(0); // row byte size
		buffer.writeShort(0);
		AccessDataPage.writeValue(formatVersion, 12, buffer, cd.getName(encoding),
				encoding);
		buffer.putInt(dps, buffer.size() - dps);
		for (int i = 0; i < indexes.length; i++) {
			dps = buffer.size();
			buffer.writeShort(0); // property block size
			// The flag byte is 1 only for UnicodeCompression and Required; readProperties skips
			// it.
			if (!names[indexes[i]]
					.equalsIgnoreCase("UnicodeCompression")
					&& !names[indexes[i]].equalsIgnoreCase("Required"))
				buffer.writeByte((byte) 0);
			else
				buffer.writeByte((byte) 1);
			buffer.writeByte(ColumnType.toAccessType(types[i]));
			buffer.writeShort(indexes[i]); // index
			AccessDataPage.writeValue(formatVersion, types[i], buffer,
					values[i], encoding);
			buffer.putShort(dps, buffer.size() - dps);
		}
		// total length at the start
		buffer.putInt(0, buffer.size());
		return buffer;
	}

	/**
	 * Applies the column properties stored in <code>buf</code> to the columns
	 * of <code>tf</code>.
	 */
	protected void applyProperties(TableDefinition2 tf, byte[] buf,
			String encoding) throws SQLException {
		Object[] objects = readProperties(buf, encoding);
		if (objects == null)
			return;
		ObjectVector enames = (ObjectVector) objects[2];
		ObjectVector evals = (ObjectVector) objects[3];
		for (int i = 0; i < enames.size(); i++) {
			AccessColumn cd = tf
					.getColumnByName((String) enames.get(i), encoding);
			if (cd == null)
				continue;
			Object[] vals = (Object[]) evals.get(i);
			// Only UnicodeCompression, DefaultValue and Required are applied, and null values
			// leave the column unchanged.
			int idx = ((ObjectVector) objects[0])
					.indexOf("UnicodeCompression");
			if (idx >= 0) {
				if (vals[idx] != null)
					cd.unicodeCompression = ValueConverter.toBoolean(vals[idx]);
			}
			idx = ((ObjectVector) objects[0])
					.indexOf("DefaultValue");
			if (idx >= 0) {
				if (vals[idx] != null)
					cd.setValue(vals[idx]);
			}
			idx = ((ObjectVector) objects[0])
					.indexOf("Required");
			if (idx >= 0) {
				if (vals[idx] != null)
					cd.setNullable(ValueConverter.toBoolean(vals[idx]) ? DatabaseMetaData.columnNoNulls
							: DatabaseMetaData.columnNullable);
			}
		}
	}

	/**
	 * Indexes 0 and 1 refer to the names array; types 12 and -7 are VARCHAR and BIT. Returns null
	 * when no column has a default or NOT NULL.
	 */
	protected byte[] encodeProperties(AccessColumn[] cds, String encoding)
			throws SQLException {
		boolean flag = false;
		DataBuffer buffer = new DataBuffer();
		buffer.write(formatVersion == 0 ? jetHeaderV3
				: jetHeaderV4);
		String[] names = new String[] { "DefaultValue",
				"Required" };
		buffer.append(buildNameList(names, encoding));
		for (int i = 0; i < cds.length; i++) {
			AccessColumn cd = cds[i];
			if (cd.hasDefaultValue()) {
				flag = true;
				buffer.append(buildPropertyBlock(names, cd,
						new int[] { 0 },
						new int[] { 12 },
						new Object[] { cd.getDefaultValue() },
						encoding));
			}
			if (cd.getNullable() == DatabaseMetaData.columnNoNulls) {
				flag = true;
				buffer.append(buildPropertyBlock(names, cd,
						new int[] { 1 },
						new int[] { -7 },
						new Object[] { Boolean.TRUE }, encoding));
			}
		}
		return flag ? buffer.toByteArray() : null;
	}

	/**
	 * Writes the header page back and opens the file again.
	 */
	protected void reloadPage(DataStore cr, String encoding)
			throws SQLException {
		// Writes the header page back and reopens, which rereads the password, usage map and
		// catalog.
		cr.writeAt(pageNumber * pageSize, pageData, 0, pageSize);
		open(cr, encoding);
	}
}
