package com.valsalia.sql.excel;

import com.valsalia.storage.DataSource;
import com.valsalia.storage.DataStoreFactory;
import com.valsalia.storage.RangeMap;
import com.valsalia.storage.OpenOptions;
import com.valsalia.storage.DataStore;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.DataBuffer;
import com.valsalia.global.ObjectVector;
import com.valsalia.global.IntList;
import com.valsalia.global.ByteCodec;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

class XlsCompoundFile {
	protected static final byte[] signature = new byte[] { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A,
			(byte) 0xE1 };

	private int[] fat;// Sector Allocation Table, indexed by sector id
	private int[] miniFat; // Short Sector Allocation Table, indexed by mini sector id

	private ObjectVector entries;
	private DirectoryEntry rootEntry;
	private DirectoryEntry workbookEntry;
	private BiffWorkbook workbook;

	private DataStore source;
	private DataBuffer output;

	private int sectorSize = 512; // 512 in .xls format
	private int miniSectorSize = 64;
	private int miniCutoff = 4096; // below this, use small blocks

	private static final int signatureSize = 8;
	private static final int headerFatSlots = 109;

	private static final int directoryEntrySize = 128;

	private static final int freeSector = -1;
	private static final int endOfChain = -2;
	private static final int fatSectorMarker = -3;
	private static final int difSector = -4;

	private boolean modified = false;

	private DirectoryEntry getEntry(int i) {
		if (i >= 0 && i < entries.size())
			return (DirectoryEntry) entries.get(i);
		else
			return null;
	}

	private int indexOfEntry(String name) {
		return findEntryIndex(name, rootEntry);
	}

	private int findEntryIndex(String name, DirectoryEntry entry) {
		int c = entry == null ? -1 : entry.child;

		if (c >= 0) {
			DirectoryEntry cEntry = getEntry(c);
			if (cEntry != null) {
				if (cEntry.name.equalsIgnoreCase(name))
					return c;

				int r, limit;
				DirectoryEntry nEntry;

				nEntry = cEntry;
				limit = entries.size();
				while ((r = nEntry.left) != -1) {
					nEntry = getEntry(r);
					limit--;
					if (nEntry == null || limit < 0)
						break;
					if (nEntry.name.equalsIgnoreCase(name))
						return r;
				}

				nEntry = cEntry;
				limit = entries.size();
				while ((r = nEntry.right) != -1) {
					nEntry = getEntry(r);
					limit--;
					if (nEntry == null || limit < 0)
						break;
					if (nEntry.name.equalsIgnoreCase(name))
						return r;
				}
			}
		}

		for (int i = 0; i < entries.size(); i++) {
			if (((DirectoryEntry) entries.get(i)).name.equalsIgnoreCase(name))
				return i;
		}

		return -1;
	}

	protected BiffWorkbook getWorkbook() {
		return workbook;
	}

	protected synchronized boolean isAvailable(int size) throws SQLException {
		if (source != null) {
			return source.isModeSupported(size);
		}
		return true;
	}

	private synchronized RangeMap getEntryStream(DirectoryEntry entry) throws SQLException {
		if (entry.chain == null) {
			entry.chain = new RangeMap();

			if (source != null) {
				if (entry != rootEntry && entry.size < miniCutoff) {
					mapMiniChain(entry.chain, entry.startSector);
				} else {
					mapChain(entry.chain, source, entry.startSector, fat);
				}
			}
		}

		return entry.chain;
	}

	protected synchronized int readStream(int offset, byte[] buf, int start, int length, RangeMap chain)
			throws SQLException {
		int r = -1;

		if (chain == workbookEntry.chain && output != null) {
			if (chain.getTotalLength() > offset) {
				if (chain.getTotalLength() < offset + length)
					length = chain.getTotalLength() - offset;
				r = length;

				ByteUtil.copy(output.toByteArray(), offset, buf, start, length);
			}
		} else if (source != null) {
			r = chain.readRange(offset, buf, start, length, source);
		}

		return r;
	}

	protected void finalize() throws SQLException {
		close();
	}

	protected void close() throws SQLException {
		if (source != null) {
			try {
				source.release();
			} finally {
				source = null;
			}
		}
		if (output != null) {
			try {
				output.reset();
			} finally {
				output = null;
			}
		}

		workbook = null;
	}

	protected static final boolean isXlsFile(DataSource aSource, OpenOptions aOptions) {
		DataStore stream = null;
		try {
			stream = DataStoreFactory.openBuffered(aSource, 6, 4096, aOptions, 4096);

			byte buf[] = new byte[512];
			int length = stream.readAt(0, buf);

			return length == 512 && ByteUtil.compare(signature, buf, 0, signatureSize) == 0;
		} catch (Exception e) {
			return false;
		} finally {
			if (stream != null)
				try {
					stream.release();
				} catch (Exception e) {
				}
		}
	}

	protected void load(DataStore aSource, String aName) throws SQLException {
		close();

		source = aSource;

		byte[] buf = new byte[512];
		if (source.readAt(0, buf) != 512) {// read the file header
			throw SQLState.SQLException("An invalid Excel XLS file", 786689);
		} else if (ByteUtil.compare(signature, buf, 0, signatureSize) != 0) {
			throw SQLState.SQLException("An invalid (or older version) Excel XLS file", 786689);
		}

		// sector sizes are stored as powers of two
		int sectorShift = ByteCodec.readInt(buf, 30, 2);
		int miniSectorShift = ByteCodec.readInt(buf, 32, 2);
		if (sectorShift < 2 || sectorShift > 30 || miniSectorShift < 0 || miniSectorShift > 30
				|| (1L << sectorShift) > source.size()) {
			throw SQLState.SQLException("An invalid Excel XLS file", 786689);
		}
		sectorSize = 1 << sectorShift;
		miniSectorSize = 1 << miniSectorShift;

		int nfat = ByteCodec.readInt(buf, 44, 4);
		int ndir = ByteCodec.readInt(buf, 48, 4);
		miniCutoff = ByteCodec.readInt(buf, 56, 4);
		int nmfat = ByteCodec.readInt(buf, 60, 4);

		ByteCodec.readInt(buf, 64, 4);
		int nextDif = ByteCodec.readInt(buf, 68, 4);
		int nextDifCount = ByteCodec.readInt(buf, 72, 4);

		if (nfat < 0 || (long) nfat * sectorSize > source.size() || (long) nfat * sectorSize > Integer.MAX_VALUE) {
			throw SQLState.SQLException("An invalid Excel XLS file", 786689);
		}

		// read FAT sector indices
		int count = headerFatSlots;
		if (nfat < count)
			count = nfat;

		int idx = 0;
		int[] nsfat = new int[nfat];
		for (int i = 0, offset = 76; i < count; i++, offset += 4) {
			nsfat[idx++] = ByteCodec.readInt(buf, offset, 4);
		}

		// read additional DIFAT sectors
		byte[] buf4 = new byte[4];
		for (int i = 0; i < nextDifCount && idx < nfat; i++) {
			count = sectorSize / 4 - 1;
			if (nfat - idx < count)
				count = nfat - idx;

			checkSector(nextDif, source);
			int offset = sectorOffset(nextDif);
			for (int j = 0; j < count; j++, offset += 4, idx++) {
				source.readAt(offset, buf4, 0, 4);
				nsfat[idx] = ByteCodec.readInt(buf4, 0, 4);
			}
			// the last slot of a DIFAT sector links to the next one
			if (idx < nfat) {
				source.readAt(offset, buf4, 0, 4);
				nextDif = ByteCodec.readInt(buf4, 0, 4);
			}
		}

		fat = new int[nfat * sectorSize / 4];
		idx = 0;
		for (int i = 0; i < nfat; i++) {
			if (nsfat[i] >= 0) {
				checkSector(nsfat[i], source);
				int offset = sectorOffset(nsfat[i]);
				count = sectorSize / 4;
				for (int j = 0; j < count; j++, offset += 4) {
					source.readAt(offset, buf4, 0, 4);
					int m = ByteCodec.readInt(buf4, 0, 4);
					if (m == idx) {
						throw SQLState.SQLException("A corrupted data", 139264);
					} else {
						fat[idx++] = m;
					}
				}
			}
		}

		// get the short-sector allocation table
		IntList fatList = new IntList(sectorSize / 4);
		if (nmfat != freeSector) {
			int steps = 0;
			while (nmfat != endOfChain) {
				checkLink(nmfat, fat, ++steps);
				checkSector(nmfat, source);
				int offset = sectorOffset(nmfat);
				count = sectorSize / 4;
				for (int j = 0; j < count; j++, offset += 4) {
					source.readAt(offset, buf4, 0, 4);
					int m = ByteCodec.readInt(buf4, 0, 4);
					if (m == fatList.size()) {
						throw SQLState.SQLException("A corrupted data", 139264);
					} else
						fatList.add(m);
				}

				nmfat = fat[nmfat];
			}
		}

		miniFat = fatList.toArray();

		// Get directory entries
		DataBuffer entryData = readChain(source, ndir, fat);

		entries = new ObjectVector();
		rootEntry = null;
		workbookEntry = null;

		for (int offset = 0; offset < (entryData).size(); offset += directoryEntrySize) {
			DirectoryEntry e = new DirectoryEntry(entryData, offset);
			if (e.name.length() == 0) {
				if (e.type == 5) {
					e.name = "Root Entry";
				} else if (e.size != 0) {
					throw SQLState.SQLException("An non-empty directory entry hasn't associated name.",
							139264);
				}
			}

			entries.add(e);

			if (rootEntry == null && e.type == 5 || e.name.equalsIgnoreCase("Root Entry")) {
				rootEntry = e;
			}
		}

		workbookEntry = getEntry(indexOfEntry("Workbook"));
		if (workbookEntry == null) {
			workbookEntry = getEntry(indexOfEntry("Book"));

			if (workbookEntry != null) {
				workbookEntry.name = "Workbook";
			}
		}

		if (rootEntry == null || workbookEntry == null) {
			throw SQLState.SQLException("Failed to find work book.", 139264);
		}

		ensureStandardEntries();

		workbook = new BiffWorkbook(aName);
		workbook.load(this, getEntryStream(workbookEntry));
	}

	private void ensureStandardEntries() throws SQLException {
		for (int i = 0; i < DirectoryEntry.STANDARD_NAMES.length; i++) {
			final int index = indexOfEntry(DirectoryEntry.STANDARD_NAMES[i]);
			if (index != i) {
				for (int j = 0; j < entries.size(); j++) {
					DirectoryEntry e = (DirectoryEntry) entries.get(j);
					e.right = adjustIndex(e.right, index, i);
					e.left = adjustIndex(e.left, index, i);
					e.child = adjustIndex(e.child, index, i);
				}

				DirectoryEntry ins;
				if (index >= 0) {
					ins = (DirectoryEntry) entries.remove(index);
				} else {
					switch (i) {
					case 0:
						ins = new DirectoryEntry(-2, "Root Entry", (byte) 5, (byte) 0);
						ins.child = 1;
						break;
					case 1:
						ins = new DirectoryEntry(0, "Workbook", (byte) 2, (byte) 0);
						ins.left = 3;
						break;
					case 2:
						ins = new DirectoryEntry(8, "\u0005SummaryInformation", (byte) 2, (byte) 0);
						ins.left = 1;
						ins.right = 3;
						break;
					case 3:
						ins = new DirectoryEntry(16, "\u0005DocumentSummaryInformation", (byte) 2, (byte) 0);
						break;
					default:
						throw SQLState.SQLException(
								"Failed to find entry " + DirectoryEntry.STANDARD_NAMES[i], 139264);
					}
				}

				entries.add(i, ins);
			}
		}
	}

	private int adjustIndex(int i, int removedIndex, int insertIndex) {
		// a link past the list is to a standard entry that is inserted later, at that index
		if (i < 0 || i >= entries.size())
			return i;
		if (i == removedIndex)
			return insertIndex;
		if (removedIndex >= 0 && i > removedIndex)
			i--;
		return i >= insertIndex ? i + 1 : i;
	}

	protected void createNew(int aSheets, String aName) throws SQLException {
		entries = new ObjectVector();
		rootEntry = null;
		workbookEntry = null;

		ensureStandardEntries();

		rootEntry = getEntry(indexOfEntry("Root Entry"));
		workbookEntry = getEntry(indexOfEntry("Workbook"));

		workbook = new BiffWorkbook(aName);
		workbook.createSheets(aSheets);
	}

	private final int sectorOffset(int index) {
		return (index + 1) * sectorSize;
	}

	private void checkSector(int n, DataStore ain) throws SQLException {
		if (n < 0 || ((long) n + 2) * sectorSize > ain.size())
			throw SQLState.SQLException("A corrupted data", 139264);
	}

	private static void checkLink(int n, int[] table, int steps) throws SQLException {
		if (n < 0 || n >= table.length || steps > table.length)
			throw SQLState.SQLException("A corrupted data", 139264);
	}

	protected DataBuffer readEntryData(DirectoryEntry e, DataStore ainput) throws SQLException {
		if (e != rootEntry && e.size < miniCutoff) {
			return readMiniChain(ainput, e.startSector);
		} else {
			return readChain(ainput, e.startSector, fat);
		}
	}

	private final DataBuffer readChain(DataStore ain, int idx, int[] nfat) throws SQLException {
		DataBuffer stm = new DataBuffer(sectorSize);
		byte[] buf = new byte[sectorSize];

		int steps = 0;
		for (int n = idx; n != endOfChain; n = nfat[n]) {
			checkLink(n, nfat, ++steps);
			checkSector(n, ain);
			if (ain.readAt(sectorOffset(n), buf) != sectorSize) {
				throw SQLState.SQLException("A corrupted data", 139264);
			}

			stm.write(buf);
		}

		return stm;
	}

	private DataBuffer readMiniChain(DataStore ain, int idx) throws SQLException {
		DataBuffer mstm = readChain(ain, rootEntry.startSector, fat);

		DataBuffer stm = new DataBuffer(sectorSize);

		int steps = 0;
		for (int n = idx; n != endOfChain; n = miniFat[n]) {
			checkLink(n, miniFat, ++steps);
			if (((long) n + 1) * miniSectorSize > mstm.size())
				throw SQLState.SQLException("A corrupted data", 139264);
			stm.write(mstm.getBuffer(), n * miniSectorSize, miniSectorSize);
		}

		return stm;
	}

	private final void mapChain(RangeMap map, DataStore ain, int idx, int[] nfat) throws SQLException {
		int steps = 0;
		for (int n = idx; n != endOfChain; n = nfat[n]) {
			checkLink(n, nfat, ++steps);
			final long offset = ((long) n + 1) * sectorSize;

			if (ain.size() < offset + sectorSize) {
				throw SQLState.SQLException("A corrupted data", 139264);
			}

			map.addRange(offset, sectorSize);
		}
	}

	private void mapMiniChain(RangeMap map, int idx) throws SQLException {
		RangeMap rootStm = getEntryStream(rootEntry);

		int steps = 0;
		for (int n = idx; n != endOfChain; n = miniFat[n]) {
			checkLink(n, miniFat, ++steps);
			if (((long) n + 1) * miniSectorSize > rootStm.getTotalLength())
				throw SQLState.SQLException("A corrupted data", 139264);
			map.copyRanges(rootStm, n * miniSectorSize, miniSectorSize);
		}
	}

	private int sectorCount(int bytes) {
		int n = bytes / sectorSize;
		if (bytes % sectorSize > 0)
			n++;
		return n;
	}

	private int miniSectorCount(int bytes) {
		int n = bytes / miniSectorSize;

		if (bytes % miniSectorSize > 0)
			n++;

		return n;
	}

	protected void markModified() {
		modified = true;
	}

	protected void save(DataSource aOutput) throws SQLException {
		if (!modified)
			return;

		if (source != null) {
			// the current data is copied to a backup which is read from while the original is rewritten
			DataStore w = DataStoreFactory.open(aOutput.withExtension("BAK"), 1, 4096,
					new OpenOptions());
			try {
				w.copyFrom(0, source);
				DataStore os = source;
				source = w;
				try {
					os.isModeSupported(1);
					writeFile(os);
				} finally {
					source = os;
				}
			} finally {
				w.release();
			}
		} else {
			DataStore w = DataStoreFactory.open(aOutput, 1, 4096, new OpenOptions());
			try {
				writeFile(w);
			} finally {
				w.release();
			}
		}
		modified = false;
	}

	private void writeFile(DataStore output) throws SQLException {
		{
			this.output = new DataBuffer(1024 * 16);

			try {
				workbook.writeTo(this.output);
			} catch (SQLException e) {
				throw e;
			} catch (Throwable e) {
				throw SQLState.SQLException("Failed to output excel file", e, 393216);
			}

			if (this.output.size() < miniCutoff)
				this.output.pad(miniCutoff);

			workbookEntry.chain = new RangeMap();
			workbookEntry.chain.addRange(0, this.output.size());
			workbookEntry.size = this.output.size();
		}

		// init writing

		int bigBlockSize = sectorSize;
		int miniBlockSize = miniSectorSize;

		// we compute the total size of the input buffers split
		// the sizes into small and big files
		int nsfb = 0, sbsz = 0;
		for (int i = 0; i < entries.size(); i++) {
			DirectoryEntry e = (DirectoryEntry) entries.get(i);
			if (e != rootEntry) {
				if (e.size >= miniCutoff)
					nsfb += sectorCount(e.size);
				else
					sbsz += miniSectorCount(e.size);
			}
		}

		int nsbfb = sectorCount(sbsz * miniBlockSize);
		int nsbit = sectorCount(sbsz * 4);
		int ndir = sectorCount(entries.size() * directoryEntrySize);

		// compute the total number of sectors needed for FAT
		int nblocks = nsfb + nsbfb + nsbit + ndir;
		int all = nblocks; // used to calc sfat blocks and dfat blocks
		int nfat = (int) Math.ceil(
				(double) (all + (int) Math.ceil((double) (all + 1) / (bigBlockSize / 4))) / (bigBlockSize / 4));
		int required = nblocks + nfat;
		int ndifs = 0;
		int startdifs = endOfChain, sadsz = sectorSize / 4 - 1;

		// if extra difat sectors will be required, account for them in the number of FAT sectors
		{
			if (nfat > headerFatSlots - 1) {
				startdifs = 0;
				ndifs = (int) Math.ceil((double) (nfat - headerFatSlots + 1) / sadsz);

				all = nblocks + ndifs;
				nfat = (int) Math.ceil((double) (all + nfat) / (bigBlockSize / 4));
				all = nblocks + ndifs + nfat;
			}
		}

		// sector layout: DIFAT, big entries, mini stream, mini FAT, FAT, directory
		int startsb, startmfat, startfat;
		if (nsbfb != 0) {
			startsb = ndifs + nsfb;
			startmfat = startsb + nsbfb;
			startfat = startmfat + nsbit;
		} else {
			startsb = endOfChain;
			startmfat = endOfChain;
			startfat = ndifs + nsfb;
		}

		int startdir = startfat + nfat;

		byte[] buf = new byte[bigBlockSize];
		// copy common header
		ByteUtil.copy(signature, buf, 0);

		buf[24] = 0x3E;
		buf[26] = 3;
		buf[28] = (byte) 0xFE;
		buf[29] = (byte) 0xFF;

		// print chaining information
		ByteCodec.writeInt((short) (int) (Math.log(bigBlockSize) / Math.log(2)), buf, 30, 2);
		ByteCodec.writeInt((short) (int) (Math.log(miniBlockSize) / Math.log(2)), buf, 32, 2);

		// total number of FAT blocks
		ByteCodec.writeInt(nfat, buf, 44, 4);
		// start of directory blocks
		ByteCodec.writeInt(startdir, buf, 48, 4);

		// mini stream cutoff size
		ByteCodec.writeInt(miniCutoff, buf, 56, 4);
		ByteCodec.writeInt(startmfat, buf, 60, 4);
		// number of mini FAT blocks
		ByteCodec.writeInt(nsbit, buf, 64, 4);
		ByteCodec.writeInt(startdifs, buf, 68, 4);
		ByteCodec.writeInt(ndifs, buf, 72, 4);

		// output FAT blocks indices

		int bblockLimit = headerFatSlots;
		if (nfat < bblockLimit) {
			bblockLimit = nfat;
		}

		int offset;

		{
			int i = 0;
			for (offset = 76; i < bblockLimit; i++, offset += 4) {
				ByteCodec.writeInt(startfat + i, buf, offset, 4);
			}

			for (int j = offset; j < buf.length; j++)
				buf[j] = (byte) 0xFF;
		}

		output.seek(offset = 0);
		output.writeAt(offset, buf);
		offset += buf.length;

		// if needed, output additional DIFAT blocks
		{
			if (ndifs > 0) {
				buf = new byte[ndifs * bigBlockSize];
				int offset2 = 0, k;
				for (int i = 0; i < ndifs; i++) {
					k = sadsz;
					if (nfat - bblockLimit < sadsz)
						k = nfat - bblockLimit;

					for (int j = 0; j < k; j++, bblockLimit++, offset2 += 4) {
						ByteCodec.writeInt(startfat + bblockLimit, buf, offset2, 4);
					}

					// link to the next DIFAT sector
					ByteCodec.writeInt(bblockLimit == nfat ? endOfChain : i + 1, buf, offset2, 4);
					offset2 += 4;
				}
				for (int j = offset2; j < buf.length; j++)
					buf[j] = (byte) 0xFF;
				output.writeAt(offset, buf);
				offset += buf.length;
			}
		}

		{
			// output big blocks
			for (int i = 0; i < entries.size(); i++) {
				DirectoryEntry e = (DirectoryEntry) entries.get(i);
				if (e != rootEntry) {
					if (e.size >= miniCutoff) {
						offset += writeEntryData(e, output, offset);
					}
				}
			}

			// write the small entries to root entry
			if (nsbfb > 0) {
				for (int i = 0; i < entries.size(); i++) {
					DirectoryEntry e = (DirectoryEntry) entries.get(i);
					if (e != rootEntry && e.size < miniCutoff && e.size > 0) {
						offset += writeEntryData(e, output, offset);
					}
				}

				offset += nsbfb * bigBlockSize - sbsz * miniBlockSize;
			}

			if (sbsz > 0) {
				// output the mini FAT
				buf = new byte[nsbit * bigBlockSize];
				int k = 1;
				int offset2 = 0;
				for (int i = 0; i < entries.size(); i++) {
					DirectoryEntry e = (DirectoryEntry) entries.get(i);
					if (e != rootEntry && e.size < miniCutoff && e.size > 0) {
						nblocks = miniSectorCount(e.size);
						for (int j = 0; j < nblocks - 1; j++, k++, offset2 += 4) {
							ByteCodec.writeInt(k, buf, offset2, 4);
						}
						ByteCodec.writeInt(endOfChain, buf, offset2, 4);
						offset2 += 4;
						k++;
					}
				}

				output.writeAt(offset, buf);
				offset += buf.length;
			}
		}

		// output big block allocation table
		{
			DataBuffer fatStm = new DataBuffer(bigBlockSize);
			for (int i = 0; i < ndifs; i++) {
				fatStm.writeInt(difSector);
			}

			// chains of the big entries
			if (nsfb > 0) {
				nblocks = ndifs;
				for (int i = 0; i < entries.size(); i++) {
					DirectoryEntry e = (DirectoryEntry) entries.get(i);
					if (e != rootEntry && e.size >= miniCutoff) {
						all = sectorCount(e.size);
						writeChain(fatStm, nblocks, all);
						nblocks += all;
					}
				}
			}

			// chains of the mini stream and the mini FAT
			if (startsb != endOfChain) {
				writeChain(fatStm, startsb, nsbfb);
				writeChain(fatStm, startmfat, nsbit);
			}

			for (int i = 0; i < nfat; i++) {
				fatStm.writeInt(fatSectorMarker);
			}

			writeChain(fatStm, startdir, ndir);

			if (fatStm.size() % bigBlockSize != 0) {
				for (int i = fatStm.size() % bigBlockSize; i < bigBlockSize; i++) {
					fatStm.writeByte((byte) 0xFF);
				}
			}

			output.writeAt(offset, fatStm.toByteArray(), 0, fatStm.size());
			offset += fatStm.size();
		}

		// output directory entries
		DataBuffer dirStm = new DataBuffer(ndir * bigBlockSize);
		nblocks = 0;
		for (int i = 0; i < entries.size(); i++) {
			DirectoryEntry e = (DirectoryEntry) entries.get(i);
			if (e != rootEntry) {
				if (e.size >= miniCutoff)
					nblocks += sectorCount(e.size) * bigBlockSize;
				else
					nblocks += miniSectorCount(e.size) * miniBlockSize;
			}
		}

		// process the root entry
		{
			DirectoryEntry root;
			if (entries.size() >= DirectoryEntry.STANDARD_NAMES.length) {
				root = new DirectoryEntry(getEntry(0));
				root.startSector = startmfat;
			} else {
				root = new DirectoryEntry(startmfat, "Root Entry", (byte) 5, (byte) 0);
				root.child = 1;
			}
			root.startSector = startsb;
			root.size = sbsz * miniBlockSize;

			dirStm.write(root.toBytes(workbook));
			rootEntry.startSector = root.startSector;
			rootEntry.size = root.size;
		}

		// process the directory entries except for the root directory entry
		int k = ndifs;
		int k2 = 0;
		DirectoryEntry re; // rebuilt entry
		for (int i = 0; i < entries.size(); i++) {
			DirectoryEntry e = (DirectoryEntry) entries.get(i);
			if (e != rootEntry) {
				re = new DirectoryEntry(e);
				re.startSector = e.size >= miniCutoff ? k : k2;
				dirStm.write(re.toBytes(workbook));
				e.startSector = re.startSector;

				if (e.size >= miniCutoff)
					k += sectorCount(e.size);
				else
					k2 += miniSectorCount(e.size);
			}
		}

		// write the directory sectors, the last one filled up with empty entries
		dirStm.pad(ndir * bigBlockSize);
		output.writeAt(offset, dirStm.toByteArray(), 0, dirStm.size());
		offset += dirStm.size();

		this.output = null;

		// the entries are read from the rewritten layout from now on
		for (int i = 0; i < entries.size(); i++)
			getEntry(i).chain = null;
		fat = readTable(output, startfat, nfat);
		miniFat = readTable(output, startmfat, nsbit);
	}

	private int[] readTable(DataStore in, int start, int count) throws SQLException {
		int[] table = new int[count * sectorSize / 4];
		byte[] buf = new byte[count * sectorSize];
		if (count > 0)
			in.readAt(sectorOffset(start), buf, 0, buf.length);
		for (int i = 0; i < table.length; i++)
			table[i] = ByteCodec.readInt(buf, i * 4, 4);
		return table;
	}

	private int writeEntryData(DirectoryEntry entry, DataStore aStream, int aOffset) throws SQLException {
		int written = 0;

		RangeMap chain = getEntryStream(entry);
		if (chain != null) {
			byte[] buf = new byte[sectorSize * 8];
			int length;

			while (written < chain.getTotalLength()) {
				length = readStream(written, buf, 0, buf.length, chain);
				aStream.writeAt(aOffset + written, buf, 0, length);
				written += length;
			}
		}

		int blocksize = written >= miniCutoff ? sectorSize : miniSectorSize;
		int offset2 = (written + blocksize - 1) / blocksize * blocksize - written;

		if (offset2 > 0) {
			byte[] buf = new byte[offset2];
			aStream.writeAt(aOffset + written, buf);
			written += buf.length;
		}

		return written;
	}

	private void writeChain(DataBuffer blockStream, int idx, int nblocks) {
		int next = idx + 1;
		int n;

		// the links are written sector by sector of the allocation table
		for (int blockIndex = nblocks - 1; blockIndex > 0; blockIndex -= n) {
			n = (sectorSize - blockStream.size() % sectorSize) / 4;

			if (n > blockIndex)
				n = blockIndex;

			for (int i = 0; i < n; i++) {
				blockStream.writeInt(next);
				next++;
			}
		}

		blockStream.writeInt(endOfChain);
	}
}
