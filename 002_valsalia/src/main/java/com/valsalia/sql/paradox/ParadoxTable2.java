/*
 * Gives SQL access to a table stored in a data file with a header, an optional memo file for long
 * blob values and optional index files. A static pool shares one instance per location;
 * acquireTable hands it out, initialize loads it once, and loadIndexes (or setWritable) brings in
 * the indexes before rows are changed. Rows are byte records of recordSize bytes: reads decode
 * fields from them, and inserts, updates and deletes build or change a record, lock the row's byte
 * region, write it, fire the trigger, log the change for rollback and keep every extra index in
 * step. The state field, the scratch record buffers and the index arrays are shared by the
 * synchronized methods. optimize, buildIndexKey and queryIndex turn query conditions into
 * MultiKeyFilter lookups on the loaded indexes.
 */
package com.valsalia.sql.paradox;

import com.valsalia.charset.CodePages;
import com.valsalia.expression.ColumnExpression;
import com.valsalia.expression.Condition;
import com.valsalia.global.ArrayObjectList;
import com.valsalia.global.ByteCodec;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.IntList;
import com.valsalia.global.LockConstants;
import com.valsalia.global.LruCache;
import com.valsalia.global.NameMap;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SlotMap;
import com.valsalia.global.StringCodec;
import com.valsalia.global.ValueConverter;
import com.valsalia.global.VectorList;
import com.valsalia.sql.AbstractResultSet;
import com.valsalia.sql.BaseTable;
import com.valsalia.sql.ChangeRecord;
import com.valsalia.sql.ColumnContainer;
import com.valsalia.sql.FieldBuffer;
import com.valsalia.sql.Filter;
import com.valsalia.sql.IndexRow;
import com.valsalia.sql.KeyUtil;
import com.valsalia.sql.MultiKeyFilter;
import com.valsalia.sql.QueryParams;
import com.valsalia.sql.ResultRows;
import com.valsalia.sql.SessionContext;
import com.valsalia.sql.Statement2;
import com.valsalia.sql.Transaction;
import com.valsalia.sql.TypedColumn;
import com.valsalia.sql.common.Column;
import com.valsalia.storage.DataLock;
import com.valsalia.storage.DataSource;
import com.valsalia.storage.DataStore;
import com.valsalia.storage.DataStoreFactory;
import com.valsalia.storage.ObjectPool;
import com.valsalia.storage.OpenOptions;

import java.io.InputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Types;

/**
 * One instance serves each pooled location; the methods that load, close or change files are
 * synchronized on it, so they share dataFile, the buffers and the index arrays safely among
 * themselves.
 */
class ParadoxTable2 extends BaseTable {

	/**
	 * Shared by every table of this class and keyed by cacheKey of the location; createTable and
	 * createTableFromStream hold its lock on the key while writing files, so they fail with "it's
	 * open" rather than overwrite a table in use.
	 */
	private static transient ObjectPool cache = new ObjectPool(new ParadoxObjectFactory());

	/**
	 * Holds the header, the primary index in its secondary field and the store used for row locks;
	 * it is null after close, and getTableInfo and most readers need it set.
	 */
	private ParadoxIndex dataFile = null;

	/**
	 * Scratch records of recordSize bytes that updateRow reuses only when the transaction mode is
	 * 0; other modes get fresh arrays, and in mode 1 those arrays go into the logged ChangeRecord.
	 */
	private byte[] oldRecord;

	private byte[] newRecord;

	/**
	 * Load state used by initialize and closeFiles: 1 not loaded, 2 loading, 3 loaded, 4 closing
	 * files.
	 */
	private int state = 1;

	/**
	 * Every field cleared by ParadoxIndex.clearField; inserts start from a copy of it and
	 * clearMemoReferences sizes its buffer from it.
	 */
	private byte[] blankRecord = null;

	/**
	 * The last field found that is auto-increment with SQL type 4 (INTEGER), or -1; its counter is
	 * kept in the header's numTableFields.
	 */
	private int autoIncIndex = -1;

	/**
	 * Null when the table has no memo fields or the .MB file can't be reached; then long blob
	 * values read as null and writing one throws.
	 */
	private LobStore memoFile = null;

	/** The table's charset: its code page's, else the connection's. */
	protected String charset;

	/** How rows are locked: 4096 locks a byte per row near the end of the 2 GB range. */
	protected final int lockType;

	/**
	 * The data file at position 0 followed by the extra indexes; null until loadIndexes builds it
	 * and again after releaseIndexes, which is how loadIndexes knows to run.
	 */
	private ParadoxIndex[] indexes = null;

	/**
	 * Insert, update and delete each add or remove entries in every index here, so they stay in
	 * step with the data file.
	 */
	private ParadoxIndex[] extraIndexes = null;

	/**
	 * The source behind the data file, or null once the table is closed.
	 */
	public DataSource getFile() {
		if (dataFile != null)
			return dataFile.table;
		return null;
	}

	protected ObjectPool getOwner() {
		return cache;
	}

	protected final static void clearCache() {
		ParadoxTable2.cache.clear();
	}

	/**
	 * The key uses openTimeout, and a null from the pool, which the message reports as a wait
	 * beyond options.timeout, becomes an SQLException instead of a null result.
	 */
	protected final static ParadoxTable2 acquireTable(int openTimeout, DataSource location, int newToOpen,
			OpenOptions options) throws SQLException {
		String tableKey = cacheKey(location, openTimeout, null);
		Object table = ParadoxTable2.cache.acquire(tableKey, openTimeout, location, newToOpen, options);
		if (table == null) {
			throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + options.timeout
					+ " msecs to open a table of " + location.getName() + ".", 721152);
		}

		return (ParadoxTable2) table;
	}

	/**
	 * The base close runs before the files are released; the finally clears dataFile and names
	 * even if either step throws, so getDataStore and checkOpen then see a closed table.
	 */
	public void close() throws SQLException {
		try {
			super.close();
			closeFiles();
		} finally {
			dataFile = null;
			names = null;
		}
	}

	/**
	 * Releases the data file, the memo file and the indexes in that order; each reference is
	 * nulled in a finally, and state goes back to 1 so a later initialize loads the table again.
	 */
	private synchronized void closeFiles() throws SQLException {
		try {
			state = 4;
			if (dataFile != null) {
				try {
					dataFile.release();
				} finally {
					dataFile = null;
				}
			}
			if (memoFile != null) {
				try {
					memoFile.close();
				} catch (Exception e) {
				} finally {
					memoFile = null;
				}
			}
			releaseIndexes();
		} finally {
			state = 1;
		}
	}

	/**
	 * Releases each extra index and drops the array; the primary index in dataFile.secondary is
	 * left for releaseIndexes.
	 */
	private void closeIndexes() {
		if (extraIndexes != null) {
			try {
				for (int i = 0; i < extraIndexes.length; i++) {
					if (extraIndexes[i] != null) {
						extraIndexes[i].release();
						extraIndexes[i] = null;
					}
				}
			} catch (Exception e) {
			} finally {
				extraIndexes = null;
			}
		}
	}

	protected ParadoxIndex getDataFile() {
		return dataFile;
	}

	/**
	 * Makes the table writable: its files in the connection's access mode and its indexes loaded,
	 * so that a change keeps them in step.
	 */
	protected void setWritable(boolean writable, OpenOptions options) throws SQLException {
		// A false flag leaves the access mode and the loaded indexes as they are.
		if (!writable)
			return;
		setAccessMode(options.accessMode);
		loadIndexes(true, options);
	}

	protected LobStore getMemoFile() {
		return memoFile;
	}

	/** The row buffer of a statement that expects rowCount rows of this table at a time. */
	protected FieldBuffer getColumns(int rowCount) {
		// Math.max gives at least one row, so a rowCount of 0 still yields a buffer for one
		// record.
		return new FieldBuffer(Math.max(rowCount, 1), getColumnCount(), getRecordSize());
	}

	/** The bytes of field fieldNo in a record. */
	protected byte[] readField(byte[] record, int fieldNo) {
		ParadoxColumn column = getTableInfo().fields[fieldNo];
		return ByteUtil.subArray(record, column.length, column.getSize());
	}

	/**
	 * This format has no batch reorder or batch update, so both methods here always throw.
	 */
	protected void reorderRecords(int fieldNo, ArrayObjectList rowIds, ArrayObjectList sortIds, int length) throws SQLException {
		throw SQLState.SQLException("Failed to reorder the records of " + getTableName() + ": not supported.", 393216);
	}

	protected int updateRecords(Object selection, ObjectList rows, int offset, int max, OpenOptions options, String tempDir) throws SQLException {
		throw SQLState.SQLException("Failed to update the records of " + getTableName() + " in a batch: not supported.", 393216);
	}

	/**
	 * Valid only while the table is open, because dataFile is null after close.
	 */
	protected ParadoxHeader getTableInfo() {
		return dataFile.header;
	}

	/**
	 * Writes the data file, an optional memo file and the index files for a new table and returns
	 * the blocks made: 1 for the data file, 1 more for a memo file, plus the index file arrays
	 * counted by ByteUtil.totalLength; ifNotExists on an existing file returns 0.
	 */
	protected final static int createTable(boolean ifNotExists, DataSource location, VectorList columns, int[][] specialCols,
			byte indexType, int openTimeout, int newToOpen, OpenOptions options) throws SQLException {
		if (location.exists()) {
			if (!location.isFile()) {
				throw SQLState.SQLException("Failed to create table " + location
						+ " because there is a directory with the same name.", 245760);
			}
			if (ifNotExists) {
				return 0;
			}
			// an empty temporary table may be overwritten
			if (!location.getName().startsWith("TMP") || location.length() > 0) {
				throw SQLState.SQLException("Failed to create table " + location + " because it exists.", 786710);
			}
		}

		// The lock is released in the finally even when any step of the creation throws.
		String tableKey = cacheKey(location, newToOpen, null);
		try {
			if (!ParadoxTable2.cache.tryLock(tableKey, options.timeout)) {
				throw SQLState.SQLException("Failed to create table " + location + " because it's open.", 4097);
			}

			// The first byte of an existing .VAL file beside the table seeds the header prefix;
			// without that file it stays 0.
			byte autoIncValue = 0;
			DataSource metaFile = location.withExtension("VAL");
			if (metaFile.isFile()) {
				DataStore ds = DataStoreFactory.open(metaFile, 6, newToOpen, options);
				try {
					autoIncValue = (byte) ds.readByteAt(0L);
				} finally {
					ds.release();
					ds = null;
				}
			}

			// pkColumns below is taken as the first pKeyNum entries of columns, which depends on
			// this reordering by specialCols.
			ParadoxHeader.reorderColumns(columns, specialCols);
			//step1, create new table header.
			int pKeyNum = 0;
			// specialCols[0] lists the primary key columns and specialCols[1] the singly indexed
			// fields; either may be null.
			if (specialCols != null && specialCols[0] != null)
				pKeyNum = specialCols[0].length;
			ParadoxHeader tableInfo = new ParadoxHeader();
			tableInfo.initFromColumns(columns, pKeyNum, (byte) 2, indexType, openTimeout,
					ParadoxHeader.makeHeaderPrefix(autoIncValue), StringCodec.encode(
							location.getBaseName(), options.charset), null, options.charset);

			//step 2, create new table data file with the header.
			DataStoreFactory.initContents(location, null, newToOpen, options);

			DataStore ds = DataStoreFactory.open(location, 1, newToOpen, options);
			try {
				ParadoxIndex.initHeader(ds, tableInfo);
			} finally {
				ds.release();
				ds = null;
			}

			int blocks = 1;
			if (tableInfo.hasMemoFields()) {
				DataSource memoFile = location.withExtension("MB");
				DataStoreFactory.initContents(memoFile, MemoFile.createHeader(), newToOpen, options);
				blocks++;
			}

			ObjectArrayList pkColumns = null;
			if (pKeyNum > 0) {
				pkColumns = new ObjectArrayList(pKeyNum);
				pkColumns.addAll(columns.subList(0, pKeyNum));
			}

			ObjectArrayList indexColumn = null;
			// Each specialCols[1] entry becomes its own one-column index; fieldNumber is
			// one-based, so field 0 is recorded as 1.
			if (specialCols != null && specialCols[1] != null) {
				indexColumn = new ObjectArrayList(specialCols[1].length);
				for (int i = 0; i < specialCols[1].length; i++) {
					int fieldIndex = specialCols[1][i];
					ObjectArrayList colInfo = new ObjectArrayList(1);
					ParadoxColumn column2 = new ParadoxColumn(tableInfo.fields[fieldIndex]);
					column2.fieldNumber = fieldIndex + 1;
					colInfo.add(column2);
					indexColumn.add((Object) colInfo);
				}
			}

			blocks += ByteUtil.totalLength(ParadoxIndexHelper.createIndexFiles(ifNotExists, location, tableInfo,
					pkColumns, indexColumn, null, openTimeout, newToOpen, options).toArray(new DataSource[0][]));

			return blocks;
		} finally {
			ParadoxTable2.cache.unlock(tableKey);
		}
	}

	/**
	 * Runs the same existence checks as createTable, but the data file is a byte copy of source
	 * and no memo or index files are made; the result is 1 once the file is written, or 0 when
	 * ifNotExists finds the table.
	 */
	protected final static int createTableFromStream(boolean ifNotExists, DataSource location, InputStream source, int newToOpen, OpenOptions options)
			throws SQLException {
		if (location.exists()) {
			if (!location.isFile()) {
				throw SQLState.SQLException("Failed to create table " + location
						+ " because there is a directory with the same name.", 245760);
			}
			if (ifNotExists) {
				return 0;
			}
			if (!location.getName().startsWith("TMP") || location.length() > 0) {
				throw SQLState.SQLException("Failed to create table " + location + " because it exists.", 786710);
			}
		}

		int fileCreated = 0;
		String tableKey = cacheKey(location, newToOpen, null);
		try {
			if (!ParadoxTable2.cache.tryLock(tableKey, options.timeout)) {
				throw SQLState.SQLException("Failed to create table " + location + " because it's open.", 4097);
			}
			//step1 copy data file from the stream.
			DataStoreFactory.initContents(location, null, newToOpen, options);
			fileCreated = 1;
			DataStore ds = DataStoreFactory.open(location, 1, newToOpen, options);
			try {
				ds.copyFrom(0L, source);
			} finally {
				ds.release();
				ds = null;
			}

		} finally {
			ParadoxTable2.cache.unlock(tableKey);
		}

		return fileCreated;
	}

	/**
	 * Decodes from the current record of a FieldBuffer, at its position, or from a raw record
	 * array.
	 */
	protected Object readField(Object b, Column columnInfo, int mode, String encoding) throws SQLException {
		byte[] value;
		if (b instanceof FieldBuffer) {
			FieldBuffer lob = (FieldBuffer) b;
			value = lob.records[lob.position];

		} else {
			value = (byte[]) b;
		}
		return decodeValue(value, (ParadoxColumn) columnInfo, mode, encoding);
	}

	/**
	 * Blob columns go through readBlob and other fields through ParadoxIndex.readField at offset
	 * 0. Text results are then converted with the table's charset when set, else with the caller's
	 * encoding, and stay as decoded when both are null.
	 */
	private Object decodeValue(byte[] data, ParadoxColumn column, int newToOpen, String encoding) throws SQLException {
		checkOpen();
		Object value;

		if (ColumnType.isLobType(column.flags)) {
			value = readBlob(data, 0, column, true, encoding);
		} else {
			value = ParadoxIndex.readField(data, 0, column, newToOpen, encoding);
		}

		switch (column.getSqlType()) {
			case Types.LONGVARCHAR:
			case Types.VARCHAR:
				if (charset != null || encoding != null)
					value = ValueConverter.toText(value, charset != null ? charset : encoding);
				break;
		}

		return value;
	}

	/**
	 * With normalize set, LONGVARBINARY and BLOB columns come back as byte arrays; other types
	 * return the blob value as read.
	 */
	private final Object readBlob(byte[] data, int offset, ParadoxColumn column, boolean normalize,
			String encoding) throws SQLException {
		Object value = readBlobData(data, offset, column, encoding);
		if (normalize) {
			switch (column.getSqlType()) {
				case Types.LONGVARBINARY:
				case Types.BLOB:
					return ValueConverter.toBytes(value, null);
			}
		}

		return value;
	}

	/**
	 * Fields under 10 bytes hold the value itself, trailing zero bytes trimmed. Larger fields
	 * begin with a blob header: a length up to the field size minus 10 is read from the field, a
	 * longer one from the memo file. E.g. in a 20-byte field a length of 8 is read inline and a
	 * length of 11 from the memo file.
	 */
	private final Object readBlobData(byte[] data, int offset, ParadoxColumn column, String encoding)
			throws SQLException {
		Object value = null;
		int offset2 = offset + column.offset;
		int length = column.getSize();
		int type = column.getSqlType();

		if (length < 10) {
			value = ByteUtil.trimTrailing(ByteUtil.subArray(data, offset2, length), (byte) 0);
		} else {
			BlobHeader lobInfo = new BlobHeader();

			lobInfo.readFrom(data, offset2, length);
			if (lobInfo.kind == 0xff) {
			}

			// short blobs are stored inline after the 10-byte header area
			if (lobInfo.length <= length - 10) {
				// A stored length of 0 reads as SQL null.
				if (lobInfo.length == 0) {
					value = null;
				} else {
					// Type 1113 values carry the 8-byte prefix toBlobBytes adds; it is skipped
					// here, so a stored length of 8 or less reads as null.
					if (type == 1113) {
						offset2 += 8;
						lobInfo.length -= 8;
					}
					if (lobInfo.length <= 0) {
						value = null;
					} else {
						value = ByteUtil.subArray(data, offset2, (int) lobInfo.length);
					}
				}
			} else {
				// Without a memo file a long value reads as null rather than failing.
				if (memoFile == null) {
					value = null;
				} else {
					value = memoFile.readBlob(column, lobInfo.kind, lobInfo.offset, lobInfo.length, encoding);
				}
			}
		}
		return value;
	}

	/**
	 * lockType takes ncols, the same value given to the base class; regionStart and regionLength
	 * accept only 4096 and throw for anything else.
	 */
	protected ParadoxTable2(String localname, DataSource location, int tableBlock, int version, int tableCode, int nrows,
			int ncols) throws SQLException {
		super(localname, location.getBaseName(), tableBlock, version, tableCode, nrows, ncols);
		lockType = ncols;
		dataFile = new ParadoxIndex(location);
	}

	/**
	 * Returns at once when state is 3. With state 1 this caller loads and sets 3, or goes back to
	 * 1 on failure. Any other state is polled every 20 ms until the wait passes options.timeout;
	 * an interrupted sleep isn't counted. E.g. a timeout of 100 throws after the sixth sleep, when
	 * the total of 120 exceeds 100.
	 */
	protected synchronized void initialize(OpenOptions options) throws SQLException {
		checkOpen();
		int totalWaitTime = 0;
		while (this.state != 3) {
			if (this.state == 1) {
				this.state = 2;
				try {
					loadTable(options);
				} catch (SQLException e) {
					// a table that failed to load is loaded again by the next caller
					this.state = 1;
					throw e;
				}
				this.state = 3;
				break;
			}

			try {
				Thread.sleep(20);
				totalWaitTime += 20;
			} catch (InterruptedException _ignored) {

			}

			if (totalWaitTime > options.timeout) {
				throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + options.timeout
						+ " msecs to initialize a table of " + getTableName() + ".", 721152);
			}
		}
	}

	/**
	 * Half the header's blockSize, or 8 when that is 0 or less; e.g. 2048 gives 1024, while 1
	 * gives 8 because 1/2 is 0.
	 */
	protected int getBlockSize() {
		int blockSize = getTableInfo().blockSize / 2;
		if (blockSize <= 0)
			blockSize = 8;
		return blockSize;
	}

	/**
	 * The memo file and the extra indexes switch only when the data file accepts the new mode, so
	 * all files share one mode; any SQLException is wrapped and chained.
	 */
	public synchronized void setAccessMode(int newToOpen) throws SQLException {
		try {
			if (accessMode != newToOpen) {
				checkOpen();
				if (dataFile.upgradeAccessMode(newToOpen)) {
					accessMode = newToOpen;
					if (memoFile != null)
						memoFile.setAccessMode(newToOpen);
					if (extraIndexes != null) {
						for (int i = 0; i < extraIndexes.length; i++) {
							extraIndexes[i].setAccessMode(newToOpen);
						}
					}
				}
			}
		} catch (SQLException e) {
			SQLException se = SQLState.SQLException(
					"Failed to upgrade the access mode of " + getTableName() + " table from \"r\" to \"rw\"", 393216);
			se.setNextException(e);
			throw se;
		}
	}

	protected int getRecordSize() {
		return getTableInfo().recordSize;
	}

	/**
	 * The header's modifiedTime, the same value that refresh returns.
	 */
	public int getRowCount() {
		return getTableInfo().modifiedTime;
	}

	/**
	 * Opening a ParadoxIndex with dataFile as its parent fills dataFile.secondary, which
	 * loadIndexes and rebuildIndexes test and use. The charset must be set before the field names
	 * below are decoded with it.
	 */
	private void loadTable(OpenOptions options) throws SQLException {
		try {
			dataFile.open(null, accessMode, lockType, options);

			DataSource pFile = ParadoxIndexHelper.getPrimaryKeyFile(dataFile, lockType, options);
			if (pFile != null) {
				new ParadoxIndex(pFile).open(dataFile, accessMode, lockType, options);
			}

			charset = CodePages.toCharset(this.getTableInfo().codePage);
			if (charset == null)
				charset = options.charset;

			// All three buffers are sized from recordSize here; the fields loop then clears each
			// field in blankRecord.
			oldRecord = new byte[getTableInfo().recordSize];
			newRecord = new byte[getTableInfo().recordSize];
			blankRecord = new byte[getTableInfo().recordSize];

			autoIncIndex = -1;
			for (int i = 0; i < this.getTableInfo().fields.length; i++) {
				// the header holds the names as bytes in the table's charset
				this.getTableInfo().fields[i].setName(this.getTableInfo().fields[i].decodeDefault(charset));
				ParadoxIndex.clearField(blankRecord, 0, this.getTableInfo().fields[i]);
				if (this.getTableInfo().fields[i].isAutoIncrement() && this.getTableInfo().fields[i].getSqlType() == 4) {
					autoIncIndex = i;
				}
			}

			// When the .MB file can't be reached, options.missingMemoMode decides: 1 goes on
			// without it, 2 clears long blob references in the records and writes a fresh empty
			// memo file, any other value fails the load.
			if (this.getTableInfo().hasMemoFields()) {
				DataSource memoFile = this.getDataFile().table.withExtension("MB");

				if (!memoFile.canAccess()) {
					this.memoFile = null;
					switch (options.missingMemoMode) {
						case 1:
							break;

						case 2: {
							this.clearMemoReferences(options);
							DataStoreFactory.initContents(memoFile, MemoFile.createHeader(), lockType,
									options);
							break;
						}

						default: {
							throw SQLState.SQLException(
									"Failed to find or open the relative memo file for "
											+ this.getDataFile().table + " .", 212992);
						}
					}
				}

				// Checked again so that a memo file just created in mode 2 is also opened.
				if (memoFile.canAccess()) {
					this.memoFile = new LobStore(0, memoFile, accessMode, lockType, options);
				}

			}

		} catch (SQLException e) {
			// Every failure while loading is wrapped in one error with the cause chained.
			SQLException n = SQLState.SQLException(
					"Failed to load table " + getTableName() + "! For more information, please use SQLException.getNextException().",
					393216);
			n.setNextException(e);
			throw n;
		}
	}

	// Clears blob fields that point into the memo file before a new memo file is created.
	private void clearMemoReferences(OpenOptions options) throws SQLException {
		// Records are rewritten below, so the access mode is raised to 3 first.
		this.setAccessMode(3);
		IntList blobColumn = new IntList(getTableInfo().fields.length);
		for (int i = 0; i < getTableInfo().fields.length; i++) {
			if (ColumnType.isLobType(getTableInfo().fields[i].flags)) {
				blobColumn.add(i);
			}
		}

		// A table without blob fields has no references to clear.
		if (blobColumn.size() == 0)
			return;

		int[] blobCols = blobColumn.toArray();
		ParadoxIndex dataFile = this.dataFile;
		byte[] previousRecord = ParadoxIndex.ZERO_LINK;
		byte[] record = new byte[blankRecord.length];

		byte[][] records = new byte[][] { record };

		BlobHeader lobInfo = new BlobHeader();
		// Walks records one at a time from ZERO_LINK via seekRowId until a read yields none. A
		// blob whose stored length exceeds its field size minus 10 pointed into the memo file and
		// is zeroed; a record is written back only if some field changed. E.g. in a 20-byte field,
		// length 11 is cleared and length 10 kept.
		while (true) {
			previousRecord = seekRowId(previousRecord, 1);
			if (this.dataFile.readRecordsInto(previousRecord, (byte[][]) null, 1, records, options.timeout) <= 0) {
				return;
			}
			boolean hasChanged = false;
			for (int i = 0; i < blobCols.length; i++) {
				ParadoxColumn column = getTableInfo().fields[blobCols[i]];
				int offset = column.offset;
				int length = column.getSize();
				lobInfo.readFrom(record, offset, length);
				if (lobInfo.length > length - 10) {
					hasChanged = true;
					ByteUtil.clear(record, column.offset, column.getSize());
				}
			}

			if (hasChanged) {
				this.dataFile.updateByKey(previousRecord, record);
			}
		}
	}

	/**
	 * refresh(false, 0) only reads modifiedTime, so the result is that header value taken before
	 * the data file, the memo file and each extra index are flushed or reinitialized.
	 */
	protected int truncate() throws SQLException {
		this.checkOpen();
		try {
			int lastRecord = this.refresh(false, 0);
			dataFile.flush();
			if (memoFile != null) {
				memoFile.initialize();
			}

			if (this.extraIndexes != null) {
				for (int i = 0; i < this.extraIndexes.length; i++) {
					this.extraIndexes[i].flush();
				}
			}

			return lastRecord;
		} catch (SQLException e) {
			SQLException n = SQLState.SQLException(
					"Failed to truncate table "
							+ this.getTableName()
							+ "!"
							+ " For more information, please use SQLException.getNextException().",
					393216);
			n.setNextException(e);
			throw n;
		}
	}

	/**
	 * A missing file returns 0 with ifExists and throws otherwise. The table is acquired,
	 * initialized and given its indexes before pack runs, and the finally unlocks it whether or
	 * not pack throws.
	 */
	protected static int packTable(boolean ifExists, DataSource location, int newToOpen, OpenOptions options)
			throws SQLException {
		if (!location.exists()) {
			if (ifExists)
				return 0;
			throw SQLState.SQLException("Failed to pack table " + location + " because it doesn't exist.", 212992);
		} else if (!location.isFile()) {
			throw SQLState.SQLException("Failed to pack table " + location + " because it is a directory, not a file.",
					212992);
		}

		ParadoxTable2 table = null;

		try {
			table = acquireTable(newToOpen, location, 1, options);
			table.initialize(options);
			table.loadIndexes(true, options);

			int anteriorCount = 10;
			Object[] anteriorRecords = new Object[anteriorCount];
			byte[][] modifiedRecords = new byte[table.getRecordSize() * anteriorCount][anteriorCount];
			int affectedRows = table.pack(
					location.getName(),
					anteriorRecords, anteriorCount, modifiedRecords, options);

			return affectedRows;
		} finally {
			if (table != null) {
				table.unlock(1, -1);
				table = null;
			}
		}

	}

	/**
	 * Returns 0 rows affected without rewriting any record.
	 */
	protected int pack(String conditionExpression, Object[] anteriorRecords, int anteriorCount, byte[][] indexQueries,
			OpenOptions options) throws SQLException {
		return 0;
	}

	/**
	 * Every call throws, whatever the definition.
	 */
	protected int alter(SlotMap alterDef, int alterAction, int location, OpenOptions options)
			throws SQLException {
		throw SQLState.SQLException(
				"Examplesoft Paradox doesn't support ALTER TABLE statement now. If you need that function, please let us know.", 393216);
	}

	/**
	 * Rebuilds every index when columns is null, or only the named ones; a name matches an index
	 * when resolving it against that index's file gives its data or secondary file. With no
	 * indexes even after loading, a full rebuild returns 0 and a named one throws. The result is
	 * the count of indexes rebuilt.
	 */
	protected final int reindex(String indexFileName, ObjectList columns, int signature, int createAction,
			OpenOptions options, String encoding) throws SQLException {
		if (indexes == null || indexes.length == 0) {
			loadIndexes(true, options);
			if (indexes == null || indexes.length == 0) {
				if (columns == null) {
					return 0;
				} else {
					throw SQLState
							.SQLException("Failed to reindex " + indexFileName
									+ " because it hasn't any index files.", 393216);
				}
			}
		}

		int[] backupItems;
		DataSource[][] originalIndexFiles;

		if (columns == null) {
			backupItems = new int[indexes.length];
			originalIndexFiles = new DataSource[backupItems.length][];
			for (int i = 0; i < backupItems.length; i++) {
				backupItems[i] = i;
				originalIndexFiles[i] = new DataSource[] { indexes[i].table,
						indexes[i].secondary.table };
			}
		} else {
			backupItems = new int[columns.size()];
			originalIndexFiles = new DataSource[backupItems.length][];

			for (int i = 0; i < columns.size(); i++) {
				//find the index file with the given name.
				int k = 0;
				for (; k < indexes.length; k++) {
					DataSource b = indexes[k].table.resolve((String) columns.get(i));
					if (indexes[k].table.equals(b) || indexes[k].secondary.table.equals(b)) {
						backupItems[i] = k;
						originalIndexFiles[i] = new DataSource[] { indexes[k].table,
								indexes[k].secondary.table };
						break;
					}
				}

				if (k >= indexes.length) {
					throw SQLState.SQLException("Failed to reindex " + columns.get(i)
							+ " because it isn't an index file of " + indexFileName + ".", 393216);
				}
			}
		}

		// The lock level and access mode are set to 1 for the rebuild; afterwards the lock level
		// becomes signature, while createAction goes to rebuildIndexes as its signature.
		changeLockLevel(1, options.timeout);
		setAccessMode(1);

		for (int i = 0; i < backupItems.length; i++) {
			ParadoxIndex index = indexes[backupItems[i]];
			// For the data file it is the primary index in its secondary that gets flushed.
			if (index == this.dataFile) {
				index.secondary.flush();
			} else {
				index.flush();
			}
		}

		rebuildIndexes(originalIndexFiles, createAction, options);

		changeLockLevel(signature, options.timeout);

		return backupItems.length;

	}

	/**
	 * Releases all indexes first. An entry with more than one file whose first file isn't the data
	 * file is built fresh from its files and released after use; otherwise the primary index is
	 * reopened if needed, from the single file or the second of the pair, and rebuilt from in
	 * place.
	 */
	protected void rebuildIndexes(DataSource[][] backupItemFiles, int signature, OpenOptions options)
			throws SQLException {
		checkOpen();
		try {
			releaseIndexes();
			for (int i = 0; i < backupItemFiles.length; i++) {
				ParadoxIndex index;
				if (backupItemFiles[i].length != 1
						&& backupItemFiles[i][0] != this.dataFile.table) {
					index = ParadoxIndexHelper.buildIndexFromFiles(backupItemFiles[i], this.dataFile, 1, signature, options);
				} else {
					if (this.dataFile.secondary == null) {
						new ParadoxIndex(backupItemFiles[i].length == 1 ? backupItemFiles[i][0]
								: backupItemFiles[i][1]).open(this.dataFile, 1, signature, options);
					}
					index = this.dataFile.secondary;
				}

				this.dataFile.rebuildFrom(index, options);
				if (index != this.dataFile.secondary) {
					index.release();
				}

			}

			// Indexes are reloaded so that indexes and names reflect the rebuilt files.
			loadIndexes(true, options);
		} catch (SQLException e) {
			SQLException e2 = SQLState.SQLException("Failed to reindex table" + this.getTableName() + "! For more information, please use SQLException.getNextException().", 393216);
			e2.setNextException(e);
			throw e2;
		}
	}

	/**
	 * Looks the name up in the header with the table's charset; only a miss triggers the qualifier
	 * check.
	 */
	protected static ParadoxColumn findColumn(ColumnExpression reference, ParadoxTable2 table, ColumnContainer container)
			throws SQLException {
		String columnName = reference.getColumnName();
		String tableName = table.getTableName();
		ParadoxColumn column = table.dataFile.getField(columnName, table.charset);
		// strip a "table." qualifier and try again
		if (column == null && columnName.length() > tableName.length() + 1 && columnName.charAt(tableName.length()) == '.'
				&& tableName.equalsIgnoreCase(columnName.substring(0, tableName.length()))) {
			// E.g. table ORDERS and name orders.ID with no such field: the reference itself is
			// changed to ID, so later lookups use the short name.
			reference.setColumnName(columnName.substring(tableName.length() + 1));
			column = table.dataFile.getField(reference.getColumnName(), table.charset);
		}
		return column;
	}

	/**
	 * A new copy for each insert, so writing fields never changes blankRecord.
	 */
	private byte[] copyBlankRecord() {
		byte[] values = new byte[blankRecord.length];
		System.arraycopy(blankRecord, 0, values, 0, blankRecord.length);
		return values;
	}

	/**
	 * numTableFields is the counter insertRow advances, so this is the value the latest insert
	 * wrote to the auto-increment field; columnName isn't consulted, and a table without such a
	 * field returns null.
	 */
	protected Object getAutoIncrementValue(String columnName) throws SQLException {

		if (autoIncIndex >= 0) {
			return Integer.valueOf(getTableInfo().numTableFields);
		}

		return null;
	}

	/**
	 * Fills a blank record with the auto-increment value and the given columns, reports the new
	 * counter through anteriorRecords when asked, then stores the record.
	 */
	protected byte[] insertRow(Statement2 context, int[] columns, Object[] b, Object[] anteriorRecords, OpenOptions options, String encoding)
			throws SQLException {
		int r = options.timeout;

		// The file may grow to maxFileSize divided by blockSize, less 3 blocks. E.g. maxFileSize
		// 1048576 and blockSize 4096 allow 253 blocks, so an insert throws once fileBlocks is 254
		// or more; a maxFileSize of 0 or less disables the check.
		if (options.maxFileSize > 0
				&& this.dataFile.header.fileBlocks > options.maxFileSize / this.dataFile.header.blockSize - 3) {
			throw SQLState.SQLException("Table file " + this.getDataStore()
					+ " can't beyond a maximum file size of " + options.maxFileSize + ".", 786950);
		}

		byte[] record = copyBlankRecord();

		// A supplied value above the counter becomes the counter; a smaller or equal one is
		// replaced by the next counter value. E.g. with the counter at 7, supplying 10 writes 10
		// and sets 10, supplying 3 writes 8. When the field isn't supplied, it is appended to
		// columns and b with the next value.
		if (autoIncIndex >= 0) {
			int autoIncValue = getTableInfo().numTableFields;
			int i = ByteUtil.indexOf(columns, autoIncIndex);
			if (i >= 0) {
				int tmp = ValueConverter.toInt(b[i], encoding);
				if (tmp > getTableInfo().numTableFields) {
					getTableInfo().numTableFields = tmp;
				} else {
					b[i] = new Integer(++getTableInfo().numTableFields);
				}
			} else {
				columns = ByteUtil.resizeInts(columns, 0, columns.length, columns.length + 1);
				columns[columns.length - 1] = autoIncIndex;

				b = ByteUtil.resizeObjects(b, 0, b.length, b.length + 1);
				b[b.length - 1] = new Integer(++getTableInfo().numTableFields);
			}

		}

		// build the record data.
		for (int i2 = 0; i2 < columns.length; i2++) {
			writeField(record, columns[i2], b[i2], r, this.charset);
		}

		// anteriorRecords[0] arrives as the int array of requested columns, with empty meaning
		// all; when it covers the auto-increment field it is replaced by a one-row result set
		// holding the counter under that field's name.
		if (autoIncIndex >= 0 && anteriorRecords != null) {
			int[] columnsNum = (int[]) anteriorRecords[0];
			if (columnsNum.length == 0 || ByteUtil.indexOf(columnsNum, autoIncIndex) >= 0) {
				VectorList componentsList = new VectorList(1);
				componentsList.add((Object) new Object[] { Integer.valueOf(
						getTableInfo().numTableFields) });

				anteriorRecords[0] = new AbstractResultSet(new String[] { getTableInfo().fields[autoIncIndex].decodeDefault(encoding) }, componentsList, null) {
				};
			}
		}

		return insertRecord(context, record, options, encoding);
	}

	/**
	 * The private overload receives conversionMode in its newToOpen slot, which is then stored in
	 * any logged change.
	 */
	protected byte[] insertRecord(Statement2 context, byte[] record, OpenOptions options, String encoding)
			throws SQLException {
		return insertRow(context, record, options.conversionMode, options.timeout, encoding);
	}

	/**
	 * readRecord returns either the new key or an array whose first element is the key; an insert
	 * is logged as code 69 only at transaction depth 0 in mode 1, and the new row then gets an
	 * entry in each extra index.
	 */
	private synchronized byte[] insertRow(Statement2 context, byte[] record, int newToOpen,
			int openTimeout, String encoding) throws SQLException {
		checkOpen();
		prepareWrite(context);

		Transaction transaction = context.getTransaction();
		Object written;
		try {
			written = this.dataFile.readRecord(record, extraIndexes);
			ParadoxTrigger.fire(context, this);
		} catch (SQLException e) {
			SQLException e2 = SQLState.SQLException("Failed to insert a new record into table " + this.getTableName() + "! For more information, please use SQLException.getNextException().", 393216);
			e2.setNextException(e);
			throw e2;
		}

		byte[] key = (byte[]) (written instanceof byte[] ? written : ((Object[]) written)[0]);
		if (transaction.depth == 0 && transaction.mode == 1) {
			transaction.logChange(new ChangeRecord(context, 69, key, null, record, newToOpen,
					openTimeout, encoding));
		}

		if (extraIndexes != null) {
			try {
				ValueBuffer oldRecord = (ValueBuffer) ((Object[]) written)[1];
				ValueBuffer newRecord = (ValueBuffer) ((Object[]) written)[2];
				int rowNumber = rowNumberOf(key);
				for (int i = 0; i < extraIndexes.length; i++) {
					// Each index key is built from the row number of the new key; a duplicate or a
					// bad index file fails here and is reported as such.
					byte[] newIndexKey = extraIndexes[i].formatRecord(rowNumber, record, 0);
					extraIndexes[i].readRecord(newIndexKey, null);
				}
			} catch (SQLException e) {
				SQLException e2 = SQLState.SQLException("Failed to build index for a new inserted record because of duplicate key or corrupted index file. For more information, please use SQLException.getNextException().", 143360);
				e2.setNextException(e);
				throw e2;
			}
		}

		return key;
	}

	/**
	 * Nothing is checked or done at commit, because each change is written to the file when made;
	 * only rollback has work to do.
	 */
	protected synchronized boolean checkCommit(ChangeRecord operation) throws SQLException {
		return true;
	}

	protected synchronized void commitRow(ChangeRecord operation) throws SQLException {
	}

	/**
	 * Reverses one logged change using the statement, key, rows, tag and timeout stored in it: 69
	 * deletes the inserted row, 71 writes the old row back and 72 inserts the deleted row again. A
	 * delete or update that finds nothing means another writer changed the row and is reported as
	 * a conflict.
	 */
	protected synchronized void rollbackRow(ChangeRecord operation, boolean throwsOnConflict) throws SQLException {
		try {
			switch (operation.operation) {
				case 69: {
					boolean succeed = deleteRow((Statement2) operation.statement, operation.rowId,
							(Integer) operation.tag, operation.timeout, operation.charset);
					if (!succeed) {
						throw SQLState.SQLException("Failed to rollback inserted row "
								+ this.getRecordIndex(operation.rowId) + " of table "
								+ this.getTableName() + " for that row has been modified by other transaction or process.",
								262144);
					}
					break;
				}

				case 71: {
					// newRow and oldRow are passed in the old and new slots, so the row's earlier
					// content is written over its current one.
					byte[] tmpBytes = updateRow((Statement2) operation.statement, operation.rowId,
							operation.newRow, operation.oldRow, (Integer) operation.tag, operation.timeout, operation.charset);
					if (tmpBytes == null) {
						throw SQLState.SQLException("Failed to rollback updated row "
								+ this.getRecordIndex(operation.rowId) + " of table "
								+ this.getTableName() + " for that row has been modified by other transaction or process.",
								262144);
					}
					break;
				}

				case 72: {
					insertRow((Statement2) operation.statement, operation.oldRow,
							(Integer) operation.tag, operation.timeout, operation.charset);
					break;
				}
			}
		} catch (SQLException e) {
			SQLException se = SQLState.SQLException("Failed to rollback Record "
					+ operation.rowId + " of table "
					+ this.getTableName() + "! For more information, please use SQLException.getNextException().", 262144);
			se.setNextException(e);
			throw se;
		}

	}

	/**
	 * Reads the current record, copies it as the old row and into the caller's buffer, writes the
	 * new values and then returns the key as it was when no byte changed, moves the row when its
	 * primary key bytes changed, or rewrites it in place. With existMustBeTrue set, the check
	 * calls deleteRow with fromMemory false, which returns false, so the method returns null
	 * there.
	 */
	protected synchronized byte[] updateRow(Statement2 context, byte[] record, FieldBuffer valuesLob,
			int[] columns, Object[] values, Object[] anteriorRecords, int[] missingColumns, boolean existMustBeTrue, OpenOptions options,
			String encoding) throws SQLException {
		if (existMustBeTrue && (!this.deleteRow(context, record, false, options, encoding)
				|| values.length == 0))
			return null;

		checkOpen();

		byte[] oldRecord = null, newRecord = null;
		if (context.getTransaction().mode == 0) {
			oldRecord = this.oldRecord;
			newRecord = this.newRecord;
		} else {
			oldRecord = new byte[this.oldRecord.length];
			newRecord = new byte[this.newRecord.length];
		}

		prepareWrite(context);
		// A row that can no longer be read returns null, which rollbackRow reports as a conflict.
		if (dataFile.readRecordsInto(record, (byte[][]) null, 1, new byte[][] { newRecord },
				options.timeout) < 1)
			return null;

		System.arraycopy(newRecord, 0, oldRecord, 0, oldRecord.length);
		System.arraycopy(newRecord, 0, valuesLob.records[valuesLob.position], 0,
				valuesLob.recordLength);

		valuesLob.setState(valuesLob.position, 1);

		// missingColumns index values and anteriorRecords alike; each such value is taken from
		// anteriorRecords, converted with conversionMode.
		if (missingColumns != null) {
			for (int i = 0; i < missingColumns.length; i++) {
				values[missingColumns[i]] = ValueConverter.convert(anteriorRecords[missingColumns[i]],
						options.conversionMode, encoding);
			}
		}

		for (int i = 0; i < columns.length; i++) {
			writeField(newRecord, columns[i], values[i], options.timeout, encoding);
		}

		// Byte-equal records skip the write, the trigger and the log entry.
		if (java.util.Arrays.equals(oldRecord, newRecord)) {
			return record;
		}

		// a changed primary key moves the record: delete and insert again
		if ((dataFile.secondary != null
				&& ByteUtil.compare(oldRecord, 0, dataFile.header.keyRecordSize, newRecord, 0,
						dataFile.header.keyRecordSize) != 0)) {
			// The row is deleted and inserted at its new key; if that insert throws, the old
			// record is inserted again before the error is rethrown. The caller's buffer switches
			// to the new key only while it still held the old one.
			if (this.deleteRow(context, record, true, options, encoding)) {
				byte[] anterior = record;
				try {
					record = insertRecord(context, newRecord, options, encoding);
				} catch (SQLException e) {
					// a key that is taken already: the row goes back as it was
					insertRecord(context, oldRecord, options, encoding);
					throw e;
				}
				if (valuesLob.keys[valuesLob.position] == anterior)
					valuesLob.keys[valuesLob.position] = record;
			} else {
				// A delete that found nothing returns null.
				return null;
			}

			return record;
		}

		// An unchanged primary key takes the in-place path.
		return updateRow(context, record, oldRecord, newRecord, options.conversionMode,
				options.timeout, encoding);

	}

	/**
	 * Writes newRecord over the row under a row lock that the finally always releases. The trigger
	 * fires before a null from updateByKey is returned, and a null result isn't logged. A
	 * successful write is logged as code 71 at depth 0 in mode 1.
	 */
	private synchronized byte[] updateRow(Statement2 context, byte[] record, byte[] oldRecord,
			byte[] newRecord, int newToOpen, int openTimeout, String encoding)
			throws SQLException {

		Transaction transaction = context.getTransaction();

		DataLock lock = lockRow(transaction, record, false, openTimeout);
		try {
			byte[] key = dataFile.updateByKey(record, newRecord);
			ParadoxTrigger.fire(context, this);

			if (key == null)
				return null;

			if (transaction.depth == 0 && transaction.mode == 1) {
				transaction.logChange(new ChangeRecord(context, 71,
						key, oldRecord, newRecord, newToOpen, openTimeout, encoding));
			}

			if (extraIndexes != null) {
				int rowNumber = rowNumberOf(record);
				byte[] oldIndexKey, newIndexKey;
				for (int i = 0; i < extraIndexes.length; i++) {
					oldIndexKey = extraIndexes[i].formatRecord(rowNumber, oldRecord, 0);
					newIndexKey = extraIndexes[i].formatRecord(rowNumber, newRecord, 0);

					// Only keyRecordSize bytes are compared, so an index whose fields didn't
					// change keeps its entry; otherwise the old entry is removed and the new one
					// added.
					if (ByteUtil.compare(oldIndexKey, 0,
							extraIndexes[i].header.keyRecordSize,
							newIndexKey, 0,
							extraIndexes[i].header.keyRecordSize) != 0) {

						extraIndexes[i].getRecordFromIndex(oldIndexKey);
						extraIndexes[i].readRecord(newIndexKey, null);
					}
				}
			}
			return key;
		} finally {
			unlockRow(record, lock);
		}
	}

	/**
	 * With fromMemory false nothing is deleted and the result is false; only true reaches the
	 * locked delete.
	 */
	protected boolean deleteRow(Statement2 context, byte[] record, boolean fromMemory, OpenOptions options,
			String encoding) throws SQLException {
		if (!fromMemory) {
			return false;
		}

		return deleteRow(context, record, options.conversionMode, options.timeout, encoding);
	}

	/**
	 * Removes the row under a row lock, logs code 72 with the removed content so rollback can
	 * insert it again, and removes the row's entry from each extra index; the result is whether a
	 * record was removed, and any SQLException is wrapped with the row's index.
	 */
	private synchronized boolean deleteRow(Statement2 context, byte[] record, int newToOpen,
			int openTimeout, String encoding) throws SQLException {
		checkOpen();

		prepareWrite(context);
		Transaction transaction = context.getTransaction();

		DataLock lock = lockRow(transaction, record, false, openTimeout);
		byte[] record2 = null;
		boolean deleted = false;
		try {
			// getRecord removes the record and returns its content, or null when nothing was deleted. That
			// content is used both for the undo entry and for building the index keys to remove.
			record2 = dataFile.getRecord(record);
			ParadoxTrigger.fire(context, this);

			if (record2 != null) {
				if (transaction.depth == 0 && transaction.mode == 1) {
					transaction.logChange(new ChangeRecord(context, 72,
							record, record2, null, newToOpen, openTimeout, encoding));
				}

				if (extraIndexes != null) {
					int rowNumber = rowNumberOf(record);
					byte[] oldIndexKey;
					for (int i = 0; i < extraIndexes.length; i++) {
						oldIndexKey = extraIndexes[i].formatRecord(rowNumber, record2, 0);

						extraIndexes[i].getRecordFromIndex(oldIndexKey);
					}
				}
			}
		} catch (SQLException e) {
			SQLException se = SQLState.SQLException("Failed to delete Record " + this.getRecordIndex(record)
					+ " of table  " + this.getTableName() + "! For more information, please use SQLException.getNextException().",
					393216);
			se.setNextException(e);
			throw se;
		} finally {
			unlockRow(record, lock);
		}

		deleted = record2 != null;

		return deleted;
	}

	/**
	 * A null value stores length 0. Values up to the field size minus 10 go into the field and the
	 * rest of that area is cleared; longer ones take the next memo index and go to the memo file,
	 * yet their first size-minus-10 bytes are still copied into the field. E.g. in a 30-byte
	 * field, 20 bytes stay inline, while a 25-byte value is written to the memo file with its
	 * first 20 bytes copied too. The header with the new length is written last.
	 */
	private static void writeBlob(byte[] data, LobStore memoFile, ParadoxColumn columnInfo, byte[] value,
			int newToOpen, String encoding) throws SQLException {
		BlobHeader info = new BlobHeader();
		info.readFrom(data, columnInfo.offset, columnInfo.getSize());
		int length = value == null ? 0 : value.length;

		info.length = length;
		if (length > columnInfo.getSize() - 10) {//keep enough room for the blob header.
			// Without a memo file a long value can't be stored; the message points to the
			// missingMemoFile setting.
			if (memoFile == null) {
				throw SQLState.SQLException(
						"You should use \"repair\" value for missingMemoFile properity, otherwise you can't write memo value.",
						139264);
			}
			info.index = memoFile.index.nextIndex++;

			memoFile.writeBlob(info, value, newToOpen);
			length = columnInfo.getSize() - 10;
		}

		if (length > 0)
			System.arraycopy(value, 0, data, columnInfo.offset, length);
		ByteUtil.clear(data, columnInfo.offset + length,
				columnInfo.getSize() - 10 - length);

		info.writeTo(data, columnInfo.offset, columnInfo.getSize());
	}

	/**
	 * Blob fields are converted by toBlobBytes and written through writeBlob with this table's
	 * memo file; other fields are encoded by ParadoxIndex.writeField at offset 0.
	 */
	private void writeField(byte[] data, int columnNo, Object value, int newToOpen,
			String encoding) throws SQLException {
		if (ColumnType.isLobType(getTableInfo().fields[columnNo].flags)) {
			writeBlob(data, this.memoFile,
					this.dataFile.header.fields[columnNo], toBlobBytes(value, this.dataFile.header.fields[columnNo],
							encoding), newToOpen, encoding);
		} else {
			ParadoxIndex.writeField(data, 0, this.getTableInfo().fields[columnNo], value, encoding);
		}
	}

	/**
	 * byte arrays pass as they are. LONGVARBINARY and BLOB columns serialize other Serializable
	 * objects except strings, else try a byte conversion, and throw when neither yields bytes;
	 * other columns convert with the encoding and throw on failure.
	 */
	private final static byte[] toBlobBytes(Object q, ParadoxColumn columnInfo, String encoding)
			throws SQLException {
		byte[] v = null;
		if (q == null) {
		} else if (q instanceof byte[]) {
			v = (byte[]) q;
		} else {
			switch (columnInfo.getSqlType()) {
				case Types.LONGVARBINARY:
				case Types.BLOB:
					if (q instanceof Serializable && !(q instanceof String)) {
						v = ValueConverter.serialize((Serializable) q, 1024);
					} else {
						try {
							v = ValueConverter.toBytes(q, encoding);
						} catch (SQLException e) {

						}
					}

					if (v == null) {
						throw SQLState.SQLException(columnInfo.getName() + " can't accept "
								+ q.getClass().getName() + ": " + q + " as value.", 139264);
					}
					break;

				default:
					try {
						v = ValueConverter.toBytes(q, encoding);
					} catch (SQLException e) {
						throw SQLState.SQLException(columnInfo.getName() + " can't accept "
								+ q.getClass().getName() + ": " + q + " as value.", 139264);
					}
			}
		}

		// type 1113 values carry an 8-byte prefix holding their length
		if (columnInfo.getSqlType() == 1113 && v != null && v.length > 0) {
			// Byte 0 and byte 3 are set to 1, the length is written at offset 4 and the value
			// copied from offset 8; e.g. a 5-byte value becomes 13 bytes.
			byte[] v2 = new byte[v.length + 8];
			v2[3] = 1;
			v2[0] = 1;
			ByteCodec.writeInt(v.length, v2, 4, 4);

			System.arraycopy(v, 0, v2, 8, v.length);
			v = v2;
		}

		return v;
	}

	/**
	 * This only acts when indexes are not loaded yet and fileType is 0. indexes[0] is always the
	 * data file, followed by any extra indexes, and each entry's position is also its number in
	 * names.
	 */
	protected synchronized void loadIndexes(boolean rebuild, OpenOptions options) throws SQLException {
		if (!rebuild)
			return;
		// names and the base class's cache of 200 entries are created on the first call with
		// rebuild set, even when fileType isn't 0.
		if (names == null) {
			names = new NameMap(25);
			super.cache = new LruCache(200);
		}

		if (rebuild && getTableInfo().fileType == 0 && indexes == null) {
			this.checkOpen();
			synchronized (names) {
				names.clear();
				// the primary index file that releaseIndexes closed is opened again
				if (this.dataFile.secondary == null) {
					DataSource pFile = ParadoxIndexHelper.getPrimaryKeyFile(this.dataFile, lockType, options);
					if (pFile != null)
						new ParadoxIndex(pFile).open(this.dataFile, accessMode, lockType, options);
				}
				// Extra indexes are opened only when the data source allows indexes; otherwise
				// indexes holds just the data file.
				if (this.getFile().allowsIndexes()) {
					this.extraIndexes = ParadoxIndexHelper
							.loadSecondaryIndexes(this.dataFile, accessMode, lockType, options);
				}
				this.indexes = new ParadoxIndex[1 + (this.extraIndexes == null ? 0 : this.extraIndexes.length)];
				for (int i = 0; i < this.indexes.length; i++) {
					this.indexes[i] = i == 0 ? this.dataFile : this.extraIndexes[i - 1];
					this.indexes[i].initIndexKeys(this.names, i, this.charset);
				}
			}
		}
	}

	/**
	 * Also releases the primary index in dataFile.secondary; indexes becomes null, which lets
	 * loadIndexes run again.
	 */
	protected void releaseIndexes() {
		closeIndexes();
		if (this.dataFile != null && this.dataFile.secondary != null) {
			this.dataFile.secondary.release();
			this.dataFile.secondary = null;
		}

		this.indexes = null;
	}

	/**
	 * Rates how well an index serves columnName: 0 before indexes are loaded or when nothing
	 * matches, 3 when it names position 0 in names, 1 for another named index or a column found in
	 * some index key. For schema 84 or 92, a named index whose primary is set gives 0.
	 */
	protected int getOptimizeLevel(int schema, String columnName, Object[] missingValues) throws SQLException {
		this.checkOpen();
		if (names == null)
			return 0;
		int tableNo = this.names.indexOf(columnName);

		switch (schema) {
			case 84:
			case 92:
				if (tableNo >= 0 && this.indexes[tableNo].primary != null)
					return 0;
				break;
		}

		if (tableNo < 0) {
			if (this.indexes != null && this.locateIndexColumn(columnName) >= 0)
				return 1;
			return 0;
		}
		if (tableNo == 0) {
			return 3;
		}
		return 1;
	}

	/**
	 * Moves the conditions an index can answer out of conditions and phrases into per-index
	 * candidates, builds a RowView with a MultiKeyFilter for each index used, and puts back
	 * conditions that can't be used.
	 */
	protected void optimize(int tableNo, VectorList conditions, VectorList phrases, int mode)
			throws SQLException {
		if (indexes == null)
			return;

		// candidate conditions keyed by -indexNo-1 for whole keys, or indexNo*1000+keyPosition
		SlotMap candidates = new SlotMap(conditions.size());
		for (int i = 0; i < conditions.size(); i++) {
			IndexRow phrase = (IndexRow) phrases.get(i);
			if (phrase.keyColumns != null) {
				int target = KeyUtil.tableOf(phrase.keyIds);
				if (target < 0) {
					for (int j = 0; j < phrase.keyColumns.length; j++) {
						if (phrase.keyFlags[j] > 0 && KeyUtil.tableOf(phrase.keyColumns[j]) == tableNo
								&& names.indexOf(phrase.keyNames[j]) < 0) {
							int position = locateIndexColumn(phrase.keyNames[j]);
							// Only the first key column of an index, where position % 1000 is 0,
							// can start a lookup; other columns and repeats are dropped from index
							// use by zeroing their flag.
							if (position % 1000 == 0) {
								if (candidates.get(position) != null) {
									phrase.keyFlags[j] = 0;
								} else {
									// When the second key column is the one used, the condition
									// and phrase are reset before being moved.
									if (j == 1) {
										((Condition) conditions.get(i)).reset();
										phrase.reset();
									}
									candidates.put(position, new Object[] { conditions.remove(i), phrases.remove(i) });
									// remove shifts later elements down, so i is stepped back to
									// visit the one now at i.
									i--;
								}
							} else {
								phrase.keyFlags[j] = 0;
							}
						}
					}
				} else if (target == tableNo) {
					// A two-column phrase whose column lists end in the same value is dropped from
					// index use by clearing keyColumns.
					if (phrase.keyColumns.length == 2
							&& phrase.keyColumns[0][phrase.keyColumns[0].length - 1] == phrase.keyColumns[1][phrase.keyColumns[1].length - 1]) {
						phrase.keyColumns = (int[][]) null;
					} else {
						for (int j = 0; j < phrase.keyColumns.length; j++) {
							if (phrase.keyFlags[j] > 0 && KeyUtil.tableOf(phrase.keyColumns[j]) == tableNo) {
								int noPosition = Integer.MIN_VALUE;
								int indexNo = names.indexOf(phrase.keyNames[j]);
								int position;
								if (indexNo >= 0) {
									// A named index is stored as a whole-key candidate; e.g. index
									// 2 maps to -3, while a column at key position 1 of index 2
									// maps to 2001.
									position = -indexNo - 1;
								} else {
									position = locateIndexColumn(phrase.keyNames[j]);
								}
								// locateIndexColumn gives Integer.MIN_VALUE for a column in no
								// index, so such phrases are left alone.
								if (position != Integer.MIN_VALUE) {
									if (candidates.get(position) != null) {
										phrase.keyFlags[j] = 0;
										break;
									}
									if (j == 1) {
										((Condition) conditions.get(i)).reset();
										phrase.reset();
									}
									candidates.put(position, new Object[] { conditions.remove(i), phrases.remove(i) });
									i--;
									break;
								}
							}
						}
					}
				}
			}
		}

		if (candidates.size() == 0)
			return;

		RowView primaryCondition = null;
		VectorList selected = new VectorList(candidates.size());
		for (int i = 0; i < indexes.length; i++) {
			Object[] whole = (Object[]) candidates.remove(-i - 1);
			// A whole-key candidate wins over single key parts, and those parts return to the
			// normal conditions with flag 0; parts also return when the index's first key column
			// has no candidate, so an index is only used from its leading column on.
			if (whole != null || candidates.get(i * 1000) == null) {
				// key parts that can't be used go back to the normal conditions
				for (int j = 0; j < indexes[i].keyCount; j++) {
					Object[] entry = (Object[]) candidates.remove(i * 1000 + j);
					if (entry != null) {
						IndexRow phrase = (IndexRow) entry[1];
						phrase.keyFlags[0] = 0;
						conditions.add(entry[0]);
						phrases.add(phrase);
					}
				}
			}
			RowView condition = null;
			if (whole != null) {
				condition = new RowView(indexes[i]);
				condition.addEntry(0, whole[0], (IndexRow) whole[1]);
			} else if (candidates.get(i * 1000) != null) {
				condition = new RowView(indexes[i]);
				for (int j = 0; j < indexes[i].keyCount; j++) {
					Object[] entry = (Object[]) candidates.remove(i * 1000 + j);
					if (entry != null) {
						condition.addEntry(j, entry[0], (IndexRow) entry[1]);
					}
				}
			}
			if (condition != null) {
				// A view on an index whose primary is null is held apart: merged into every other
				// selected view, or used alone when none was selected.
				if (indexes[i].primary == null) {
					primaryCondition = condition;
				} else {
					selected.add(condition);
				}
			}
		}

		// Every candidate should have been taken by an index by now; any leftover throws.
		if (candidates.size() > 0) {
			throw SQLState.SQLException("Inner error on optimize expression " + candidates.values()[0], 393216);
		}

		if (primaryCondition != null) {
			if (selected.size() > 0) {
				for (int i = 0; i < selected.size(); i++) {
					((RowView) selected.get(i)).copyFrom(primaryCondition);
				}
			} else {
				selected.add(primaryCondition);
			}
			primaryCondition = null;
		}

		// Matched key parts are sorted by the column number from getLongAt, and the operators and
		// values are reordered to match. E.g. matches at positions 0 and 2 with columns 5 and 3
		// give columns [3, 5] with the operator and value from position 2 first.
		for (int i = 0; i < selected.size(); i++) {
			RowView condition = (RowView) selected.get(i);
			IntList keyPositions = new IntList(condition.matched.length);
			IntList keyColumns = new IntList(condition.matched.length);
			for (int j = 0; j < condition.matched.length; j++) {
				if (condition.matched[j]) {
					keyPositions.add(j);
					keyColumns.add(condition.getLongAt(j));
				}
			}
			int[] columnsNum = keyColumns.toArray();
			java.util.Arrays.sort(columnsNum);
			int[] expressions = new int[columnsNum.length];
			Object[] values = new Object[columnsNum.length];
			for (int j = 0; j < columnsNum.length; j++) {
				int position = keyColumns.indexOf(columnsNum[j]);
				expressions[j] = condition.columnIndexes[keyPositions.get(position)];
				values[j] = condition.values[keyPositions.get(position)];
			}
			condition.applyFilter(new MultiKeyFilter(expressions, columnsNum, values), tableNo, conditions, phrases, mode);
		}
	}

	/**
	 * Builds a filter on the index's leading fields: an array value gives one field per element, a
	 * single value one field, and more values than key fields throws. Every field uses the
	 * phrase's operator and values are converted with mode 1; e.g. columnToField [4, 7] with value
	 * {"A", 3} filters fields 4 and 7.
	 */
	protected Filter buildIndexKey(int keyIndex, QueryParams phrase, String encoding) throws SQLException {
		ParadoxIndex index = this.indexes[keyIndex];
		int columnTotal = phrase.value instanceof Object[] ? ((Object[]) phrase.value).length
				: 1;
		if (columnTotal > index.columnToField.length)
			throw SQLState.SQLException("Inner error on query optimization with index expression", 393216);

		int[] columnsNum = new int[columnTotal];
		int[] expressions = new int[columnsNum.length];
		Object[] values = new Object[columnsNum.length];
		for (int i = 0; i < columnsNum.length; i++) {
			columnsNum[i] = index.columnToField[i];
			expressions[i] = phrase.operator;

			if (phrase.value instanceof Object[]) {
				values[i] = ValueConverter.convert(((Object[]) phrase.value)[i], 1, encoding);
			} else if (columnsNum.length == 1) {
				values[i] = ValueConverter.convert(phrase.value, 1, encoding);
			}
		}

		Filter result = new MultiKeyFilter(expressions, columnsNum, values);
		return result;
	}

	/**
	 * The filter must be a MultiKeyFilter, as buildIndexKey and optimize produce.
	 */
	protected boolean canUseIndex(int keyIndex, Filter p, String encoding) throws SQLException {
		return indexes[keyIndex].fillRecords((MultiKeyFilter) p, encoding);
	}

	protected ResultRows queryIndex(int keyIndex, QueryParams phrase, Filter bp, String encoding, int includeMeta, String filter)
			throws SQLException {
		ResultRows result = indexes[keyIndex].query(phrase, (MultiKeyFilter) bp,
			encoding);
		return result;
	}

	// Returns indexNo * 1000 + key position of the best index on the column, or a negative value.
	private int locateIndexColumn(String columnName) {
		// p is the best key position found and p2 the key count of the index that holds it; both
		// start at Integer.MIN_VALUE meaning none.
		int p = Integer.MIN_VALUE;
		int p2 = Integer.MIN_VALUE;

		int indexNo = Integer.MIN_VALUE;

		for (int i = 0; i < indexes.length; i++) {
			int p3 = indexes[i].indexOfName(columnName);

			if (p3 >= 0) {
				int nCols = indexes[i].keyCount;
				// Prefers the earliest key position, then on a tie the index with more key
				// columns. indexes[0] is checked first, so any match there is taken at once; e.g.
				// a column at position 1 in index 2 with 3 keys and in index 3 with 2 keys gives
				// 2001.
				if (p < 0 || p3 < p || p3 == p && nCols > p2) {
					p = p3;
					p2 = nCols;
					indexNo = i;

					if (i == 0)
						break;
				}
			}
		}

		return p < 0 ? p : indexNo * 1000 + p;
	}

	protected VectorList getIndexRows(int tableNo, boolean full, String header)
			throws SQLException {
		return ParadoxIndexHelper.getIndexInfo(this.dataFile.secondary,
			this.extraIndexes, tableNo, full, header);
	}

	/**
	 * With refresh set, reloads the data file under a shared lock on the table link, taken only
	 * when that link isn't locked already, and released in the finally; either way the header's
	 * modifiedTime is returned.
	 */
	public synchronized int refresh(boolean refresh, int access) throws SQLException {
		if (refresh) {
			checkOpen();
			DataLock lock = null;
			if (!this.isRowLocked(LockConstants.TABLE_LINK)) {
				lock = lockRow(null, LockConstants.TABLE_LINK, true, access);
			}
			try {
				dataFile.refresh();
			} finally {
				DataLock.release(lock);
			}
		}
		return getTableInfo().modifiedTime;
	}

	protected int indexOfColumn(SessionContext pcl, String columnName) throws SQLException {
		return this.indexOfColumn(columnName);
	}

	protected TypedColumn createCursor(SessionContext pcl, int derivedTable, String columnName)
			throws SQLException {
		return this.createColumnAccessor(pcl, derivedTable, pcl, derivedTable, columnName);
	}

	protected Column getColumn(int i) {
		return getTableInfo().fields[i];
	}

	public int getColumnCount() {
		return getTableInfo().fields.length;
	}

	protected int indexOfColumn(String columnName) {
		return dataFile.findFieldIndex(columnName, charset);
	}

	protected TypedColumn createColumnAccessor(ColumnContainer table, int lateralMode, ColumnContainer container, int columnNo, String charSet)
			throws SQLException {
		checkOpen();

		// The accessor wraps the header field at columnNo; a number out of range throws
		// ArrayIndexOutOfBoundsException.
		return new ColumnType(table, lateralMode, container, this.getTableInfo().fields[columnNo], charSet);

	}

	/**
	 * Locks the one-byte region regionStart and regionLength give for the row on the data store,
	 * shared or exclusive per share.
	 */
	protected DataLock createRowLock(Object transaction, byte[] link, boolean share, int access)
			throws SQLException {
		return getDataStore().lockRegion(transaction, regionStart(link),
			regionLength(), share, access);
	}

	/**
	 * Row 0 maps to offset 2147483646 and each later row one byte lower; e.g. row 5 locks offset
	 * 2147483641.
	 */
	private long regionStart(byte[] rowLink) throws SQLException {
		int record = rowNumberOf(rowLink);

		switch (lockType) {
			case 4096:
				return 2147483646 - record;

			default:
				throw SQLState.SQLException("An unknown lock type:" + lockType, 393216);
		}
	}

	private long regionLength() throws SQLException {
		switch (lockType) {
			case 4096:
				return 1L;

			default:
				throw SQLState.SQLException("An unknown lock type:" + lockType, 393216);
		}
	}

	/**
	 * Throws rather than return a store once the table or its data file is closed.
	 */
	private DataStore getDataStore() throws SQLException {
		if (this.isClosed() || this.dataFile == null || this.dataFile.file == null) {
			throw SQLState.SQLException("Failed to access table " + this.getTableName() + " for it has been closed.", 393216);
		}

		return this.dataFile.file;
	}

	/**
	 * The base class's own lock record is checked first, then the data file's lock on the row's
	 * byte region.
	 */
	protected boolean isRowLocked(byte[] rowLink) throws SQLException {
		checkOpen();
		if (super.isRowLocked(rowLink))
			return true;

		return dataFile.file.isRegionLocked(regionStart(rowLink), regionLength(), true);
	}

	protected int getRecordCount() {
		return dataFile.getLinkSize();
	}

	protected int rowNumberOf(byte[] rowLink) {
		return dataFile.readLink(rowLink);
	}

	protected byte[] makeLink(int rowID) {
		return dataFile.makeLink(rowID, 0);
	}

	protected int getRecordIndex(byte[] rowLink) throws SQLException {
		return dataFile.recordIndexOf(rowLink);
	}

	protected byte[] seekRowId(byte[] startRecord, int count) throws SQLException {
		return dataFile.getRecordAt(startRecord, count);
	}

	protected int fetchRows(Transaction transaction, byte[] startRecord, int count,
			byte[][] records, FieldBuffer valuesLob, int includeMeta) throws SQLException {
		checkOpen();
		// Only a transaction in a mode other than 0, with a buffer not already locked, waits on
		// the row via awaitRow with 100 before the read.
		if (transaction != null && transaction.mode != 0
				&& !valuesLob.locked) {
			this.awaitRow(transaction, startRecord, 100);
		}

		try {
			return dataFile.readRecordsInto(startRecord, records, count,
				valuesLob.records, includeMeta);
		} catch (SQLException e) {
			SQLException e2 = SQLState.SQLException("Failed to go Rowid "
					+ ByteUtil.toHex(startRecord) + " of table " + this.getTableName() + "! For more information, please use SQLException.getNextException().", 393216);
			e2.setNextException(e);
			throw e2;
		}
	}

	protected boolean isNullLink(byte[] link) {
		return dataFile.isNullLink(link);
	}

	protected boolean isEndLink(byte[] link) {
		return dataFile.isEndLink(link);
	}

	/** Paradox tables have no pseudo columns. */
	protected int checkRecnoColumn(int type, String name, Object[] meta) {
		return 0;
	}

	/**
	 * ZERO_LINK is where scans start, as clearMemoReferences does with seekRowId; END_LINK marks
	 * the end.
	 */
	protected byte[] getMinRowId() {
		return ParadoxIndex.ZERO_LINK;
	}

	protected byte[] getEndLink() {
		return ParadoxIndex.END_LINK;
	}

	/**
	 * Acquires and initializes the table that owns indexFile, releases its indexes, and lets the
	 * helper drop the named index; errors are wrapped with their message, and the table is
	 * unlocked in the finally.
	 */
	protected final static int dropIndex(DataSource indexFile, boolean allSubIndexFiles, String indexName,
			VectorList existMeta, int openTimeout, OpenOptions options) throws SQLException {
		ParadoxTable2 table = null;
		try {
			table = acquireTable(openTimeout, indexFile, 1, options);
			table.initialize(options);
			table.releaseIndexes();
			return ParadoxIndexHelper.dropIndex(allSubIndexFiles, table.getDataFile(), table.getTableName(),
					indexName, existMeta, openTimeout, options);

		} catch (SQLException e) {
			SQLException n = SQLState.SQLException("Failed to drop index file for " + e.getMessage(), 393216);
			n.setNextException(e);
			throw n;
		} finally {
			if (table != null) {
				table.unlock(1, -1);
				table = null;
			}
		}

	}

}
