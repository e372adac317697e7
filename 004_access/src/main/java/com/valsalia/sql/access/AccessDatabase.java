/*
 * Manages one pooled, file-backed database: it opens the database through a class-wide pool keyed
 * by file path and access mode, loads the page store and catalog, and changes table and index
 * definitions. Schema changes use two paths together: raw edits of a table's head record, split
 * and reassembled by TableDefinition2 offsets and written by writeRecord, and SQL statements sent
 * over a fresh connection from openConnection to system tables such as MSysObjects, MSysAces and
 * MSysRelationships. After each head-record rewrite the page is read back and the table reopened,
 * because the next step takes its offsets from the parsed table. Stored queries are turned back
 * into SQL text from their MSysQueries rows, and MSysRelationships rows are reshaped into key
 * metadata rows.
 */
package com.valsalia.sql.access;

import com.valsalia.global.ByteCodec;
import com.valsalia.storage.LevelLock;
import com.valsalia.storage.DataStore;
import com.valsalia.storage.DataStoreFactory;
import com.valsalia.storage.DataSource;
import com.valsalia.storage.ObjectPool;
import com.valsalia.storage.OpenOptions;
import com.valsalia.expression.ColumnExpression;
import com.valsalia.expression.Condition;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.DataBuffer;
import com.valsalia.global.IntList;
import com.valsalia.global.NameGenerator;
import com.valsalia.global.ObjectVector;
import com.valsalia.global.SQLState;
import com.valsalia.global.SlotMap;
import com.valsalia.global.StringCodec;
import java.util.ArrayDeque;
import com.valsalia.global.ValueConverter;
import com.valsalia.sql.ColumnSpec;
import com.valsalia.sql.IndexDefinition;
import com.valsalia.sql.KeyUtil;
import com.valsalia.sql.QueryDefinition;
import com.valsalia.sql.SessionContext;
import com.valsalia.sql.common.Column;
import com.valsalia.sql.common.ColumnMeta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Inherits accessMode, checkOpen, isClosed and getDatabaseName from LevelLock, whose constructor
 * gets the lock path, the file name, the lock mode and the timeout and flags from the open
 * options.
 */
class AccessDatabase extends LevelLock {

	/**
	 * Passed unchanged to DataStoreFactory.openBuffered each time the store is loaded.
	 */
	private int sysFlags;
	/**
	 * One pool for the whole class: open looks instances up by path plus access mode, getOwner
	 * hands the pool to the superclass, and clearPool empties it.
	 */
	private static transient ObjectPool connectionPool = new ObjectPool(new ObjectFactory());
	protected DataSource dbFile = null;
	/**
	 * Set by loadStore and cleared by releaseStore; getStore refuses access while it is null.
	 */
	private DataStore store = null;
	protected AccessDatabase2 catalog;
	/**
	 * Load state used by initialize and releaseStore: 1 means no store is loaded, 2 means
	 * loadStore is running, 3 means loaded, and 4 is held while releaseStore runs.
	 */
	private int state = 1;

	@Override
    protected String getTypeName() {
		return "database";
	}

	protected AccessDatabase(String lockPath, DataSource dbFilePath, int lockMode, int sysFlags, OpenOptions openOptions) throws SQLException {
		// The lock is set up before anything else, so the name comes from the data source and the
		// timeout and flags from the options.
		super(lockPath, dbFilePath.getName(), lockMode, openOptions.timeout, openOptions.flags);
		this.sysFlags = sysFlags;
		this.dbFile = dbFilePath;
		// Loads the store at construction, so a pooled instance is ready when acquire returns it.
		initialize(openOptions);
	}

	@Override
    protected ObjectPool getOwner() {
		return connectionPool;
	}

	/**
	 * Empties the shared pool for every database at once.
	 */
	protected final static void clearPool() {
		connectionPool.clear();
	}

	protected final static AccessDatabase open(int accessMode, DataSource dbf, int lockMode, OpenOptions open) throws SQLException {
		// The access mode is added as one char, so one file opened in two modes gives two pool
		// keys, for example path "data/a.db" with mode 1 gives "data/a.db" followed by the char
		// with code 1.
		String fileAndMode = dbf.getPath() + (char) accessMode;
		Object r = connectionPool.acquire(fileAndMode, accessMode, dbf, lockMode, open);
		// A null result from the pool is reported as a timeout of open.timeout milliseconds.
		if (r == null) {
			throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + open.timeout + " msecs to open a database of " + dbf.getName() + ".", 721152);
		} else {
			AccessDatabase d = (AccessDatabase) r;
			// The catalog returns the stored password, read with the caller's password; a database
			// with no stored password (null) opens with any expected password.
			String dbPassword = d.catalog.getPassword(open.password);
			if (dbPassword != null && !dbPassword.equals(open.expectedPassword)) {
				throw SQLState.SQLException("The password is error!", 139299);
			}
			return d;
		}
	}

	@Override
    public void closeDatabase() throws SQLException {
		// The store goes first, then the catalog, and catalog is set to null even when it was
		// already null.
		releaseStore();
		if (catalog != null) {
			catalog.release();
		}
		catalog = null;

	}

	private synchronized void releaseStore() throws SQLException {
		try {
			// State 4 is held only while the store is released; the finally block sets it back to
			// 1, so a later initialize finds an unloaded database.
			state = 4;
			dbFile = null;
			if (store != null) {
				try {
					// A failure while releasing the store is dropped, and store is set to null in
					// either case.
					store.release();
				} catch (SQLException e) {
				} finally {
					store = null;
				}
			}
		} finally {
			state = 1;
		}

	}

	protected synchronized void initialize(OpenOptions open) throws SQLException {
		// Polls the shared state: state 3 returns at once, state 1 loads the store itself, and any
		// other state waits in 20 ms steps.
		checkOpen();
		int t = 0;
		for (;;) {
			if (state == 3) {
				break;
			} else if (state == 1) {
				state = 2;
				loadStore(open);
				state = 3;
				break;
			} else {
				try {
					// An interrupted sleep is ignored and the wait carries on, but t still grows,
					// so the loop still ends once t passes open.timeout.
					Thread.sleep(20);
					t += 20;
				} catch (InterruptedException ie) {
				}
				// For example, with a timeout of 100 ms the loop gives up on its sixth sleep, when
				// t reaches 120.
				if (t > open.timeout) {
					throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + open.timeout + " msecs to initialize a database of " + getDatabaseName() + ".", 721152);
				}
			}
		}
	}

	@Override
    public boolean isAccessible(int mode) throws SQLException {
		// Asking for the mode already held returns false; only a current mode of 4, 5 or 6 accepts
		// a request for 0, 1, 2 or 3, and every other pair returns false.
		if (this.accessMode == mode) {
			return false;
		}
		switch (accessMode) {
		case 4:
		case 5:
		case 6:
			switch (mode) {
			case 0:
			case 1:
			case 2:
			case 3:
				return true;
			}
			break;
		}
		return false;
	}

	@Override
    public synchronized void setAccessMode(int accessMode) throws SQLException {
		checkOpen();
		try {
			// The store's mode is changed first and the field only after it succeeds, so a failing
			// store leaves accessMode as it was and the cause is chained to the thrown exception.
			if (this.accessMode != accessMode) {
				store.setAccessMode(accessMode);
				this.accessMode = accessMode;
			}
		} catch (SQLException e) {
			SQLException a = SQLState.SQLException("Failed to upgrade the access mode of " + getDatabaseName() + " table from \"r\" to \"rw\"", 393216);
			a.setNextException(e);
			throw a;
		}
	}

	private void loadStore(OpenOptions o) throws SQLException {
		try {
			// The store is opened buffered with the file, mode, sysFlags and options; the catalog
			// then reads its pages from that store with the caller's password.
			store = DataStoreFactory.openBuffered(dbFile, accessMode, sysFlags, o, 4096);
			// The catalog gets null instead of the file whenever the option flags are above zero.
			catalog = new AccessDatabase2(o.flags > 0 ? null : dbFile);
			catalog.open(store, o.password);
		} catch (SQLException e) {
			SQLException se = SQLState.SQLException("Failed to load database " + getDatabaseName() + "! For more information, please use SQLException.getNextException().", 393216);
			se.setNextException(e);
			throw se;
		}
	}

	protected DataStore getStore() throws SQLException {
		// Throws instead of returning null, both after close and while no store is loaded.
		if (isClosed() || store == null) {
			throw SQLState.SQLException("Failed to access database " + getDatabaseName() + " for it has been closed.", 393216);
		} else {
			return store;
		}
	}

	protected CatalogName[] lookupTables(String[] tableTypes, String table) throws SQLException {
		return catalog.getFilteredEntries(tableTypes, table);
	}

	/**
	 * Unlike the catalog lookup, this never returns null: a missing table raises an error naming
	 * the table and database.
	 */
	protected final CatalogName findTable(String table, String password, boolean accept) throws SQLException {
		CatalogName n = catalog.findEntry(table, password, accept);
		if (n == null) {
			throw SQLState.SQLException("Failed to find table " + table + " in database " + getDatabaseName(), 212992);
		} else {
			return n;
		}
	}

	protected final TableDefinition2 openTable(CatalogName c, String password) throws SQLException {
		return catalog.openTable(c, store, password);
	}

	/**
	 * Only checks that the indexes can be built, and writes nothing: the name must be new, a
	 * second primary key is refused, every key column must exist, and existing rows must fit a
	 * unique or primary key. Returns -1 when ignore is set and a name is taken, otherwise 0. The
	 * caller writes the indexes afterwards with writeIndexes.
	 */
	protected int createIndexes(boolean ignore, ColumnMeta table, TableDefinition2 t, IndexDefinition[] specs, OpenOptions table_columns) throws SQLException {
		for (int m = 0; m < specs.length; m++) {
			IndexDefinition spec = specs[m];
			// With ignore set, the first clash returns -1 at once, so specs after it are not
			// checked either.
			if ((t.indexInfo != null) && t.indexInfo.containsIndex(spec.getName(table_columns.password), table_columns.password)) {
				if (ignore) {
					return -1;
				}
				throw SQLState.SQLException("Failed to create index in " + specs[0].getName(table_columns.password) + " because it exists.", 274193);
			}

			// keyType 3 is the primary key (alterTable maps 3 to PRIMARY KEY and 2 to UNIQUE), and
			// a table may hold only one.
			if (spec.keyType == 3 && t.indexInfo != null && t.indexInfo.hasPrimaryKey()) {
				throw SQLState.SQLException("Failed to create the primary key index,because it have exists.", 274193);
			}

			Object[] specColumns = specs[m].expression instanceof Object[] ? (Object[]) specs[m].expression : new Object[] { specs[m].expression };
			ColumnExpression[] indexColumns = null;

			// The key columns come from one of four shapes: a single column, an array of columns,
			// an Object array whose elements must all be columns, or a condition tree whose column
			// leaves are gathered.
			if (spec.expression instanceof ColumnExpression) {
				indexColumns = new ColumnExpression[] { (ColumnExpression) spec.expression };
			} else if (spec.expression instanceof ColumnExpression[]) {
				indexColumns = (ColumnExpression[]) spec.expression;
			} else if (spec.expression instanceof Object[]) {
				specColumns = (Object[]) spec.expression;
				indexColumns = new ColumnExpression[specColumns.length];
				for (int i = 0; i < specColumns.length; i++) {
					indexColumns[i] = (ColumnExpression) specColumns[i];
				}
			} else {
				// collect the column leaves of the expression tree
				ObjectVector ov = new ObjectVector();
				ArrayDeque<Object> ss = new ArrayDeque<Object>();
				ss.push(spec.expression);

				// Left is pushed before right, so right is popped first: a node with left child A
				// and right child B yields B and then A.
				while (!ss.isEmpty()) {
					Object obj = ss.pop();
					if (obj instanceof ColumnExpression) {
						ov.add(obj);
					} else {
						Condition row = (Condition) obj;
						if (row.leftChild != null) {
							ss.push(row.leftChild);
						}
						if (row.rightChild != null) {
							ss.push(row.rightChild);
						}
					}
				}
				indexColumns = new ColumnExpression[ov.size()];
				for (int i = 0; i < ov.size(); i++) {
					indexColumns[i] = (ColumnExpression) ov.get(i);
				}
			}
			String notNullSql = "";
			String Sql = "";
			for (int k = 0; k < indexColumns.length; k++) {
				ColumnExpression col = indexColumns[k];
				// Each key column must exist in the table definition, checked with the caller's
				// password.
				if (t.getColumnByName(col.getColumnName(), table_columns.password) == null) {
					throw SQLState.SQLException("Failed to create index in " + specs[0].getName(table_columns.password) + " on Column " + col.getColumnName(), 213249);
				}
				// Columns A and B build "or "A" is null or "B" is null " and ","A","B". The leading
				// "or" and comma are cut off where the strings are used.
				notNullSql = notNullSql + "or \"" + col.getColumnName() + "\" is null ";
				Sql = Sql + ",\"" + col.getColumnName() + "\"";
			}

			// A fresh writable connection per spec runs the data checks through SQL; closeQuietly
			// in the finally block closes it whether or not a check throws.
			Connection con = openConnection(table_columns, true);
			Statement stmt = con.createStatement();
			ResultSet rs = null;
			try {
				if (spec.keyType == 3) {
					// substring(2) cuts the leading "or", so for columns A and B the filter reads
					// ' "A" is null or "B" is null '; any row found means a null key value.
					rs = stmt.executeQuery(" select * from " + qualifyName(table.getCatalogName(), table.getSchemaName(), "\"" + table.getTableName() + "\"") + " where " + notNullSql.substring(2));
					if (rs.next()) {
						throw SQLState.SQLException("Failed to create the primary key index,because the NULL data exists in this table on the primary key column .", 139264);
					}
				}
				if (spec.keyType == 3 || spec.keyType == 2) {
					// Groups by all key columns and asks for groups with more than one row; for
					// columns A and B the query reads select "A","B",count(*) from T group by
					// "A","B" having count(*)>1.
					rs = stmt.executeQuery(" select " + Sql.substring(1) + ",count(*)  from " + qualifyName(table.getCatalogName(), table.getSchemaName(), "\"" + table.getTableName() + "\"") + " group by " + Sql.substring(1) + " having count(*)>1 ");
					if (rs.next()) {
						throw SQLState.SQLException("Failed to create the unique or primary key index,because there have the repeat data exists in this table.", 139264);
					}
				}
			} finally {
				closeQuietly(rs, stmt, con);
			}
		}
		return 0;
	}

	/**
	 * Adds the indexes in specs to table t by rebuilding its head record: the record is split into
	 * its sections, each section is extended for the new indexes, and the whole is reassembled and
	 * written back with writeRecord. Each new index gets a blank index page, then the table is
	 * reread and the new indexes are filled from the rows. Run after createIndexes has validated
	 * the same specs; returns the number of specs.
	 */
	protected int writeIndexes(boolean ignore, ColumnMeta table, TableDefinition2 t, CatalogName c, boolean flag, IndexDefinition[] specs, OpenOptions table_columns) throws SQLException {

		// The header runs up to headerOffset; the sections after it are cut in their on-page
		// order, with offset moving past each one, and that order must match the reassembly below.
		byte[] table1 = ByteUtil.subArray(t.pageData, 0, TableDefinition2.headerOffset(t));
		DataBuffer out_int = new DataBuffer();
		DataBuffer out_columns = new DataBuffer();
		DataBuffer out_index1 = new DataBuffer();
		DataBuffer out_index2 = new DataBuffer();
		DataBuffer out_index3 = new DataBuffer();
		int memo = TableDefinition2.getMemoSize(t);
		// table2 holds the memo bytes that end just before dataPageRef; they are written back
		// after the index names.
		byte[] table2 = ByteUtil.subArray(t.pageData, t.dataPageRef - memo, memo);
		int offset = table1.length;
		int size = TableDefinition2.indexDefsSize(t);
		out_int.write(t.pageData, offset, size);
		offset += size;
		size = TableDefinition2.columnDefsSize(t);
		out_columns.write(t.pageData, offset, size);
		offset += size;
		// Name sections have variable length, so their size is worked out from the offset where
		// they start.
		size = TableDefinition2.columnNamesSize(t, offset);
		out_columns.write(t.pageData, offset, size);
		offset += size;
		size = TableDefinition2.indexTableSize(t);
		out_index1.write(t.pageData, offset, size);
		offset += size;
		size = TableDefinition2.indexMetaSize(t);
		out_index2.write(t.pageData, offset, size);
		offset += size;
		size = TableDefinition2.indexNamesSize(t, offset);
		out_index3.write(t.pageData, offset, size);
		offset += size;

		AccessDataPage pIndex = null;

		for (int m = 0; m < specs.length; m++) {
			IndexDefinition spec = specs[m];

			// An index entry is 39 bytes in format 0: 10 key slots of 3 bytes, a 4-byte record
			// pointer, a 4-byte page number and 1 flag byte. Format 1 adds a 4-byte lead, 4 zero
			// bytes after the page number and 5 zero bytes after the flag, which makes 52.
			byte[] index = new byte[catalog.formatVersion == 1 ? 52 : 39];
			int i = 0;
			if (catalog.formatVersion == 1) {
				ByteCodec.writeInt(0x783, index, i, 4);
				i += 4;
			}

			Object[] specColumns = specs[m].expression instanceof Object[] ? (Object[]) specs[m].expression : new Object[] { specs[m].expression };
			ColumnExpression[] indexColumns = null;
			Condition row = null;

			if (spec.expression instanceof ColumnExpression) {
				indexColumns = new ColumnExpression[] { (ColumnExpression) spec.expression };
			} else if (spec.expression instanceof ColumnExpression[]) {
				indexColumns = (ColumnExpression[]) spec.expression;
			} else if (spec.expression instanceof Object[]) {
				specColumns = (Object[]) spec.expression;
				indexColumns = new ColumnExpression[specColumns.length];
				for (int k = 0; k < specColumns.length; k++) {
					indexColumns[k] = (ColumnExpression) specColumns[k];
				}
			} else {
				// collect the column leaves of the expression tree
				ObjectVector ov = new ObjectVector();
				ArrayDeque<Object> ss = new ArrayDeque<Object>();
				ss.push(spec.expression);

				while (!ss.isEmpty()) {
					Object obj = ss.pop();
					if (obj instanceof ColumnExpression) {
						ov.add(obj);
					} else {
						row = (Condition) obj;
						if (row.leftChild != null) {
							ss.push(row.leftChild);
						}
						if (row.rightChild != null) {
							ss.push(row.rightChild);
						}
					}
				}
				indexColumns = new ColumnExpression[ov.size()];
				for (int k = 0; k < ov.size(); k++) {
					indexColumns[k] = (ColumnExpression) ov.get(k);
				}
			}

			for (int k = 0; k < indexColumns.length; k++) {
				ColumnExpression col = indexColumns[k];
				AccessColumn ac = t.getColumnByName(col.getColumnName(), table_columns.password);
				if (ac == null) {
					throw SQLState.SQLException("Failed to create index in " + specs[0].getName(table_columns.password) + " on Column " + col.getColumnName(), 213249);
				}
				col.bind(ac);
				// Each key column takes a 2-byte column index and 1 order byte, 0 for descending
				// and 1 for ascending; the descending flag of the spec applies to all its columns.
				ByteCodec.writeInt(ac.index, index, i, 2);
				i += 2;
				ByteCodec.writeInt(spec.descending ? 0 : 1, index, i, 1);
				i += 1;
			}
			// unused key column slots
			for (int k = indexColumns.length; k < 10; k++) {
				// Empty slots are filled up to 10, so the page reference always starts at byte 30
				// of the slot area.
				ByteCodec.writeInt(0xFFFF, index, i, 3);
				i += 3;
			}

			// A blank index page is written at the current page count, which puts it at a new page
			// number b at the end of the store.
			byte[] a = IndexPage.buildIndexPage(t, (byte) 0x4, 0, 0, 0, 0, (short) 0);
			int b = catalog.readPageCount(getStore(), table_columns.password);
			getStore().writeAt(b * catalog.pageSize, a);

			// One data page is found or made for the first spec and reused for later specs' header
			// records.
			if (pIndex == null) {
				pIndex = TableDefinition2.findOrCreatePage(pIndex, t, catalog, getStore(), table_columns.password);
			}

			// The returned pointer is packed into 4 bytes: the 1-byte offset first, then the
			// 3-byte page reference.
			byte[] pIndices = pIndex.insertRecord(t.buildPageHeader(b), false, getStore(), table_columns.password);
			int a1 = TableDefinition2.readPageOffset(pIndices);
			int a2 = TableDefinition2.readPageRef(pIndices);
			byte[] b1 = new byte[4];
			b1[0] = (byte) a1;
			ByteCodec.writeInt(a2, b1, 1, 3);
			ByteUtil.copy(b1, 0, index, i, 4);
			i += 4;

			ByteCodec.writeInt(b, index, i, 4);
			i += 4;

			if (catalog.formatVersion == 1) {
				ByteCodec.writeInt(0, index, i, 4);
				i += 4;
			}
			// Unique (2) and primary (3) keys get a flag byte of 137, every other index 128.
			if (spec.keyType == 2 || spec.keyType == 3) {
				ByteCodec.writeInt(128 + 9, index, i, 1);
			} else {
				ByteCodec.writeInt(128, index, i, 1);
			}

			// In format 0 the flag byte is the last byte and i is not advanced after it, so the
			// entry ends at 39 bytes; format 1 goes on with 5 zero bytes to reach 52.
			if (catalog.formatVersion == 1) {
				i += 1;
				ByteCodec.writeLong(0L, index, i, 5);
			}

			out_index1.write(index);

			int v1 = 0;
			// Pairs of width and value for buildRecord; the index numbers follow on from the
			// table's current counts, so with 3 indexes the specs get 3, 4, and so on.
			int[][] v2 = new int[][] {
					{ 4, ByteCodec.readInt(t.pageData, 12, 4) },
					{ 4, t.indexCount + m },
					{ 4, t.indexDefCount + m },
					{ 1, v1 },
					{ 4, -1 },
					{ 4, 0 },
					{ 2, 1028 },
					{ 1, (spec.keyType == 3 ? 1 : 0) },
					{ 4, 0 }
			};

			// Format 0 zeroes the width of the first and last entries, which makes buildRecord
			// skip them: the record is 20 bytes instead of 28.
			if (this.catalog.formatVersion == 0) {
				v2[0][0] = 0;
				v2[8][0] = 0;
			}

			out_index2.write(buildRecord(v2));

			byte[] v3;
			// Format 0 names are encoded with the password and carry a 1-byte length; format 1
			// names use Page.encodeString and a 2-byte length.
			if (this.catalog.formatVersion == 0) {
				v3 = StringCodec.encode(spec.getName(table_columns.password), table_columns.password);
				out_index3.writeByte((byte) v3.length);
			} else {
				v3 = Page.encodeString(spec.getName(table_columns.password));
				out_index3.writeShort((short) v3.length);
			}
			out_index3.write(v3);
			// Each new index also takes an empty entry of 8 bytes (format 0) or 12 bytes in the
			// index definition section.
			byte c2[] = new byte[t.formatVersion == 0 ? 8 : 12];
			out_int.write(c2);
		}

		DataBuffer result = new DataBuffer();
		result.write(table1);
		result.append(out_int);

		result.append(out_columns);

		result.append(out_index1);

		result.append(out_index2);

		result.append(out_index3);
		result.write(table2);

		// Together these two ints add 8 bytes, so the remain value that writeRecord stores, the
		// length minus 8, equals the length before the padding.
		result.writeInt(0);

		result.writeInt(0);

		// The index count and the index definition count are overwritten in the header, each
		// raised by the number of new specs.
		int avg_len_off = t.formatVersion == 0 ? 27 : 47;
		result.putInt(avg_len_off, t.indexCount + specs.length);
		result.putInt(avg_len_off + 4, t.indexDefCount + specs.length);
		writeRecord(t, t.pageNumber, result.toByteArray(), table_columns.password);
		// The new head page is read back into the table's page, first replaced by one of pageSize
		// bytes when it was longer.
		if (t.pageData.length > t.pageSize) {
			t.pageData = new byte[t.pageSize];
		}
		// The rewritten head page is read back and parsed, so t.indexInfo lists the new indexes
		// before they are rebuilt.
		store.readAt(t.pageNumber * t.pageSize, t.pageData);
		t.openTable(catalog, c, store, table_columns.password);

		for (int m = 0; m < specs.length; m++) {
			// The new indexes are taken to be the last encoders, so with 5 encoders and 2 specs, m
			// = 0 rebuilds 4 and m = 1 rebuilds 3.
			int ori = t.indexInfo.encoders.length - m - 1;
			t.indexInfo.rebuildIndex(ori, t, getStore(), table_columns.password);
		}

		AccessDatabaseMetaData conn = null;

		try {
			// Updating the table's DateUpdate in MSysObjects is done on a separate connection; any
			// failure there is printed to standard error and does not undo or fail the index
			// creation.
			conn = openConnection(table_columns, true);
			PreparedStatement preState = conn.prepareStatement("update " + qualifyName(table.getCatalogName(), table.getSchemaName(), "MSysObjects") + " set DateUpdate=Date() where lower(Name)=?;");
			preState.setString(1, table.getTableName().toLowerCase());
			preState.executeUpdate();
			preState.close();
			conn.close();
		} catch (Exception e) {
			e.printStackTrace(System.err);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}

		return specs.length;
	}

	/**
	 * Drops the named indexes from the table's head record by copying every section with only the
	 * entries of kept indexes, renumbering the kept ones from 0. A null list drops every index.
	 * Returns the number of indexes removed, or 0 when nothing matches.
	 */
	protected int dropIndexes(boolean ignore, ColumnMeta table, ObjectVector names, OpenOptions table_columns) throws SQLException {

		CatalogName n = findTable(table.getTableName(), table_columns.password, false);
		if (n == null) {
			throw SQLState.SQLException("Failed to drop index in " + table.getTableName() + " because it doesn't exists.", 212992);
		}
		TableDefinition2 t = openTable(n, table_columns.password);

		// a marks kept indexes, m gives a kept index its new number, and d counts the kept ones.
		int count = t.indexInfo == null ? 0 : t.indexInfo.encoders.length;
		boolean[] a = new boolean[count];

		int d = 0;
		int[] m = new int[count];
		if (names != null) {
			if (t.indexInfo == null) {
				if (!ignore) {
					throw SQLState.SQLException("Failed to drop index in " + table.getTableName() + " because it doesn't have index.", 213252);
				}
			} else {
				// Without ignore, every requested name must match an index, compared without case,
				// or the call fails before any change; with ignore, unknown names are skipped.
				if (!ignore) {
					for (int i = 0; i < names.size(); i++) {
						String s = (String) names.get(i);
						int j = 0;
						for (j = 0; j < t.indexInfo.encoders.length; j++) {
							if (t.indexInfo.encoders[j].getName(table_columns.password).equalsIgnoreCase(s)) {
								break;
							}
						}
						if (j == t.indexInfo.encoders.length) {
							throw SQLState.SQLException("Failed to drop index " + s + " in " + table.getTableName() + " because it doesn't exists.", 213252);
						}
					}
				}
				// keep every index that isn't named
				for (int i = 0; i < t.indexInfo.encoders.length; i++) {
					String s = t.indexInfo.encoders[i].getName(table_columns.password);
					int j = 0;
					for (j = 0; j < names.size(); j++) {
						if (s.equalsIgnoreCase((String) names.get(j))) {
							break;
						}
					}
					// For example, encoders P, X and Y with names ["x"] give a = [true, false,
					// true], m = [0, -, 1] and d = 2, so the method returns 1.
					if (j == names.size()) {
						a[i] = true;
						m[i] = d;
						d++;
					}
				}
			}
		}

		// Rewrites only when some index goes; if every index is kept, or the table has none,
		// nothing is written and 0 is returned.
		if ((t.indexInfo == null) ? false : (d != t.indexInfo.encoders.length)) {

			byte table1[] = ByteUtil.subArray(t.pageData, 0, TableDefinition2.headerOffset(t));
			DataBuffer out_int = new DataBuffer();
			DataBuffer out_columns = new DataBuffer();
			DataBuffer out_index1 = new DataBuffer();
			DataBuffer out_index2 = new DataBuffer();
			DataBuffer out_index3 = new DataBuffer();
			int memo = TableDefinition2.getMemoSize(t);
			byte[] table2 = ByteUtil.subArray(t.pageData, t.dataPageRef - memo, memo);

			int offset = table1.length;
			int size = TableDefinition2.indexDefsSize(t);
			// Fixed-size entries are copied by position: entry i of the definition section is 8 or
			// 12 bytes, and entry i of the index table is 39 or 52 bytes, from the section start.
			int unit = t.formatVersion == 0 ? 8 : 12;
			for (int i = 0; t.indexInfo != null && i < t.indexInfo.encoders.length; i++) {
				if (a[i]) {
					out_int.write(t.pageData, offset + unit * i, unit);
				}
			}
			offset += size;
			size = TableDefinition2.columnDefsSize(t);
			out_columns.write(t.pageData, offset, size);
			offset += size;
			size = TableDefinition2.columnNamesSize(t, offset);
			out_columns.write(t.pageData, offset, size);
			offset += size;
			size = TableDefinition2.indexTableSize(t);
			unit = t.formatVersion == 0 ? 39 : 52;
			for (int i = 0; t.indexInfo != null && i < t.indexInfo.encoders.length; i++) {
				if (a[i]) {
					out_index1.write(t.pageData, offset + unit * i, unit);
				}
			}
			offset += size;

			// The meta section is rebuilt rather than copied, and offset still moves past its old
			// size to reach the names.
			unit = TableDefinition2.indexMetaSize(t);

			for (int i = 0; t.indexInfo != null && i < t.indexInfo.encoders.length; i++) {
				if (a[i]) {
					IndexDefinition spec = t.indexInfo.encoders[i];
					// Both number fields take the new number m[i], so the kept indexes are
					// numbered 0 to d-1 with no gaps.
					int[][] v2 = new int[][] {
							{ 4, ByteCodec.readInt(t.pageData, 12, 4) },
							{ 4, m[i] },
							{ 4, m[i] },
							{ 1, 0 },
							{ 4, -1 },
							{ 4, 0 },
							{ 2, 1028 },
							{ 1, (spec.keyType == 3 ? 1 : 0) },
							{ 4, 0 }
					};

					if (this.catalog.formatVersion == 0) {
						v2[0][0] = 0;
						v2[8][0] = 0;
					}

					out_index2.write(buildRecord(v2));
				}
			}
			offset += unit;
			size = TableDefinition2.indexNamesSize(t, offset);
			for (int i = 0; t.indexInfo != null && i < t.indexInfo.encoders.length; i++) {
				if (a[i]) {
					IndexDefinition spec = t.indexInfo.encoders[i];
					byte[] v3;
					if (this.catalog.formatVersion == 0) {
						v3 = StringCodec.encode(spec.getName(table_columns.password), table_columns.password);
						out_index3.writeByte((byte) v3.length);
					} else {
						v3 = Page.encodeString(spec.getName(table_columns.password));
						out_index3.writeShort((short) v3.length);
					}
					out_index3.write(v3);
				}
			}
			offset += size;

			DataBuffer result = new DataBuffer();
			result.write(table1);
			result.append(out_int);
			result.append(out_columns);
			result.append(out_index1);
			result.append(out_index2);
			result.append(out_index3);
			result.write(table2);
			result.writeInt(0);
			result.writeInt(0);

			// Both header counts become d, the number of indexes kept.
			int avg_len_off = t.formatVersion == 0 ? 27 : 47;
			result.putInt(avg_len_off, d);
			result.putInt(avg_len_off + 4, d);
			writeRecord(t, t.pageNumber, result.toByteArray(), table_columns.password);
			// The rewrite is read back and reparsed, so t describes only the kept indexes from
			// here on.
			if (t.pageData.length > t.pageSize) {
				t.pageData = new byte[t.pageSize];
			}
			store.readAt(t.pageNumber * t.pageSize, t.pageData);
			t.openTable(catalog, n, store, table_columns.password);

			AccessDatabaseMetaData conn = null;

			try {
				conn = openConnection(table_columns, true);
				PreparedStatement preState = conn.prepareStatement("update " + qualifyName(table.getCatalogName(), table.getSchemaName(), "MSysObjects") + " set DateUpdate=Date() where lower(Name)=?;");
				preState.setString(1, table.getTableName().toLowerCase());
				preState.executeUpdate();
				preState.close();
				conn.close();
			} catch (Exception e) {
				e.printStackTrace(System.err);
			} finally {
				try {
					if (conn != null) {
						conn.close();
					}
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}

			// a.length is the number of indexes before the drop.
			return a.length - d;
		} else {
			return 0;
		}
	}

	/**
	 * Rebuilds indexes of an open table: all of them when names is null, else each named one,
	 * matched without case. Each chosen index page is overwritten with a blank page, written, its
	 * header reread, and then filled again from the table rows. Returns how many indexes were
	 * rebuilt.
	 */
	protected int reindex(AccessTable2 at, String table, ObjectVector names, int lockPolicy, int lockType, OpenOptions open) throws SQLException {
		ConditionEval ins = at.tableData.indexInfo;
		// A table with no indexes is a no-op for a full rebuild but an error when names are given.
		if (ins == null) {
			if (names == null) {
				return 0;
			} else {
				throw SQLState.SQLException("Failed to reindex " + table + " because it hasn't any index expressions.", 393216);
			}
		}
		int[] indices;
		if (names == null) {
			indices = new int[ins.encoders.length];
			for (int i = 0; i < indices.length; i++) {
				indices[i] = i;
			}
		} else {
			indices = new int[names.size()];
			for (int i = 0; i < names.size(); i++) {
				int j = 0;
				for (j = 0; j < ins.encoders.length; j++) {
					if (ins.encoders[j].getName(open.password).equalsIgnoreCase((String) names.get(i))) {
						indices[i] = j;
						break;
					}
				}
				// j only reaches the encoder count when no name matched, so any unknown name fails
				// before pages change.
				if (j >= ins.encoders.length) {
					throw SQLState.SQLException("Failed to reindex " + names.get(i) + " because it isn't an index name of " + table + ".", 393216);
				}
			}
		}
		// The lock level is raised to 1 for the rebuild and restored to lockPolicy in the finally
		// block, even when the rebuild throws.
		at.changeLockLevel(lockPolicy, 1);
		try {
			at.setAccessMode(1);
			// One blank image is built once and copied over the start of each chosen index page.
			byte[] blankIndex = IndexPage.buildIndexPage(at.tableData, (byte) 0x4, 0, 0, 0, 0, (short) 0);
			for (int i = 0; i < indices.length; i++) {
				System.arraycopy(blankIndex, 0, ins.indexPages[indices[i]].pageData, 0, blankIndex.length);
				ins.indexPages[indices[i]].writePage(getStore());
				ins.indexPages[indices[i]].readHeader(getStore(), open.password);
				ins.rebuildIndex(indices[i], at.tableData, getStore(), open.password);
			}
		} finally {
			at.changeLockLevel(1, lockPolicy);
		}
		return indices.length;
	}

	/** Each entry is {byte width, value}; entries with width 0 are skipped. */
	protected static byte[] buildRecord(int[][] s) {
		// Total size is the sum of the widths; for example {{1, 5}, {2, 300}, {0, 7}} makes a
		// 3-byte record holding 5 in one byte and 300 in two, and the width-0 entry adds nothing.
		int count = 0;
		for (int i = 0; i < s.length; i++) {
			count += s[i][0];
		}
		byte[] writer = new byte[count];
		int i = 0;
		for (int m = 0; m < s.length; m++) {
			if (s[m][0] != 0) {
				ByteCodec.writeInt(s[m][1], writer, i, s[m][0]);
				i += s[m][0];
			}
		}
		return writer;
	}

	/**
	 * decCode goes only into format 1 entries, as the 4 bytes after the first byte; both callers
	 * pass the same value, 0x659 being 1625.
	 */
	private byte[] buildColumnDef(int format, int decCode, AccessColumn a) {
		// Format 0 entries are 1+2+2+2+2+1+1+2+1+2+2 = 18 bytes, and format 1 entries are
		// 1+4+2+2+2+1+1+2+1+1+4+2+2 = 25. alterTable copies definitions in these units. Precision
		// and scale come from the column only for types 2 and 3; other types get 4 and 8. The flag
		// byte is 2, or 3 for hidden columns, plus 4 for auto-number.
		int[][] value = (format == 0) ? new int[][] {
				{ 1, a.scale },
				{ 2, a.index },
				{ 2, a.length },
				{ 2, a.tableIndex },
				{ 2, 0x0 },
				{ 1, (a.getType() != 2 && a.getType() != 3 ? 4 : a.getPrecision()) },
				{ 1, (a.getType() != 2 && a.getType() != 3 ? 8 : a.getScale()) },
				{ 2, 936 },
				{ 1, (a.hidden ? 3 : 2) + (a.isAutoIncrement() ? 4 : 0) },
				{ 2, a.id },
				{ 2, a.getSize() }
		} : new int[][] {
				{ 1, a.scale },
				{ 4, decCode },
				{ 2, a.index },
				{ 2, a.length },
				{ 2, a.tableIndex },
				{ 1, (a.getType() != 2 && a.getType() != 3 ? 4 : a.getPrecision()) },
				{ 1, (a.getType() != 2 && a.getType() != 3 ? 8 : a.getScale()) },
				{ 2, 0x0 },
				{ 1, (a.hidden ? 3 : 2) + (a.isAutoIncrement() ? 4 : 0) },
				{ 1, a.unicodeCompression ? 1 : 0 },
				{ 4, 0x0 },
				{ 2, a.id },
				{ 2, a.getSize() }
		};
		return buildRecord(value);
	}

	/**
	 * Drops a table by removing its MSysObjects rows over SQL, after checking that it exists as a
	 * type 1 object and is not flagged as a system table. Returns the number of rows deleted, or 0
	 * when the table is missing and ignore is set.
	 */
	protected int dropTable(boolean ignore, ColumnMeta meta, int openIndexFlag, OpenOptions table_columns) throws SQLException {
		Connection conn = null;
		PreparedStatement preState = null;
		try {
			conn = openConnection(table_columns, true);
			preState = conn.prepareStatement("select flags from " + qualifyName(meta.getCatalogName(), meta.getSchemaName(), "MSysObjects") + " where lower(name)=? and TYPE=1");
			preState.setString(1, meta.getTableName().toLowerCase());
			ResultSet exists = preState.executeQuery();
			if (!exists.next()) {
				if (ignore) {
					return 0;
				}
				throw SQLState.SQLException("Failed to drop table " + meta + " because it doesn't exists.", 212992);
			}
			// Any flag bit in 0x80000002 marks the table as a system table, which is never
			// dropped.
			if ((exists.getInt(1) & 0x80000002) != 0) {
				throw SQLState.SQLException("Failed to drop table " + meta + " because it is a system table.", 270338);
			}
			exists.close();
			// The table is opened in mode 1 and, when an AccessTable2 comes back, unlocked and
			// closed before its catalog row goes.
			Object opened = AccessTable2.openTable(openIndexFlag, dbFile, meta.getTableName(), 1, table_columns);
			if (opened instanceof AccessTable2) {
				((AccessTable2) opened).unlock(1, -1);
				((AccessTable2) opened).close();
			}
			// The delete matches on the lower-cased name alone, without the type filter used in
			// the check above.
			preState = conn.prepareStatement("delete from " + qualifyName(meta.getCatalogName(), meta.getSchemaName(), "MSysObjects") + " where lower(name)=?");
			preState.setString(1, meta.getTableName().toLowerCase());
			int deleted = preState.executeUpdate();
			if (deleted > 0) {
				// The catalog pages are reread only when a row was deleted, so later lookups no
				// longer see the table.
				catalog.reloadPage(getStore(), table_columns.password);
			}
			return deleted;
		} finally {
			closeQuietly(null, preState, conn);
		}
	}

	/**
	 * Creates a table: checks the name is free, builds the head record from the column list,
	 * writes it to a new page, registers the table in MSysObjects and MSysAces, and then creates
	 * the primary and unique indexes with one CREATE INDEX statement. indices[0] lists the column
	 * positions of the primary key and indices[1] those of single-column unique keys; either may
	 * be null. Returns 1, or 0 when the table exists and ignore is set.
	 */
	protected int createTable(boolean ignore, ColumnMeta meta, ObjectVector columns, int[][] indices, OpenOptions table_columns) throws SQLException {
		PreparedStatement preState = null;
		Connection conn = null;
		try {
			conn = openConnection(table_columns, true);
			// Existence is checked only among objects whose ParentId is the catalog's tables page.
			preState = conn.prepareStatement("select * from " + qualifyName(meta.getCatalogName(), meta.getSchemaName(), "MSysObjects") + " where ParentId=" + catalog.tablesPage + " and lower(name)=?;");
			preState.setString(1, meta.getTableName().toLowerCase());
			ResultSet exists = preState.executeQuery();
			if (exists.next()) {
				closeQuietly(exists, preState, conn);
				if (ignore) {
					return 0;
				}
				throw SQLState.SQLException("Failed to create table " + meta + " because it exists.", 786710);
			}
			exists.close();

			DataBuffer safe = new DataBuffer(catalog.pageSize);

			int hiddenCount = 0;
			int unhiddenCount = 0;
			int id = 0;
			AccessColumn c[], a;
			Object cs;
			byte[] table;
			c = new AccessColumn[columns.size()];
			// Columns are given positions i and i + 1. Hidden columns get byte offsets that grow
			// by each size, the others a running count: sizes 4 and 8 hidden with two others
			// between give ids 0 and 4 and lengths 0 and 1.
			for (int i = 0; i < columns.size(); i++) {
				cs = columns.get(i);
				if (cs instanceof AccessColumn) {
					a = new AccessColumn((AccessColumn) cs);
				} else {
					a = new AccessColumn();
					ColumnType.describeColumn(catalog.formatVersion, a, (ColumnSpec) cs, table_columns.password);
				}
				a.index = i;
				a.tableIndex = i + 1;
				if (a.hidden) {
					a.id = id;
					id += a.getSize();
				} else {
					a.length = unhiddenCount++;
				}
				c[i] = a;
				if (c[i].hidden) {
					hiddenCount++;
				}
			}
			// The template gets the column count and the hidden column count; each column
			// definition and then each display name is added after it.
			table = TableDefinition2.buildPageTemplate(catalog, c.length, hiddenCount, 0);
			DataBuffer out_columns = new DataBuffer();
			for (int i = 0; i < c.length; i++) {
				out_columns.write(buildColumnDef(catalog.formatVersion, 0x659, c[i]));
			}
			for (int i = 0; i < c.length; i++) {
				String txt = c[i].getDisplayName();
				byte[] sText;
				if (this.catalog.formatVersion == 0) {
					sText = StringCodec.encode(txt, table_columns.password);
					out_columns.writeByte((byte) sText.length);
				} else {
					sText = Page.encodeString(txt);
					out_columns.writeShort((short) sText.length);
				}
				out_columns.write(sText);
			}
			// The store is switched to access mode 3 before any page is written.
			setAccessMode(3);
			// Two zero-filled records, 133 bytes in format 0 or 69 in format 1, are put on data
			// pages; pointers to them are patched into the header below.
			byte[] initIndexData = new byte[catalog.formatVersion == 0 ? 133 : 69];
			AccessDataPage pData = TableDefinition2.findOrCreatePage(null, null, catalog, getStore(), table_columns.password);
			byte[] pDatas = pData.insertRecord(initIndexData, false, getStore(), table_columns.password);
			AccessDataPage pColumns = TableDefinition2.findOrCreatePage(pData, null, catalog, getStore(), table_columns.password);
			byte[] pColumnss = pColumns.insertRecord(initIndexData, false, getStore(), table_columns.password);
			// Fixed-length columns add their two record pointers after the names, and a -1 short
			// ends the list.
			writeColumnSpecs(out_columns, pColumns, c, table_columns);
			out_columns.writeShort(-1);
			safe.write(table);
			safe.append(out_columns);
			int lastRef = -1;
			// The three zero ints add 12 bytes at the end of the record.
			safe.writeInt(0);
			safe.writeInt(0);
			safe.writeInt(0);
			byte[] table_unknown = safe.toByteArray();
			byte[] dataPage = new byte[4];
			// Each pointer is 4 bytes, a 1-byte offset and a 3-byte page reference; the first goes
			// at header offset 35 (format 0) or 55, the second at 39 or 59.
			ByteCodec.writeInt(TableDefinition2.readPageOffset(pDatas), dataPage, 0, 1);
			ByteCodec.writeInt(TableDefinition2.readPageRef(pDatas), dataPage, 1, 3);
			ByteUtil.copy(dataPage, table_unknown, (catalog.formatVersion == 0) ? 35 : 55);
			ByteCodec.writeInt(TableDefinition2.readPageOffset(pColumnss), dataPage, 0, 1);
			ByteCodec.writeInt(TableDefinition2.readPageRef(pColumnss), dataPage, 1, 3);
			ByteUtil.copy(dataPage, table_unknown, (catalog.formatVersion == 0) ? 39 : 59);
			// With no table and id -1, writeRecord puts the record on a new page and returns its
			// number, which is used as the table's Id.
			int id_ = writeRecord(null, -1, table_unknown, table_columns.password);
			preState.close();
			// ParentId ties the new row to the tables page that the existence check above
			// searched.
			preState = conn.prepareStatement("insert into " + qualifyName(meta.getCatalogName(), meta.getSchemaName(), "MSysObjects") + "(Id,ParentId,Type,DateCreate,DateUpdate,Flags,Name,Owner,LvProp) values (" + id_ + "," + catalog.tablesPage + ",1,date(),date(),0,?,?,?)");
			preState.setString(1, meta.getTableName());
			preState.setBytes(2, new byte[] { -7, 'G' });
			preState.setBytes(3, catalog.encodeProperties(c, table_columns.password));
			preState.executeUpdate();
			// The new object gets one MSysAces row for each row held by the tables page, with the
			// same SID, ACM 1048575 and FINHERITABLE false.
			preState.executeUpdate("insert into " + qualifyName(meta.getCatalogName(), meta.getSchemaName(), "MSysAces") + "(ObjectId,SID,ACM,FINHERITABLE) SELECT " + id_ + ",SID,1048575,FALSE "
					+ " FROM " + qualifyName(meta.getCatalogName(), meta.getSchemaName(), "MSysACEs") + " WHERE  OBJECTID= " + catalog.tablesPage);
			// The catalog pages are reread so the new table can be found before its indexes are
			// made.
			catalog.reloadPage(getStore(), table_columns.password);
			ObjectVector primary_columns;
			ObjectVector unique_columns;
			if (indices == null || indices[0] == null) {
				primary_columns = null;
			} else {
				primary_columns = new ObjectVector(indices[0].length);
				for (int j = 0; j < indices[0].length; j++) {
					primary_columns.add(((Column) columns.get(indices[0][j])).getDisplayName());
				}
			}
			if (indices == null || indices[1] == null) {
				unique_columns = null;
			} else {
				unique_columns = new ObjectVector(indices[1].length);
				for (int j = 0; j < indices[1].length; j++) {
					unique_columns.add(((Column) columns.get(indices[1][j])).getDisplayName());
				}
			}
			if (primary_columns != null || unique_columns != null) {
				ObjectVector name = new ObjectVector();
				ObjectVector define = new ObjectVector();
				// A multi-column primary key is one index named after its columns joined by "_",
				// for example "A_B" defined as "A"+"B" PRIMARY KEY.
				if (primary_columns != null) {
					String str = "";
					String defines = "";
					for (int j = 0; j < primary_columns.size(); j++) {
						if (j > 0) {
							str += "_";
							defines += "+";
						}
						str += primary_columns.get(j);
						defines += "\"" + primary_columns.get(j) + "\"";
					}
					name.add("\"" + str + "\"");
					define.add(defines + " PRIMARY KEY");
				}
				// Each unique column becomes its own index named after the column; for columns Id
				// as the primary key and Code as unique, the statement reads CREATE INDEX
				// "Id","Code" ON "T" ("Id" PRIMARY KEY,"Code" UNIQUE );
				if (unique_columns != null) {
					for (int j = 0; j < unique_columns.size(); j++) {
						name.add("\"" + unique_columns.get(j) + "\"");
						define.add("\"" + unique_columns.get(j) + "\"" + " UNIQUE");
					}
				}
				if (define.size() > 0) {
					StringBuffer sql = new StringBuffer();
					sql.append("CREATE INDEX ");
					for (int j = 0; j < name.size(); j++) {
						if (j > 0) {
							sql.append(',');
						}
						sql.append((String) name.get(j));
					}
					sql.append(" ON ");
					sql.append(qualifyName(meta.getCatalogName(), meta.getSchemaName(), "\"" + meta.getTableName() + "\""));
					sql.append(" (");
					for (int j = 0; j < define.size(); j++) {
						if (j > 0) {
							sql.append(',');
						}
						sql.append((String) define.get(j));
					}
					sql.append(" );");
					preState.executeUpdate(sql.toString());
				}
			}
			return 1;
		} finally {
			closeQuietly(null, preState, conn);
		}
	}

	/**
	 * Writes a record that may span several pages; overflow pages are written
	 * from the tail backwards and chained through the 4 bytes at offset 4.
	 */
	private int writeRecord(TableDefinition2 s, int id, byte[] const_query_catalog, String password) throws SQLException {
		// Only two call shapes are accepted: no table with id -1, which writes to a new page, or a
		// table with id equal to its own page number, which rewrites that record.
		if ((id < 0 && s != null) || (id > 0 && s == null) || (id > 0 && id != s.pageNumber)) {
			throw SQLState.SQLException("call parameter error ", 217353);
		}
		int b = 0;
		// Each overflow page carries pageSize - 8 data bytes after its 8-byte header; remain, the
		// length minus 8, is stored in the head page at bytes 8 to 11.
		int step = catalog.pageSize - 4 * 2;
		boolean first = true;
		int remain = const_query_catalog.length - 4 * 2;
		int cnt = 0;
		IntList bs = null;
		if (s != null) {
			bs = s.usedPages;
		}
		// Chunks are cut from the tail. With pageSize 4096 and 10000 bytes, the first pass takes
		// bytes 8184 to 9999 (1816 bytes) and stores 2280 at byte 2, the second takes 4096 to 8183
		// (4088 bytes), and the head keeps bytes 0 to 4095.
		while (const_query_catalog.length > catalog.pageSize) {
			byte[] a = new byte[catalog.pageSize];
			a[0] = 0x2;
			a[1] = 0x1;

			int c = step;
			int beg = (const_query_catalog.length - 1 - catalog.pageSize);
			int end = (const_query_catalog.length - 1);
			beg = beg / c * c + catalog.pageSize;
			int len = end - beg + 1;
			ByteUtil.copy(const_query_catalog, beg, a, 4 * 2, len);
			// Each page points to the page written before it, and the first one written holds 0,
			// so the chain runs head, then the middle, then the tail.
			ByteCodec.writeInt(b, a, 4, 4);

			if (first) {
				ByteCodec.writeInt(catalog.pageSize - len, a, 2, 2);
				first = false;
			}

			// A rewrite reuses the table's recorded overflow pages in order, and only gets new
			// page numbers once they run out.
			if (id >= 0 && (bs.size() > cnt)) {
				b = bs.get(cnt);
			} else {
				b = catalog.readPageCount(getStore(), password);
			}
			getStore().writeAt(b * catalog.pageSize, a);
			const_query_catalog = ByteUtil.subArray(const_query_catalog, 0, beg);
			cnt++;
		}
		byte[] a = new byte[catalog.pageSize];
		// The head page gets the first pageSize bytes or fewer, but bytes 4 to 11 are overwritten
		// by the next page number and by remain.
		ByteUtil.copy(const_query_catalog, a, 0);
		ByteCodec.writeInt(b, a, 4, 4);
		if (catalog.formatVersion == 1) {
			ByteCodec.writeInt(catalog.pageSize - const_query_catalog.length, a, 2, 2);
		}
		ByteCodec.writeInt(remain, a, 8, 4);
		// For a new record the head page number is taken only after all overflow pages have their
		// numbers.
		if (id == -1) {
			id = catalog.readPageCount(getStore(), password);
		}
		getStore().writeAt(id * catalog.pageSize, a);
		return id;
	}

	/**
	 * For each fixed-length column, writes its 2-byte column index followed by pointers to two new
	 * zero-filled records, each a 1-byte offset and a 3-byte page reference. findOrCreatePage is
	 * called again before each insert, starting from the page passed in or from null.
	 */
	private void writeColumnSpecs(DataBuffer out_columns, AccessDataPage pData, AccessColumn[] c, OpenOptions table_columns) throws SQLException {
		for (int i = 0; i < c.length; i++) {
			AccessColumn a = c[i];
			if (a.fixedLength) {
				byte[] b = new byte[4];
				byte[] table_unknown = new byte[catalog.formatVersion == 0 ? 133 : 69];
				out_columns.writeShort((short) a.index);
				pData = TableDefinition2.findOrCreatePage(pData, null, catalog, getStore(), table_columns.password);
				byte[] pDatas = pData.insertRecord(table_unknown, false, getStore(), table_columns.password);
				ByteCodec.writeInt(TableDefinition2.readPageOffset(pDatas), b, 0, 1);
				ByteCodec.writeInt(TableDefinition2.readPageRef(pDatas), b, 1, 3);
				out_columns.write(b);
				pData = TableDefinition2.findOrCreatePage(pData, null, catalog, getStore(), table_columns.password);
				pDatas = pData.insertRecord(table_unknown, false, getStore(), table_columns.password);
				ByteCodec.writeInt(TableDefinition2.readPageOffset(pDatas), b, 0, 1);
				ByteCodec.writeInt(TableDefinition2.readPageRef(pDatas), b, 1, 3);
				out_columns.write(b);
			}
		}
	}

	/**
	 * Applies, in this order, column renames (119), column adds (117), column drops (74), column
	 * changes (121) and a table rename (78). Every rewrite is written back and reloaded through
	 * writeHeader before the next step, because later steps compute offsets from t. Returns 1, the
	 * result of dropTable when every column is dropped, or the number of rows renamed.
	 */
	protected int alterTable(ColumnMeta meta, SlotMap actions, int openIndexFlag, OpenOptions table_columns) throws SQLException {
		PreparedStatement preState = null;
		AccessDatabaseMetaData conn = null;
		SessionContext data = null;
		try {
			conn = openConnection(table_columns, true);
			// The table is acquired first so that views and linked tables, which are not
			// AccessTable, fail before anything is changed.
			data = conn.acquireTable(107, meta, 1, 0, false);
			if (!(data instanceof AccessTable)) {
				throw SQLState.SQLException("You can't alter table for VIEW or LINKED TABLE.", 393216);
			}
			preState = conn.prepareStatement("select * from " + qualifyName(meta.getCatalogName(), meta.getSchemaName(), "MSysObjects") + " where ParentId=" + catalog.tablesPage + " and lower(name)=?;");
			preState.setString(1, meta.getTableName().toLowerCase());
			ResultSet exists = preState.executeQuery();
			if (!exists.next()) {
				closeQuietly(exists, preState, conn);
				throw SQLState.SQLException("Failed to alter table " + meta + " because it doesn't exist.", 212992);
			}
			exists.close();
			AccessColumn col;
			byte[] sText;
			CatalogName n = findTable(meta.getTableName(), table_columns.password, false);
			if (n == null) {
				throw SQLState.SQLException("Failed to drop index in " + meta.getTableName() + " because it doesn't exists.", 212992);
			}
			// t is the parsed table that each step below reads offsets from and reopens after its
			// rewrite.
			TableDefinition2 t = openTable(n, table_columns.password);
			try {
				int d, index, id;

				ObjectVector denaliArr = (ObjectVector) actions.get(119);
				if (denaliArr != null) {
					// index is where the column names start, after the header, the index
					// definitions and the column definitions; d is the size of the names block.
					index = TableDefinition2.headerOffset(t);
					index += TableDefinition2.indexDefsSize(t);
					index += TableDefinition2.columnDefsSize(t);
					d = TableDefinition2.columnNamesSize(t, index);

					// Each pair holds the old name and then the new one; every rename is applied
					// to the parsed columns before anything is written, so a bad name fails before
					// the rewrite.
					for (int i = 0; i < denaliArr.size(); i++) {
						String[] txts = (String[]) denaliArr.get(i);
						col = t.getColumnByName(txts[0], table_columns.password);
						if (col == null) {
							throw SQLState.SQLException("Invalid column: " + txts[0], 213249);
						}
						col.setName(txts[1]);
					}
					DataBuffer save = new DataBuffer();
					save.write(t.pageData, 0, index);
					// The names are rewritten in the on-page order of the definitions, which
					// readColumnSize and findColumnByPage map to entries of t.columns.
					for (int i = 0; i < t.fieldCount; i++) {
						int ptr = TableDefinition2.readColumnSize(t, i);
						int j = t.findColumnByPage(ptr);
						col = t.columns[j];
						if (this.catalog.formatVersion == 0) {
							sText = StringCodec.encode(col.getName(table_columns.password), table_columns.password);
							save.writeByte((byte) sText.length);
						} else {
							sText = Page.encodeString(col.getName(table_columns.password));
							save.writeShort((short) sText.length);
						}
						save.write(sText);
					}
					// Everything after the old names, up to dataPageRef, is copied as it stands.
					save.write(t.pageData, index + d, t.dataPageRef - (index + d));
					save.writeInt(0);
					save.writeInt(0);
					writeRecord(t, t.pageNumber, save.toByteArray(), table_columns.password);

					if (t.pageData.length > t.pageSize) {
						t.pageData = new byte[t.pageSize];
					}
					store.readAt(t.pageNumber * t.pageSize, t.pageData);
					t.openTable(catalog, n, store, table_columns.password);
				}

				ObjectVector adds = (ObjectVector) actions.get(117);
				if (adds != null) {
					index = TableDefinition2.headerOffset(t);
					index += TableDefinition2.indexDefsSize(t);
					index += TableDefinition2.columnDefsSize(t);
					d = TableDefinition2.columnNamesSize(t, index);

					AccessColumn newColumns[] = new AccessColumn[adds.size()];
					for (int i = 0; i < adds.size(); i++) {
						Object obj = adds.get(i);
						if (obj instanceof AccessColumn) {
							newColumns[i] = new AccessColumn((AccessColumn) obj);
						} else {
							newColumns[i] = new AccessColumn();
							ColumnType.describeColumn(catalog.formatVersion, newColumns[i], (ColumnSpec) obj, table_columns.password);
						}
						if (t.getColumnByName(newColumns[i].getDisplayName(), table_columns.password) != null) {
							throw SQLState.SQLException("Refuse to add an existed column " + newColumns[i].getName(table_columns.password), 213249);
						}
						// New columns go after the existing ones: with 5 columns, 3 variable
						// columns and 5 fields, adding 2 gives positions 5 and 6, table indexes 6
						// and 7 and lengths 3 and 4, and the counts become 7, 5 and 7.
						newColumns[i].index = t.columnCount + i;
						newColumns[i].tableIndex = t.fieldCount + i + 1;
						newColumns[i].hidden = false;
						newColumns[i].length = t.varColumnCount + i;
					}

					DataBuffer save = new DataBuffer();

					// The copied prefix already ends with the old column definitions, so the new
					// definitions follow them directly, before the old names.
					save.write(t.pageData, 0, index);
					for (int i = 0; i < newColumns.length; i++) {
						save.write(buildColumnDef(this.catalog.formatVersion, 1625, newColumns[i]));
					}
					save.write(t.pageData, index, d);
					for (int i = 0; i < newColumns.length; i++) {
						String data_ = newColumns[i].getDisplayName();
						if (this.catalog.formatVersion == 0) {
							sText = StringCodec.encode(data_, table_columns.password);
							save.writeByte((byte) sText.length);
						} else {
							sText = Page.encodeString(data_);
							save.writeShort((short) sText.length);
						}
						save.write(sText);
					}
					// The copy stops 2 bytes short of dataPageRef, and a -1 short is written after
					// the new columns' record pointers instead.
					save.write(t.pageData, index + d, t.dataPageRef - (index + d) - 2);
					writeColumnSpecs(save, (AccessDataPage) null, newColumns, table_columns);
					save.writeShort(-1);
					save.writeInt(0);
					save.writeInt(0);
					// The column count, the variable column count and the field count are 2-byte
					// values at 21, 23 and 25 in format 0, or 41, 43 and 45 in format 1.
					int offset = t.formatVersion == 0 ? 21 : 41;
					save.putShort(offset, t.columnCount + newColumns.length);
					save.putShort(offset + 2, t.varColumnCount + newColumns.length);
					save.putShort(offset + 4, t.fieldCount + newColumns.length);

					writeRecord(t, t.pageNumber, save.toByteArray(), table_columns.password);

					if (t.pageData.length > t.pageSize) {
						t.pageData = new byte[t.pageSize];
					}
					store.readAt(t.pageNumber * t.pageSize, t.pageData);
					t.openTable(catalog, n, store, table_columns.password);
				}

				ObjectVector drops = (ObjectVector) actions.get(74);
				if (drops != null) {
					int size;
					int dropColumnCount = 0;
					boolean dropcolumn[] = new boolean[t.fieldCount];
					ObjectVector optimize = new ObjectVector();

					// dropcolumn is indexed by column id; naming the same column twice counts it
					// once, and any unknown name fails before changes.
					for (int i = 0; i < drops.size(); i++) {
						String txt = (String) drops.get(i);
						id = t.findColumnByName(txt, table_columns.password);
						if (id < 0) {
							throw SQLState.SQLException("Refuse to drop an inexistent column " + txt, 213249);
						}
						if (!dropcolumn[id]) {
							TableDefinition2.collectIndexNames(optimize, t, id, table_columns.password);
							dropcolumn[id] = true;
							dropColumnCount++;
						}
					}
					// dropping every column drops the table
					if (t.fieldCount == dropColumnCount) {
						// The table key is released before the whole table is dropped in place of
						// a column drop.
						KeyUtil.release(data, -1);
						return dropTable(false, meta, openIndexFlag, table_columns);
					}

					// Indexes that use a dropped column are dropped first; this rewrites and
					// reloads t, so the offsets below are read from the result.
					if (optimize.size() > 0) {
						dropIndexes(true, meta, optimize, table_columns);
					}

					index = TableDefinition2.headerOffset(t) + TableDefinition2.indexDefsSize(t);

					int dataBeg = index + TableDefinition2.columnDefsSize(t);
					d = TableDefinition2.columnNamesSize(t, dataBeg);
					int dataEnd = dataBeg + d;

					DataBuffer save = new DataBuffer();
					save.write(t.pageData, 0, index);
					// Column definitions are 18 bytes in format 0 and 25 in format 1, so
					// definition i is copied from index + size * i when its column is kept.
					size = t.formatVersion == 0 ? 18 : 25;
					for (int i = 0; i < t.fieldCount; i++) {
						int ptr = TableDefinition2.readColumnSize(t, i);
						id = t.findColumnByPage(ptr);
						if (!dropcolumn[id]) {
							save.write(t.pageData, index + size * i, size);
						}
					}
					for (int i = 0; i < t.fieldCount; i++) {
						int ptr = TableDefinition2.readColumnSize(t, i);
						id = t.findColumnByPage(ptr);
						if (!dropcolumn[id]) {
							col = t.columns[id];
							if (this.catalog.formatVersion == 0) {
								sText = StringCodec.encode(col.getName(table_columns.password), table_columns.password);
								save.writeByte((byte) sText.length);
							} else {
								sText = Page.encodeString(col.getName(table_columns.password));
								save.writeShort((short) sText.length);
							}
							save.write(sText);
						}
					}
					int memo = TableDefinition2.getMemoSize(t);
					// The bytes between the names and the memo section are kept; the memo section
					// is rebuilt below from its kept 10-byte entries.
					save.write(t.pageData, dataEnd, t.dataPageRef - dataEnd - memo);
					if (memo > 2) {
						int offset = t.dataPageRef - memo;
						size = 10;
						for (int i = 0; i < t.fieldCount; i++) {
							int ptr = TableDefinition2.readMemoPointer(t, i);
							// A pointer of 65535 ends the memo entries before fieldCount is
							// reached.
							if (ptr == 65535) {
								break;
							}
							id = t.findColumnByPage(ptr);
							if (!dropcolumn[id]) {
								save.write(t.pageData, offset + size * i, size);
							}
						}
					}
					save.writeShort(-1);
					save.writeInt(0);
					save.writeInt(0);
					// Only the field count is lowered, at 25 in format 0 or 45 in format 1.
					save.putShort(t.formatVersion == 0 ? 25 : 45, t.fieldCount - dropColumnCount);

					writeRecord(t, t.pageNumber, save.toByteArray(), table_columns.password);

					if (t.pageData.length > t.pageSize) {
						t.pageData = new byte[t.pageSize];
					}
					store.readAt(t.pageNumber * t.pageSize, t.pageData);
					t.openTable(catalog, n, store, table_columns.password);
				}

				ObjectVector updates = (ObjectVector) actions.get(121);
				if (updates != null) {
					// The new column list is laid out by nullFlag, with null gaps filled in, and a
					// changed column's spec replaces the column at the same slot.
					ObjectVector vary_columns = new ObjectVector(t.columns.length);
					for (int i = 0; i < t.columns.length; i++) {
						while (t.columns[i].nullFlag >= vary_columns.size()) {
							vary_columns.add(null);
						}
						vary_columns.set((t.columns[i].nullFlag), t.columns[i]);
					}
					for (int i = 0; i < updates.size(); i++) {
						ColumnSpec cs = (ColumnSpec) updates.get(i);
						col = t.getColumnByName(cs.getName(), table_columns.password);
						if (col == null) {
							throw SQLState.SQLException("Refuse to modify an inexistent column " + cs.getName(), 213249);
						}
						vary_columns.set(col.nullFlag, cs);
					}

					// rebuild through a temporary table, then swap it in
					ColumnMeta nationalMeta = new ColumnMeta(meta.getCatalogName(), meta.getSchemaName(), "_temp_" + NameGenerator.nextId(), null);
					// The temporary table takes the new column list and no keys; the indexes are
					// added afterwards with the names and keys of the old ones.
					createTable(false, nationalMeta, vary_columns, (int[][]) null, table_columns);

					if (t.indexInfo != null) {
						ObjectVector onDuplicateClauses = new ObjectVector();
						ObjectVector onDuplicateValues = new ObjectVector();
						RowEncoder spec;
						String[] txts;
						String str;
						for (int i = 0; i < t.indexInfo.encoders.length; i++) {
							spec = t.indexInfo.encoders[i];
							onDuplicateClauses.add("\"" + spec.getName(table_columns.password) + "\"");
							txts = t.getIndexColumnNames(spec, table_columns.password);
							// A one-column index is written as "A"; more columns are written as
							// ("A","B"), then followed by UNIQUE or PRIMARY KEY for key types 2
							// and 3 and by DESC when descending.
							if (txts.length == 1) {
								str = "\"" + txts[0] + "\"";
							} else {
								str = "(";
								for (int j = 0; j < txts.length; j++) {
									if (j > 0) {
										str += ",";
									}
									str += "\"" + txts[j] + "\"";
								}
								str += ")";
							}
							switch (spec.keyType) {
							case 2:
								str += " UNIQUE";
								break;
							case 3:
								str += " PRIMARY KEY";
								break;
							}
							if (spec.descending) {
								str += " DESC";
							}
							onDuplicateValues.add(str);
						}
						StringBuffer sb = new StringBuffer();
						sb.append("CREATE INDEX ");
						for (int i = 0; i < onDuplicateClauses.size(); i++) {
							if (i > 0) {
								sb.append(',');
							}
							sb.append((String) onDuplicateClauses.get(i));
						}
						sb.append(" ON ");
						sb.append(qualifyName(nationalMeta.getCatalogName(), nationalMeta.getSchemaName(), "\"" + nationalMeta.getTableName() + "\""));
						sb.append(" (");
						for (int i = 0; i < onDuplicateValues.size(); i++) {
							if (i > 0) {
								sb.append(',');
							}
							sb.append((String) onDuplicateValues.get(i));
						}
						sb.append(" );");
						preState.executeUpdate(sb.toString());
					}

					// The table key is released before rows are copied, the old table dropped and
					// the temporary one renamed to the old name.
					KeyUtil.release(data, -1);

					preState.executeUpdate("insert into " + qualifyName(nationalMeta.getCatalogName(), nationalMeta.getSchemaName(), "\"" + nationalMeta.getTableName() + "\"") + " select * from "
							+ qualifyName(meta.getCatalogName(), meta.getSchemaName(), "\"" + meta.getTableName() + "\""));

					dropTable(false, meta, openIndexFlag, table_columns);

					preState.executeUpdate("rename table " + qualifyName(nationalMeta.getCatalogName(), nationalMeta.getSchemaName(), "\"" + nationalMeta.getTableName() + "\"") + " to " + "\"" + meta.getTableName() + "\"");
				}

			} catch (SQLException a1) {
				// On any failure t is reparsed from the store, so its state matches what was
				// written, and the cause is chained to the new exception.
				t.openTable(catalog, n, store, table_columns.password);
				SQLException a2 = SQLState.SQLException("Failed to alter table " + meta.getTableName() + "! For more information, please use SQLException.getNextException().", 393216);
				a2.setNextException(a1);
				throw a2;
			}

			// Runs after the column steps; only the last element of the list is used as the new
			// name.
			ObjectVector onDuplicateKeyClause = (ObjectVector) actions.get(78);
			if (onDuplicateKeyClause != null) {
				String txts;
				txts = (String) onDuplicateKeyClause.get(onDuplicateKeyClause.size() - 1);
				preState.close();
				preState = conn.prepareStatement("select * from " + qualifyName(meta.getCatalogName(), meta.getSchemaName(), "MSysObjects") + " where ParentId=" + catalog.tablesPage + " and lower(name)=?;");
				preState.setString(1, txts.toLowerCase());
				exists = preState.executeQuery();
				// Renaming to a name already under the tables page fails, as does a table that
				// does not exist.
				if (exists.next()) {
					closeQuietly(exists, preState, conn);
					throw SQLState.SQLException("Failed to rename table " + meta + " to an existent table " + txts + ".", 245760);
				}
				exists.close();
				preState.close();
				preState = conn.prepareStatement("update " + qualifyName(meta.getCatalogName(), meta.getSchemaName(), "MSysObjects") + " set name=? where ParentId=" + catalog.tablesPage
						+ " and lower(name)=?;");
				preState.setString(1, txts);
				preState.setString(2, meta.getTableName().toLowerCase());
				int returned = preState.executeUpdate();
				// The catalog pages are reread only when a row changed, and the updated row count
				// is returned.
				if (returned > 0) {
					catalog.reloadPage(getStore(), table_columns.password);
				}
				return returned;
			}
			return 1;
		} finally {
			// Runs on every exit, including the early return through dropTable.
			KeyUtil.release(data, -1);
			// the shared table predates the change: it is opened anew when next used
			if (data instanceof AccessTable) ((AccessTable) data).getTable().close();
			closeQuietly(null, preState, conn);
		}
	}

	/**
	 * Each call opens a new connection from the url, user, properties and key in the options.
	 * It is read-only unless forAccess is true, which also carries writable over.
	 */
	private static final AccessDatabaseMetaData openConnection(OpenOptions table_columns, boolean forAccess) throws SQLException {
		OpenOptions open = new OpenOptions(table_columns.url, table_columns.user, table_columns.properties, table_columns.dbKey);
		if (forAccess) {
			open.writable = table_columns.writable;
		}
		// A connection opened without forAccess is forced read-only and keeps the default for
		// writable.
		open.forceReadOnly = !forAccess;
		open.path = table_columns.path;
		AccessDatabaseMetaData conn = new AccessDatabaseMetaData(open, open.properties, null);
		// The new connection is opened right away, so callers must close it.
		conn.open(200, conn);
		return conn;
	}

	/**
	 * Closes in result, statement and connection order; nulls are skipped, and any exception is
	 * dropped, which also stops the closes after it.
	 */
	private void closeQuietly(ResultSet rs, Statement stmt, Connection con) {
		try {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (con != null) {
				con.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Single quotes in the name are doubled and the prefix is quoted; for example catalog "c",
	 * schema "s" and name "T" give "c/s".T, catalog "c" alone gives "c".T, and with neither the
	 * name comes back with only its quotes doubled.
	 */
	protected final static String qualifyName(String catalog, String schema, String name) {
		name = name.replace("'", "''");
		if (catalog != null) {
			if (schema == null) {
				schema = catalog;
			} else {
				schema = catalog + '/' + schema;
			}
		}
		if (schema != null) {
			name = ("\"" + schema + "\".") + name;
		}
		return name;
	}

	/**
	 * Brackets an empty name, a name that starts with a digit, or one with a space that does not
	 * already start with "["; for example "Order Total" becomes [Order Total], "2nd" becomes
	 * [2nd], and Name stays as it is.
	 */
	private final static String bracketIdentifier(String a) {
		if (a.length() == 0 || (!a.startsWith("[") && a.indexOf(' ') >= 0) || Character.isDigit(a.charAt(0))) {
			return "[" + a + "]";
		}
		return a;
	}

	protected final static QueryDefinition buildQuery(String a, CatalogName b, AccessDatabase c, OpenOptions table_columns) throws SQLException {
		// The query kind comes from the catalog entry's flag bits: 0, 16 and 128 are selects, 32
		// deletes, 48 updates and 64 inserts; any other value is an error.
		switch (b.flagBits) {
		case 0:
		case 16:
		case 128:
			return buildSelectQuery(a, b, c, table_columns);
		case 32:
			return buildDeleteQuery(a, b, c, table_columns);
		case 48:
			return buildUpdateQuery(a, b, c, table_columns);
		case 64:
			return buildInsertQuery(a, b, c, table_columns);
		}
		throw SQLState.SQLException("Don't know the meaning of " + b.getName(table_columns.password), 40960);
	}

	/**
	 * Turns the MSysQueries rows of one stored query into a select statement. Each row adds one
	 * part by its Attribute code, and the statement is then put together as SELECT, FROM, WHERE,
	 * GROUP BY, HAVING and ORDER BY, or as a union of two parts. hasFlag8 marks a union and
	 * hasFlags6 a pivot query.
	 */
	private final static QueryDefinition buildSelectQuery(String a, CatalogName b, AccessDatabase c, OpenOptions table_columns) throws SQLException {
		AccessDatabaseMetaData row = null;
		Statement stmt = null;
		try {
			row = openConnection(table_columns, false);
			// When this database is not the default catalog, the connection switches to its
			// catalog so the system query rows are read from this file.
			if (!c.dbFile.equals(table_columns.defaultCatalog)) {
				row.setCatalog(c.dbFile.getCatalogName());
			}
			stmt = row.createStatement();
			// Rows come sorted by Attribute, so settings such as the parent name (4) are known
			// before the source tables (5) are read.
			ResultSet rs = stmt.executeQuery("select Attribute,Name1,Name2,Expression,Flag from MSysQueries where ObjectId=" + b.ordinal + " order by Attribute,Order;");
			TableDefinition def = new TableDefinition();
			def.name = a;
			while (rs.next()) {
				int attribute = rs.getInt(1);
				String n1 = rs.getString(2);
				String n2 = rs.getString(3);
				String expression = rs.getString(4);
				int flag = rs.getInt(5);
				switch (attribute) {
				case 1:
					def.flags = flag;
					break;
				case 2:
					def.columnDefs.add(n1);
					break;
				// For a union this only gives the joining word, UNION ALL when flag is 1;
				// otherwise flag bits 2, 8, 16, 32 and 1 add DISTINCT, DISTINCTROW, TOP n, PERCENT
				// and a * output column.
				case 3:
					if (def.hasFlag8()) {
						if (flag == 1) {
							def.definitionText.append("UNION ALL ");
						} else {
							def.definitionText.append("UNION ");
						}
					} else {
						if ((flag & 2) != 0) {
							def.definitionText.append("DISTINCT ");
						} else if ((flag & 8) != 0) {
							def.definitionText.append("DISTINCTROW ");
						}
						if ((flag & 16) != 0) {
							def.definitionText.append("TOP " + n1 + " ");
							if ((flag & 32) != 0) {
								def.definitionText.append("PERCENT ");
							}
						}
						if ((flag & 1) != 0) {
							def.relations.add("*");
						}
					}
					break;
				case 4:
					def.parentName = n1;
					break;
				// aliasNames holds the FROM sources, or the two union parts; a source with a space
				// and no bracket is bracketed, then prefixed with the quoted parent name when
				// there is one.
				case 5:
					if (def.hasFlag8()) {
						def.aliasNames.add(expression);
					} else {
						if (n2 == null) {
							def.columnNames.add(n1);
						} else {
							def.columnNames.add(n2);
						}
						if (n1.indexOf(' ') >= 0 && n1.indexOf('[') < 0) {
							n1 = "[" + n1 + "]";
						}
						if (def.parentName != null) {
							n1 = ("\"" + def.parentName + "\".") + n1;
						}
						if (n2 == null) {
							def.aliasNames.add(n1);
						} else {
							def.aliasNames.add(n1 + " AS " + bracketIdentifier(n2));
						}
					}
					break;
				// relations holds the select list. In a pivot query, flag 2 gives an output column
				// with any table prefix cut at the first dot, flag 0 the pivot value expression
				// (description) and flag 1 the pivot column (comment).
				case 6:
					if (!def.hasFlags6()) {
						if (n1 == null) {
							def.relations.add(expression);
						} else {
							def.relations.add(expression + " AS " + bracketIdentifier(n1));
						}
					} else {
						if (flag == 2) {
							int n = expression.indexOf('.');
							if (n > 0) {
								expression = expression.substring(n + 1);
							}
							def.relations.add(expression);
						} else if (flag == 0) {
							def.description = expression;
						} else if (flag == 1) {
							def.comment = expression;
						}
					}
					break;
				case 7:
					String as[] = new String[4];
					as[0] = n1;
					// Join flag 1 gives INNER JOIN, 2 LEFT JOIN, and any other value RIGHT JOIN.
					as[1] = (flag == 1 ? "INNER" : (flag == 2) ? "LEFT" : "RIGHT") + " JOIN";
					as[2] = n2;
					as[3] = expression;
					def.foreignKeys.add(as);
					break;
				case 8:
					// Double quotes in the WHERE text become single quotes; typeName holds the
					// WHERE clause, constraints GROUP BY, catalogName HAVING and indexes ORDER BY.
					if (expression.indexOf('"') >= 0) {
						expression = expression.replace("\"", "'");
					}
					def.typeName = expression;
					break;
				case 9:
					if (!def.hasFlags6() || flag == 2) {
						def.constraints.add(expression);
					}
					break;
				case 10:
					def.catalogName = expression;
					break;
				case 11:
					// An n1 of D, in any case, makes the ORDER BY item descending.
					if ("D".equalsIgnoreCase(n1)) {
						def.indexes.add(expression + " DESC");
					} else {
						def.indexes.add(expression);
					}
					break;
				}
			}

			StringBuffer sql = new StringBuffer(250);

			if (def.hasFlags6()) {
				StringBuffer pivoting_columns = new StringBuffer();
				// Reads the distinct values of the pivot column from the first source; each
				// non-null value becomes an output column and an IN list item, in brackets when it
				// holds a double quote and in double quotes otherwise.
				rs = stmt.executeQuery("select distinct " + def.comment + " from " + def.aliasNames.get(0));
				while (rs.next()) {
					String str = rs.getString(1);
					if (str != null) {
						String quote;
						if (str.indexOf('"') >= 0) {
							quote = "[" + str + "]";
						} else {
							quote = "\"" + str + "\"";
						}
						if (pivoting_columns.length() > 0) {
							pivoting_columns.append(',');
						}
						pivoting_columns.append(quote);
						def.relations.add(quote);
					}
				}
				rs.close();
				StringBuffer pivot = new StringBuffer(100);
				pivot.append(" PIVOT (");
				pivot.append(def.description);
				pivot.append(" FOR ");
				pivot.append(def.comment);
				pivot.append(" IN (");
				pivot.append(pivoting_columns);
				pivot.append(") ) AS ");
				// The pivot wraps the source that matches the prefix before the first dot of the
				// pivot column, or the first source, for example T becomes T PIVOT (Sum(x) FOR T.M
				// IN ("Jan","Feb") ) AS T.
				int i = def.comment.indexOf(".");
				if (i > 0) {
					i = def.indexOfColumn(def.comment.substring(0, i));
					if (i < 0) {
						i = 0;
					}
				} else {
					i = 0;
				}
				pivot.insert(0, (String) def.aliasNames.get(i));
				pivot.append((String) def.aliasNames.get(i));
				def.aliasNames.set(i, pivot.toString());
			}

			// A union is written as the first part, the joining word, then the second part.
			if (def.hasFlag8()) {
				sql.append((String) def.aliasNames.get(0));
				sql.append(' ');
				sql.append(def.definitionText.toString());
				sql.append((String) def.aliasNames.get(1));
			} else {
				sql.append("SELECT ");
				sql.append(def.definitionText.toString());
				for (int i = 0; i < def.relations.size(); i++) {
					sql.append((String) def.relations.get(i));
					if (i < def.relations.size() - 1) {
						sql.append(',');
					}
				}
				sql.append(" FROM ");
				if (def.foreignKeys.size() > 0) {
					// nest the joins, each one wrapping the previous join expression
					StringBuilder cond = new StringBuilder(100);
					String baseTable = null;
					IntList l = new IntList();
					for (int i = 0; i < def.foreignKeys.size(); i++) {
						String[] key = (String[]) def.foreignKeys.get(i);
						int a1 = def.indexOfColumn(key[0]);
						if (a1 < 0) {
							throw SQLState.SQLException("Failed to find table " + key[0] + " in View " + b.getName(table_columns.password), 270336);
						}
						int b1 = def.indexOfColumn(key[2]);
						if (b1 < 0) {
							throw SQLState.SQLException("Failed to find table " + key[2] + " in View " + b.getName(table_columns.password), 270336);
						}
						String n1 = (String) def.aliasNames.get(a1);
						String n2 = (String) def.aliasNames.get(b1);
						// Each later join wraps the expression built so far: sources A, B and C
						// joined A to B and then B to C give (A INNER JOIN B ON e1) INNER JOIN C
						// ON e2, with the wrapped side chosen by whether the left table is already
						// joined.
						if (i > 0) {
							if (l.contains(a1)) {
								n1 = "(" + baseTable + ")";
							} else {
								n2 = "(" + baseTable + ")";
							}
						}
						if (!l.contains(b1)) {
							l.add(b1);
						}
						if (!l.contains(a1)) {
							l.add(a1);
						}
						cond.setLength(0);
						cond.append(n1);
						cond.append(' ');
						cond.append(key[1]);
						cond.append(' ');
						cond.append(n2);
						cond.append(" ON ");
						cond.append(key[3]);
						baseTable = cond.toString();
					}
					// Sources that take part in no join are added after the join expression,
					// separated by commas.
					for (int i = 0; i < def.aliasNames.size(); i++) {
						if (!l.contains(i)) {
							baseTable += "," + def.aliasNames.get(i);
						}
					}
					def.aliasNames.clear();
					def.aliasNames.add(baseTable);
				}
				for (int i = 0; i < def.aliasNames.size(); i++) {
					sql.append((String) def.aliasNames.get(i));
					if (i < def.aliasNames.size() - 1) {
						sql.append(',');
					}
				}
			}
			if (def.typeName != null) {
				sql.append(" WHERE ");
				sql.append(def.typeName);
			}
			if (def.constraints.size() > 0) {
				sql.append(" GROUP BY ");
				for (int i = 0; i < def.constraints.size(); i++) {
					sql.append((String) def.constraints.get(i));
					if (i < def.constraints.size() - 1) {
						sql.append(',');
					}
				}
			}
			if (def.catalogName != null) {
				sql.append(" HAVING ");
				sql.append(def.catalogName);
			}
			if (def.indexes.size() > 0) {
				sql.append(" ORDER BY ");
				for (int i = 0; i < def.indexes.size(); i++) {
					sql.append((String) def.indexes.get(i));
					if (i < def.indexes.size() - 1) {
						sql.append(',');
					}
				}
			}

			sql.append(';');

			def.owner = sql.toString();
			// Every " & " in the finished text becomes "+".
			def.owner = def.owner.replace(" & ", "+");

			return new QueryDefinition(row, def.owner);
		} finally {
			try {
				stmt.close();
				row.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Builds DELETE FROM from the stored query's rows: Attribute 5 gives the target table and 8
	 * the optional WHERE text, and every other row is ignored.
	 */
	private final static QueryDefinition buildDeleteQuery(String a, CatalogName b, AccessDatabase c, OpenOptions table_columns) throws SQLException {
		AccessDatabaseMetaData row = null;
		Statement stmt = null;
		try {
			row = openConnection(table_columns, false);
			if (!c.dbFile.equals(table_columns.defaultCatalog)) {
				row.setCatalog(c.dbFile.getCatalogName());
			}
			stmt = row.createStatement();
			ResultSet rs = stmt.executeQuery("select Attribute,Name1,Name2,Expression,Flag from MSysQueries where ObjectId=" + b.ordinal + " order by Attribute,Order;");
			CatalogEntry def = new CatalogEntry();
			def.cachedName = a;
			while (rs.next()) {
				int attribute = rs.getInt(1);
				String n1 = rs.getString(2);
				@SuppressWarnings("unused")
				String n2 = rs.getString(3);
				String expression = rs.getString(4);
				@SuppressWarnings("unused")
				int flag = rs.getInt(5);
				switch (attribute) {
				case 5:
					def.fullName = n1;
					break;
				case 8:
					def.ownerName = expression;
					break;
				}
			}

			StringBuffer sql = new StringBuffer(250);
			sql.append("DELETE FROM ");
			sql.append(def.fullName);
			if (def.ownerName != null) {
				sql.append(" WHERE ");
				sql.append(def.ownerName);
			}
			sql.append(';');

			def.sqlName = sql.toString();
			def.sqlName = def.sqlName.replace(" & ", "+");

			return new QueryDefinition(row, def.sqlName);
		} finally {
			try {
				stmt.close();
				row.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Builds UPDATE from the stored query's rows: Attribute 5 gives the table, each Attribute 6
	 * row a column and its new value, and 8 the optional WHERE text.
	 */
	private final static QueryDefinition buildUpdateQuery(String a, CatalogName b, AccessDatabase c, OpenOptions table_columns) throws SQLException {
		AccessDatabaseMetaData row = null;
		Statement stmt = null;
		try {
			row = openConnection(table_columns, false);
			if (!c.dbFile.equals(table_columns.defaultCatalog)) {
				row.setCatalog(c.dbFile.getCatalogName());
			}
			stmt = row.createStatement();
			ResultSet rs = stmt.executeQuery("select Attribute,Name1,Name2,Expression,Flag from MSysQueries where ObjectId=" + b.ordinal + " order by Attribute,Order;");
			CatalogEntry def = new CatalogEntry();
			def.cachedName = a;
			while (rs.next()) {
				int attribute = rs.getInt(1);
				String n1 = rs.getString(2);
				String n2 = rs.getString(3);
				String expression = rs.getString(4);
				@SuppressWarnings("unused")
				int flag = rs.getInt(5);
				switch (attribute) {
				case 5:
					def.fullName = n1;
					break;
				case 6:
					// A table prefix is cut at the first dot, so n2 "T.Price" with expression
					// [Price]*2 becomes Price=[Price]*2.
					if (n2.indexOf('.') > 0) {
						n2 = n2.substring(n2.indexOf('.') + 1);
					}
					def.indexes.add(n2);
					def.columns.add(expression);
					break;
				case 8:
					def.ownerName = expression;
					break;
				}
			}

			StringBuffer sql = new StringBuffer(250);
			sql.append("UPDATE ");
			sql.append(def.fullName);
			sql.append(" SET ");
			for (int i = 0; i < def.indexes.size(); i++) {
				sql.append((String) def.indexes.get(i));
				sql.append("=");
				sql.append((String) def.columns.get(i));
				if (i < def.indexes.size() - 1) {
					sql.append(',');
				}
			}
			if (def.ownerName != null) {
				sql.append(" WHERE ");
				sql.append(def.ownerName);
			}
			sql.append(';');

			def.sqlName = sql.toString();
			def.sqlName = def.sqlName.replace(" & ", "+");

			return new QueryDefinition(row, def.sqlName);
		} finally {
			try {
				stmt.close();
				row.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Builds INSERT INTO from the stored query's rows: Attribute 1 gives the target table and each
	 * Attribute 6 row a column and its value, with any table prefix cut from the column; values
	 * are written in the same order as the columns.
	 */
	private final static QueryDefinition buildInsertQuery(String a, CatalogName b, AccessDatabase c, OpenOptions table_columns) throws SQLException {
		AccessDatabaseMetaData row = null;
		Statement stmt = null;
		try {

			row = openConnection(table_columns, false);
			if (!c.dbFile.equals(table_columns.defaultCatalog)) {
				row.setCatalog(c.dbFile.getCatalogName());
			}
			stmt = row.createStatement();
			ResultSet rs = stmt.executeQuery("select Attribute,Name1,Name2,Expression,Flag from MSysQueries where ObjectId=" + b.ordinal + " order by Attribute,Order;");
			EntryDescriptor def = new EntryDescriptor();
			def.cachedString = a;
			while (rs.next()) {
				int attribute = rs.getInt(1);
				String n1 = rs.getString(2);
				String n2 = rs.getString(3);
				String expression = rs.getString(4);
				@SuppressWarnings("unused")
				int flag = rs.getInt(5);
				switch (attribute) {
				case 1:
					def.name = n1;
					break;
				case 6:
					if (n2.indexOf('.') > 0) {
						n2 = n2.substring(n2.indexOf('.') + 1);
					}
					def.propertyNames.add(n2);
					def.propertyValues.add(expression);
					break;
				}
			}

			StringBuffer sql = new StringBuffer(250);
			sql.append("INSERT INTO ");
			sql.append(def.name);
			sql.append(" (");
			for (int i = 0; i < def.propertyNames.size(); i++) {
				sql.append((String) def.propertyNames.get(i));
				if (i < def.propertyNames.size() - 1) {
					sql.append(',');
				}
			}
			sql.append(") VALUES(");
			for (int i = 0; i < def.propertyNames.size(); i++) {
				sql.append((String) def.propertyValues.get(i));
				if (i < def.propertyNames.size() - 1) {
					sql.append(',');
				}
			}
			sql.append(")");
			sql.append(';');

			def.type = sql.toString();
			def.type = def.type.replace(" & ", "+");

			return new QueryDefinition(row, def.type);
		} finally {
			try {
				stmt.close();
				row.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns one 14-element row per relationship column where table c is szObject (the foreign
	 * key's table), ordered by relationship and column: getImportedKeys' columns, slots 2 and 3
	 * the referenced table and column, 6 and 7 table c and its column, 11 the relationship name.
	 */
	protected static ObjectVector getIncomingRelations(String a, String b, String c, AccessDatabase d, OpenOptions table_columns) throws SQLException {
		AccessDatabaseMetaData row = null;
		PreparedStatement preState = null;
		try {
			row = openConnection(table_columns, false);
			preState = row.prepareStatement("select szRelationship, szColumn, szReferencedObject, szReferencedColumn, grbit,icolumn from " + qualifyName(a, b, "MSysRelationships")
					+ " where lower(szObject)=? order by szRelationship, icolumn;");
			preState.setString(1, c.toLowerCase());
			ResultSet rs = preState.executeQuery();
			ObjectVector vector = new ObjectVector(10);
			Object row2[] = new Object[14];
			row2[0] = a;
			row2[1] = b;
			row2[2] = null;
			row2[3] = null;
			row2[4] = a;
			row2[5] = b;
			row2[6] = c;
			row2[7] = null;
			row2[8] = null;
			row2[9] = null;
			row2[10] = null;
			row2[11] = null;
			row2[12] = null;
			row2[13] = new Short((short) 0);
			int grbit;
			// The result set is ordered by relationship and icolumn, so the columns of one
			// relationship come out together and in key order.
			while (rs.next()) {
				grbit = rs.getInt("grbit");
				// Relationships with grbit bit 2 set are left out.
				if ((grbit & 2) != 0) {
					continue;
				}
				row2[7] = rs.getString("szColumn");
				row2[2] = rs.getString("szReferencedObject");
				row2[3] = rs.getString("szReferencedColumn");
				// icolumn counts from 0, while the key sequence in slot 8 counts from 1.
				row2[8] = new Short((short) (rs.getShort("icolumn") + 1));
				// Slots 9 and 10 get the JDBC rule codes 0 (importedKeyCascade) when grbit bit
				// 0x100 or bit 0x1000 is set, and 3 (importedKeyNoAction) otherwise.
				if ((grbit & 0x100) != 0) {
					row2[9] = new Short((short) 0);
				} else {
					row2[9] = new Short((short) 3);
				}
				if ((grbit & 0x1000) != 0) {
					row2[10] = new Short((short) 0);
				} else {
					row2[10] = new Short((short) 3);
				}
				row2[11] = rs.getString("szRelationship");
				vector.add(row2);
				row2 = ByteUtil.copy(row2);
			}
			return vector;
		} finally {
			try {
				preState.close();
				row.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Mirrors getIncomingRelations for relationships whose szReferencedObject is c: the rows of
	 * getExportedKeys, table c in slot 2.
	 */
	protected static ObjectVector getOutgoingRelations(String a, String b, String c, AccessDatabase d, OpenOptions table_columns) throws SQLException {
		AccessDatabaseMetaData row = null;
		PreparedStatement preState = null;
		try {
			row = openConnection(table_columns, false);
			preState = row.prepareStatement("select szRelationship, szReferencedColumn, szObject, szColumn, grbit,icolumn from " + qualifyName(a, b, "MSysRelationships")
					+ " where lower(szReferencedObject)=? order by szRelationship, icolumn;");
			preState.setString(1, c.toLowerCase());
			ResultSet rs = preState.executeQuery();
			ObjectVector vector = new ObjectVector(10);
			Object[] row2 = new Object[14];
			row2[0] = a;
			row2[1] = b;
			row2[2] = c;
			row2[3] = null;
			row2[4] = a;
			row2[5] = b;
			row2[6] = null;
			row2[7] = null;
			row2[8] = null;
			row2[9] = null;
			row2[10] = null;
			row2[11] = null;
			row2[12] = null;
			row2[13] = new Short((short) 0);
			int grbit;
			while (rs.next()) {
				grbit = rs.getInt("grbit");
				// Filtering and the rule slots follow getIncomingRelations, but here the row's
				// szObject and szColumn are the table and column that hold the foreign key.
				if ((grbit & 2) != 0) {
					continue;
				}
				row2[6] = rs.getString("szObject");
				row2[7] = rs.getString("szColumn");
				row2[3] = rs.getString("szReferencedColumn");
				row2[8] = new Short((short) (rs.getShort("icolumn") + 1));
				if ((grbit & 0x100) != 0) {
					row2[9] = new Short((short) 0);
				} else {
					row2[9] = new Short((short) 3);
				}
				if ((grbit & 0x1000) != 0) {
					row2[10] = new Short((short) 0);
				} else {
					row2[10] = new Short((short) 3);
				}
				row2[11] = rs.getString("szRelationship");
				vector.add(row2);
				row2 = ByteUtil.copy(row2);
			}
			return vector;
		} finally {
			try {
				preState.close();
				row.close();
			} catch (Exception ignore) {
			}
		}
	}

}
