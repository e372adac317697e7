package com.valsalia.sql.excel;

import com.valsalia.archive.ArchiveSource;
import com.valsalia.archive.ArchiveStreams;
import com.valsalia.archive.ChainedData;
import com.valsalia.archive.ReadOptions;
import com.valsalia.archive.StreamWriter;
import com.valsalia.global.ByteArrays;
import com.valsalia.global.ByteStore;
import com.valsalia.global.FileTable;
import com.valsalia.global.IntList;
import com.valsalia.global.LittleEndian;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

class XlsCompoundFile {
	protected static final byte[] signature = new byte[] { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A,
			(byte) 0xE1 };

	private int[] fat;// Sector Allocation Table, indexed by sector id
	private int[] miniFat; // Short Sector Allocation Table, indexed by mini sector id

	private FileTable entries;
	private DirectoryEntry rootEntry;
	private DirectoryEntry workbookEntry;
	private BiffWorkbook workbook;

	private StreamWriter source;
	private ByteStore output;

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
			return source.isAvailable(size);
		}
		return true;
	}

	private synchronized ChainedData getEntryStream(DirectoryEntry entry) throws SQLException {
		if (entry.chain == null) {
			entry.chain = new ChainedData();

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

	protected synchronized int readStream(int offset, byte[] buf, int start, int length, ChainedData chain)
			throws SQLException {
		int r = -1;

		if (chain == workbookEntry.chain && output != null) {
			if (chain.size() > offset) {
				if (chain.size() < offset + length)
					length = chain.size() - offset;
				r = length;

				ByteArrays.copy(output.toByteArray(), offset, buf, start, length);
			}
		} else if (source != null) {
			r = chain.read(offset, buf, start, length, source);
		}

		return r;
	}

	protected void finalize() throws SQLException {
		close();
	}

	protected void close() throws SQLException {
		if (source != null) {
			try {
				source.close();
			} finally {
				source = null;
			}
		}
		if (output != null) {
			try {
				output.close();
			} finally {
				output = null;
			}
		}

		workbook = null;
	}

	protected static final boolean isXlsFile(ArchiveSource aSource, ReadOptions aOptions) {
		StreamWriter stream = null;
		try {
			stream = ArchiveStreams.open(aSource, 6, 4096, aOptions, 4096);

			byte buf[] = new byte[512];
			int length = stream.read(0, buf);

			return length == 512 && ByteArrays.compare(signature, buf, 0, signatureSize) == 0;
		} catch (Exception e) {
			return false;
		} finally {
			if (stream != null)
				try {
					stream.close();
				} catch (Exception e) {
				}
		}
	}

	protected void load(StreamWriter aSource, String aName) throws SQLException {
		close();

		source = aSource;

		byte[] buf = new byte[sectorSize];
		if (source.read(0, buf) != 512) {// read the file header
			throw SQLState.SQLException("An invalid Excel XLS file", 786689);
		} else if (ByteArrays.compare(signature, buf, 0, signatureSize) != 0) {
			throw SQLState.SQLException("An invalid (or older version) Excel XLS file", 786689);
		}

		// sector sizes are stored as powers of two
		int sectorShift = LittleEndian.read(buf, 30, 2);
		int miniSectorShift = LittleEndian.read(buf, 32, 2);
		if (sectorShift < 2 || sectorShift > 30 || miniSectorShift < 0 || miniSectorShift > 30
				|| (1L << sectorShift) > source.size()) {
			throw SQLState.SQLException("An invalid Excel XLS file", 786689);
		}
		sectorSize = 1 << sectorShift;
		miniSectorSize = 1 << miniSectorShift;

		int nfat = LittleEndian.read(buf, 44, 4);
		int ndir = LittleEndian.read(buf, 48, 4);
		miniCutoff = LittleEndian.read(buf, 56, 4);
		int nmfat = LittleEndian.read(buf, 60, 4);

		LittleEndian.read(buf, 64, 4);
		int nextDif = LittleEndian.read(buf, 68, 4);
		int nextDifCount = LittleEndian.read(buf, 72, 4);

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
			nsfat[idx++] = LittleEndian.read(buf, offset, 4);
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
				source.readInto(offset, buf4, 0, 4);
				nsfat[idx] = LittleEndian.read(buf4, 0, 4);
			}
			// the last slot of a DIFAT sector links to the next one
			if (idx < nfat) {
				source.readInto(offset, buf4, 0, 4);
				nextDif = LittleEndian.read(buf4, 0, 4);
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
					source.readInto(offset, buf4, 0, 4);
					int m = LittleEndian.read(buf4, 0, 4);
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
					source.readInto(offset, buf4, 0, 4);
					int m = LittleEndian.read(buf4, 0, 4);
					if (m == fatList.last()) {
						throw SQLState.SQLException("A corrupted data", 139264);
					} else
						fatList.add(m);
				}

				nmfat = fat[nmfat];
			}
		}

		miniFat = fatList.toArray();

		// Get directory entries
		ByteStore entryData = readChain(source, ndir, fat);

		entries = new FileTable();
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

		if (rootEntry == null) {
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

				entries.put(i, ins);
			}
		}
	}

	private int adjustIndex(int i, int removedIndex, int insertIndex) {
		if (i >= 0 && i >= insertIndex && i <= removedIndex && removedIndex != insertIndex) {
			if (removedIndex > insertIndex)
				return i + 1;
			else
				return i - 1;
		} else
			return i;
	}

	protected void createNew(int aSheets, String aName) throws SQLException {
		entries = new FileTable();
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

	private void checkSector(int n, StreamWriter ain) throws SQLException {
		if (n < 0 || ((long) n + 2) * sectorSize > ain.size())
			throw SQLState.SQLException("A corrupted data", 139264);
	}

	private static void checkLink(int n, int[] table, int steps) throws SQLException {
		if (n < 0 || n >= table.length || steps > table.length)
			throw SQLState.SQLException("A corrupted data", 139264);
	}

	protected ByteStore readEntryData(DirectoryEntry e, StreamWriter ainput) throws SQLException {
		if (e != rootEntry && e.size < miniCutoff) {
			return readMiniChain(ainput, e.startSector);
		} else {
			return readChain(ainput, e.startSector, fat);
		}
	}

	private final ByteStore readChain(StreamWriter ain, int idx, int[] nfat) throws SQLException {
		ByteStore stm = new ByteStore(sectorSize);
		byte[] buf = new byte[sectorSize];

		int steps = 0;
		for (int n = idx; n != endOfChain; n = nfat[n]) {
			checkLink(n, nfat, ++steps);
			checkSector(n, ain);
			if (ain.read(sectorOffset(n), buf) != sectorSize) {
				throw SQLState.SQLException("A corrupted data", 139264);
			}

			stm.write(buf);
		}

		return stm;
	}

	private ByteStore readMiniChain(StreamWriter ain, int idx) throws SQLException {
		ByteStore mstm = readChain(ain, rootEntry.startSector, fat);

		ByteStore stm = new ByteStore(sectorSize);

		int steps = 0;
		for (int n = idx; n != endOfChain; n = miniFat[n]) {
			checkLink(n, miniFat, ++steps);
			if (((long) n + 1) * miniSectorSize > mstm.size())
				throw SQLState.SQLException("A corrupted data", 139264);
			stm.appendFrom(mstm, n * miniSectorSize, miniSectorSize);
		}

		return stm;
	}

	private final void mapChain(ChainedData map, StreamWriter ain, int idx, int[] nfat) throws SQLException {
		int steps = 0;
		for (int n = idx; n != endOfChain; n = nfat[n]) {
			checkLink(n, nfat, ++steps);
			final long offset = ((long) n + 1) * sectorSize;

			if (ain.size() < offset + sectorSize) {
				throw SQLState.SQLException("A corrupted data", 139264);
			}

			map.add(offset, sectorSize);
		}
	}

	private void mapMiniChain(ChainedData map, int idx) throws SQLException {
		ChainedData rootStm = getEntryStream(rootEntry);

		int steps = 0;
		for (int n = idx; n != endOfChain; n = miniFat[n]) {
			checkLink(n, miniFat, ++steps);
			if (((long) n + 1) * miniSectorSize > rootStm.size())
				throw SQLState.SQLException("A corrupted data", 139264);
			map.append(rootStm, n * miniSectorSize, miniSectorSize);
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

	protected void save(ArchiveSource aOutput) throws SQLException {
		if (!modified)
			return;
		modified = false;

		if (source != null) {
			// the current data is copied to a backup which is read from while the original is rewritten
			StreamWriter w = ArchiveStreams.create(aOutput.sibling("BAK"), 1, 4096,
					new ReadOptions(0, null, null, null));
			try {
				w.copyFrom(0, source);
				StreamWriter os = source;
				source = w;
				os.isAvailable(1);
				writeFile(os);
				source = os;
			} finally {
				w.close();
			}
		} else {
			StreamWriter w = ArchiveStreams.create(aOutput, 1, 4096, new ReadOptions(0, null, null, null));
			try {
				writeFile(w);
			} finally {
				w.close();
			}
		}
	}

	private void writeFile(StreamWriter output) throws SQLException {
		{
			this.output = new ByteStore(1024 * 16);

			try {
				workbook.writeTo(this.output);
			} catch (SQLException e) {
				throw e;
			} catch (Throwable e) {
				throw SQLState.SQLException("Failed to output excel file", e, 393216);
			}

			if (this.output.size() < miniCutoff)
				this.output.pad(miniCutoff);

			workbookEntry.chain = new ChainedData();
			workbookEntry.chain.add(0, this.output.size());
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
		ByteArrays.copy(signature, buf, 0);

		buf[24] = 0x3E;
		buf[26] = 3;
		buf[28] = (byte) 0xFE;
		buf[29] = (byte) 0xFF;

		// print chaining information
		LittleEndian.write((short) (int) (Math.log(bigBlockSize) / Math.log(2)), buf, 30, 2);
		LittleEndian.write((short) (int) (Math.log(miniBlockSize) / Math.log(2)), buf, 32, 2);

		// total number of FAT blocks
		LittleEndian.write(nfat, buf, 44, 4);
		// start of directory blocks
		LittleEndian.write(startdir, buf, 48, 4);

		// mini stream cutoff size
		LittleEndian.write(miniCutoff, buf, 56, 4);
		LittleEndian.write(startmfat, buf, 60, 4);
		// number of mini FAT blocks
		LittleEndian.write(nsbit, buf, 64, 4);
		LittleEndian.write(startdifs, buf, 68, 4);
		LittleEndian.write(ndifs, buf, 72, 4);

		// output FAT blocks indices

		int bblockLimit = headerFatSlots;
		if (nfat < bblockLimit) {
			bblockLimit = nfat;
		}

		int offset;

		{
			int i = 0;
			for (offset = 76; i < bblockLimit; i++, offset += 4) {
				LittleEndian.write(startfat + i, buf, offset, 4);
			}

			for (int j = offset; j < buf.length; j++)
				buf[j] = (byte) 0xFF;
		}

		output.seek(offset = 0);
		output.writeAll(offset, buf);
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
						LittleEndian.write(startfat + bblockLimit, buf, offset2, 4);
					}

					// link to the next DIFAT sector
					LittleEndian.write(bblockLimit == nfat ? endOfChain : i + 1, buf, offset2, 4);
					offset2 += 4;
				}
				for (int j = offset2; j < buf.length; j++)
					buf[j] = (byte) 0xFF;
				output.writeAll(offset, buf);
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
							LittleEndian.write(k, buf, offset2, 4);
						}
						LittleEndian.write(endOfChain, buf, offset2, 4);
						offset2 += 4;
						k++;
					}
				}

				output.writeAll(offset, buf);
				offset += buf.length;
			}
		}

		// output big block allocation table
		{
			ByteStore fatStm = new ByteStore(bigBlockSize);
			for (int i = 0; i < ndifs; i++) {
				fatStm.writeInt(fatSectorMarker);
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

			output.write(offset, fatStm.toByteArray(), 0, fatStm.size());
			offset += fatStm.size();
		}

		// output directory entries
		ByteStore dirStm = new ByteStore(ndir * bigBlockSize);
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
			root.startSector = ndifs;
			root.size = nblocks;

			dirStm.write(root.toBytes(workbook));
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

				if (e.size >= miniCutoff)
					k += sectorCount(e.size);
				else
					k2 += miniSectorCount(e.size);
			}
		}

		// write the directory sectors
		output.write(offset, dirStm.toByteArray(), 0, dirStm.size());
		offset += dirStm.size();

		this.output = null;

		workbookEntry.chain = null;
	}

	private int writeEntryData(DirectoryEntry entry, StreamWriter aStream, int aOffset) throws SQLException {
		int written = 0;

		ChainedData chain = getEntryStream(entry);
		if (chain != null) {
			byte[] buf = new byte[sectorSize * 8];
			int length;

			while (written < chain.size()) {
				length = readStream(written, buf, 0, buf.length, chain);
				aStream.write(aOffset + written, buf, 0, length);
				written += length;
			}
		}

		int blocksize = written >= miniCutoff ? sectorSize : miniSectorSize;
		int offset2 = (written + blocksize - 1) / blocksize * blocksize - written;

		if (offset2 > 0) {
			byte[] buf = new byte[offset2];
			aStream.writeAll(aOffset + written, buf);
			written += buf.length;
		}

		return written;
	}

	private void writeChain(ByteStore blockStream, int idx, int nblocks) {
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
