/*
 * Stores one table's rows through a table definition and the database's data store, and exposes
 * them to the SQL layer as a BaseTable. The constructor sorts the columns by their tableIndex, and
 * that order maps SQL column positions to row positions. Inserts, updates and deletes take one of
 * two paths. Under isolation kinds 2, 4 and 8 at depth 0 they only record images on the
 * statement's TransRecord and log a ChangeRecord, which checkCommit, commitRow and rollbackRow
 * later apply or undo. Under other kinds, or at nonzero depth, they lock the row and write the
 * store at once. optimizeExpressions groups join and filter conditions by index into key filters.
 * Foreign keys with a cascade rule, read through JDBC metadata, drive cascade delete and update
 * statements against the referencing tables.
 */
package com.valsalia.sql.access;

import com.valsalia.sql.Transaction;
import com.valsalia.storage.DataLock;
import com.valsalia.storage.DataSource;
import com.valsalia.storage.DataStore;
import com.valsalia.storage.ObjectPool;
import com.valsalia.storage.OpenOptions;
import com.valsalia.global.ByteCodec;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.Constants;
import com.valsalia.global.IntList;
import com.valsalia.global.LruCache;
import com.valsalia.global.NameMap;
import com.valsalia.global.ObjectVector;
import com.valsalia.global.SQLState;
import com.valsalia.global.SlotMap;
import com.valsalia.global.ValueConverter;
import com.valsalia.sql.BaseTable;
import com.valsalia.sql.ChangeRecord;
import com.valsalia.sql.DbConnection;
import com.valsalia.sql.FieldBuffer;
import com.valsalia.sql.Filter;
import com.valsalia.sql.KeyUtil;
import com.valsalia.sql.MultiKeyFilter;
import com.valsalia.sql.QueryParams;
import com.valsalia.sql.RecordListResultRows;
import com.valsalia.sql.TypedColumn;
import com.valsalia.sql.RowChange;
import com.valsalia.sql.ResultRows;
import com.valsalia.sql.SessionContext;
import com.valsalia.sql.SingleKeyFilter;
import com.valsalia.sql.ColumnContainer;
import com.valsalia.sql.TransRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Row writes, commitRow and rollbackRow are synchronized on the instance. fetchRows holds the
 * monitor only around the store read, so its awaitRow wait happens outside the monitor.
 */
public class AccessTable2
    extends BaseTable
{

    /**
     * One pool shared by every instance. openTable acquires tables from it, getOwner hands it to
     * the base class, and clearOpeners empties it.
     */
    private static transient ObjectPool tableOpener = new ObjectPool(new TableLoader());
	AccessDatabase database = null;
	/**
	 * Column list, index encoders, row count and record codec. close sets it to null, so members
	 * that read it are meant only for an open table.
	 */
	TableDefinition2 tableData = null;
    /**
     * Filled by the constructor. It is keyed by a column's own index and holds the column's
     * position once the columns are sorted by tableIndex.
     */
    private NameMap rowOrder = null;
    /** Charset of the table's names and text, from the connection options (syncVersion). */
    protected String version;

    /**
     * Returns the shared static pool, not a per-instance one.
     */
    protected ObjectPool getOwner()
    {
        return tableOpener;
    }

    protected static final void clearOpeners()
    {
        tableOpener.clear();
    }

    /**
     * The last four int arguments go unchanged to BaseTable. The acquire with 6 is paired with the
     * unlock(6, 0) in close.
     */
    protected AccessTable2(String name, AccessDatabase database, TableDefinition2 tableData, String alias, int mode, int i, int j,
            int k, int l)
        throws SQLException
    {
        super(name, alias, mode, i, j, k, l);
        database.acquire(6);
        this.database = database;
        // If the database reports itself accessible in the requested mode, it is switched to
        // access mode 3 before any column mapping is built. setAccessMode does the same when the
        // mode changes later.
        if(this.database.isAccessible(mode))
            this.database.setAccessMode(3);
        this.tableData = tableData;
        rowOrder = new NameMap(tableData.fieldCount);
        int keys[] = new int[tableData.fieldCount];
        Integer values[] = new Integer[tableData.fieldCount];
        for(int col = 0; col < tableData.fieldCount; col++)
        {
            keys[col] = tableData.columns[col].tableIndex;
            values[col] = new Integer(col);
        }

        // Orders the column numbers by tableIndex. For example, tableIndex values {5, 2, 9} for
        // columns 0, 1, 2 leave values as {1, 0, 2}.
        ByteUtil.sortByKeys(keys, values, 0, tableData.fieldCount);
        // Continuing that example, rowOrder gets 1→0, 0→1 and 2→2, and nullFlag of columns 1, 0
        // and 2 becomes 0, 1 and 2. nullFlag thus holds the sorted position that indexOfColumn
        // returns.
        for(int col = 0; col < tableData.fieldCount; col++)
        {
            rowOrder.put(values[col].intValue(), col);
            tableData.columns[values[col].intValue()].nullFlag = col;
        }

    }

    /**
     * The version string is both the charset for name lookups (findColumnByName, seekRecord,
     * fetchRows) and the setting pushed into the index info. It should be set before those are
     * used.
     */
    protected synchronized void syncVersion(OpenOptions loadState)
        throws SQLException
    {
        version = loadState.version;
        if(tableData.indexInfo != null)
            tableData.indexInfo.setVersion(this, version);
    }

    /**
     * Does nothing in read mode. In write mode it creates names (capacity 5) and a 200-entry LRU
     * row cache once. It fills names from the index encoders only while names is empty, so
     * repeated calls do not rebuild it.
     */
    protected synchronized void buildIndexes(boolean writeMode, OpenOptions loadState)
        throws SQLException
    {
        if(!writeMode)
            return;
        if(names == null)
        {
            names = new NameMap(5);
            cache = new LruCache(200);
        }
        if(writeMode && tableData.indexInfo != null && names.size() == 0)
        {
            synchronized(names)
            {
                names.clear();
                // Each encoder is passed its own index i, which getOptimizeLevel and
                // optimizeExpressions later read back through names.indexOf.
                for(int i = 0; i < tableData.indexInfo.encoders.length; i++)
                    tableData.indexInfo.encoders[i].collectNames(getTableName(), names, i);

            }
        }
    }

    /**
     * Translates a column name into its sorted row position through nullFlag. A negative lookup
     * result, meaning the name was not found, is returned unchanged.
     */
    protected int indexOfColumn(com.valsalia.sql.SessionContext cs, String columnName)
        throws SQLException
    {
    	int i=tableData.findColumnByName(columnName, version);
    	if(i >= 0)
    		return tableData.columns[i].nullFlag;
    	return i;
    } 

    protected TypedColumn createCursor(com.valsalia.sql.SessionContext source, int mode, String name)
        throws SQLException
    {
        // mode is passed through rowOrder.indexOf to get the column slot handed to
        // newColumnAccess.
        return this.newColumnAccess(source, mode, source, rowOrder.indexOf(mode), name);
    }

    protected com.valsalia.sql.common.Column getColumn(int index)
    {
        return tableData.columns[index];
    }

    protected ColumnType newColumnAccess(ColumnContainer source, int mode, ColumnContainer cs, int column, String s1)
        throws SQLException
    {
        // checkOpen runs before the column array is touched, so a closed table fails here rather
        // than on a null tableData.
        checkOpen();
        return new ColumnType(source, mode, cs, tableData.columns[column], s1);
    }

    /** The statement's map of the table's columns to their places in a row (rowOrder). */
    protected Object createColumnMapping(com.valsalia.sql.Statement2 statement, int strategy)
    {
        return rowOrder;
    }

    /** Forgets what the cache holds for a row id that a newly written row now takes. */
    protected void clearRecordRef(byte rowid[])
    {
        if(cache != null)
            cache.remove(ByteUtil.toHex(rowid));
    }

    /**
     * Half the records that fit in a page. For example, page size 4096 with fixed size 100 gives
     * 4096/100/2 = 20. With no fixed size, or a fixed size over half a page (3000 gives 1/2 = 0),
     * the default of 8 is kept.
     */
    protected int computeBatchSize()
    {
        int records = 8;
        if(tableData.fixedDataSize > 0)
            records = tableData.pageSize / tableData.fixedDataSize / 2;
        if(records <= 0)
            records = 8;
        return records;
    }

    public int getColumnCount()
    {
        return tableData.fieldCount;
    }

    /**
     * The nested finally blocks make sure the database lock is released and the fields are reset
     * even if super.close or pendingFlush throws. Once database is null, getCursor and
     * getTransactor throw.
     */
    public void close() throws SQLException
    {
        try
        {        	
            try
            {
                super.close();
                if(tableData != null)
                    tableData.pendingFlush();
            }
            finally
            {
            synchronized(this)
            {
                try
                {
                    if(database != null)
                        database.unlock(6, 0);
                }
                finally
                {
                    database = null;
                    names = null;
                }
            }
            }
        }
        finally
        {
            tableData = null;
        }
    }

    /**
     * The region key comes from recordKey, and defaultKeyVersion supplies the fixed version 1.
     */
    protected DataLock createRowLock(Object handle, byte rowid[], boolean flag, int pessimistic)
        throws SQLException
    {
        return getCursor().lockRegion(handle, recordKey(rowid), defaultKeyVersion(), flag, pessimistic);
    }
    
    // Lock key built from a fixed prefix, the record number and the record's offset.
    private long recordKey(byte rowid[])
        throws SQLException
    {
        // For example, record number 5 at offset 3 gives 0x100000000000000 + 0x50000 + 3 =
        // 0x100000000050003.
        return 0x100000000000000L + ((long)getRecordNumber(rowid) << 16) + (long)recordVersion(rowid);
    }
    
    private int recordVersion(byte rowid[])
    {
        return TableDefinition2.readPageOffset(rowid);
    }
    
    private long defaultKeyVersion()
        throws SQLException
    {
        return 1L;
    }

    /**
     * Throws with code 0x60000 once the table is closed or its database reference is cleared.
     * Every record read and write in the table goes through this.
     */
    protected DataStore getCursor()
        throws SQLException
    {
        if(isClosed() || database == null)
            throw SQLState.SQLException("Failed to access table " + getTableName() + " for it has been closed.", 0x60000);
        else
            return database.getStore();
    }

    /**
     * Same closed check as getCursor, but it returns the database's catalog.
     */
    protected AccessDatabase2 getTransactor()
        throws SQLException
    {
        if(isClosed() || database == null)
            throw SQLState.SQLException("Failed to access table " + getTableName() + " for it has been closed.", 0x60000);
        else
            return database.catalog;
    }

    public DataSource getTableDef()
    {
        return database.dbFile;
    }

    /**
     * mode selects the index encoder, so it must be a valid encoder index and indexInfo must be
     * present.
     */
    protected Filter openQuery(int mode, QueryParams params, String name)
        throws SQLException
    {
        return IndexPage.buildFilter(params.expressions, tableData.indexInfo.encoders[mode], params.parameters, name);
    }

    protected boolean canUseIndex(int mode, Filter filter, String name)
        throws SQLException
    {
        return ConditionEval.evaluate(filter, tableData, tableData.indexInfo.encoders[mode], name);
    }

    /**
     * The cursor yields one packed reference per row. Each is split into page reference and page
     * offset, and its record bytes are loaded one at a time, in the same order, so refs.order
     * still matches the loaded records.
     */
    protected ResultRows queryIndex(int mode, QueryParams params, Filter filter, String name, int includeMeta, String name1)
        throws SQLException
    {
        // The index gives row refs; the engine reads the rows' records.
        ResultRows refs = tableData.openCursor(mode, params, filter, name, getCursor(), name1);
        ObjectVector records = new ObjectVector(refs.size());
        for(int i = 0; i < refs.size(); i++)
            records.add(AccessDataPage.loadRecordBytes(TableDefinition2.readPageRef((byte[])refs.get(i)), TableDefinition2.readPageOffset((byte[])refs.get(i)), tableData, getCursor(), name1));
        return new RecordListResultRows(name, records, refs.order);
    }

    /**
     * Returns the table's row count. Neither argument is read.
     */
    public int getAccessMode(boolean writeMode, int elementCount)
        throws SQLException
    {
        return tableData.rowCount;
    }

    /**
     * Loads the column from the row bytes. Only mode 0 on a column of type 1 or 12 is
     * post-processed; a null value skips the switch through the -1 case.
     */
    protected Object readField(Object record, com.valsalia.sql.common.Column cs, int mode, String name)
        throws SQLException
    {
        byte row[] = (byte[]) record;
        AccessColumn ac = (AccessColumn) cs;
        Object s;
        s = AccessDataPage.readColumnValue(ac.columnId, row, tableData, getCursor(), name);
        switch(s == null ? -1 : mode)
        {
		case 0:
			switch(ac.getType())
            {
            case 1: // '\001'
            case 12: // '\f'
            	// Nonzero formatVersion stores text as char[], and format 0 stores it as byte[].
            	// The trailing spaces are cut from either.
            	if(tableData.formatVersion != 0)
            	{
		            s=ByteUtil.trimTrailing((char[])s, ' ');
		            // The identity check relies on trimTrailing returning the shared empty
		            // constant, so a value of only spaces is reported as SQL null.
		            if(s == Constants.EMPTY_CHARS)
		    			s = null;
            	}
            	else
            	{
            		s=ByteUtil.trimTrailing((byte[])s,(byte)' ');
		            if(s == Constants.EMPTY_BYTES)
		    			s = null;
            	}
            break;
            }
            break;
		}
        return s;
    }

    /**
     * Record number 0 marks an empty reference, and deleteRow and updateRow reject it on their
     * immediate paths.
     */
    protected boolean isEmptyRecord(byte rowid[])
    {
        return getRecordNumber(rowid) == 0;
    }

    /**
     * A record number equal to 0xfffffff marks a deleted record.
     */
    protected boolean isDeletedRecord(byte rowid[])
    {
        return getRecordNumber(rowid) == 0xfffffff;
    }

    protected byte[] getMinRowId()
    {
        return TableDefinition2.emptyRef;
    }

    protected byte[] getNewRecordMarker()
    {
        return TableDefinition2.endRef;
    }

    /** The table has no pseudo column. */
    protected int checkRecnoColumn(int type, String name, Object[] meta)
    {
        return 0;
    }

    protected byte[] seekRowId(byte row[], int mode)
        throws SQLException
    {
        return tableData.seekRecord(row, mode, getCursor(), version);
    }

    protected int getRecordNumber(byte rowid[])
    {
        return TableDefinition2.readPageRef(rowid);
    }


    /**
     * Builds a reference with the given record number and page offset 0.
     */
    protected byte[] encodeRecordNumber(int mode)
    {
        return TableDefinition2.makeRef(mode, 0);
    }    

    protected int rowNumberOf(byte rowid[])
        throws SQLException
    {
        return tableData.countRowsBefore(rowid, getCursor(), version);
    }

    /**
     * Under isolation kinds 2, 4 and 8 it waits, with a limit of 100, for another writer on the
     * target row, unless the buffer is already locked. The read itself then runs under the table
     * monitor.
     */
    protected int fetchRows(Transaction current, byte future[], int direction, byte keys[][], FieldBuffer buffer, int options)
        throws SQLException
    {
        checkOpen();
        if(current != null)
            switch(current.isolationLevel)
            {
            case 2: // '\002'
            case 4: // '\004'
            case 8: // '\b'
                if(!buffer.locked)
                    awaitRow(current, future, 100);
                break;
            }
        int step;
        try
        {
            synchronized(this)
            {
                step = tableData.fetchRows(future, keys, direction, buffer, getCursor(), version);
            }
        }
        catch(SQLException e)
        {
            // The message carries the rowid in hex, and the store's own exception is chained as
            // the next exception.
            SQLException we = SQLState.SQLException("Failed to go Rowid " + ByteUtil.toHex(future) + " of table " + getTableName() + "! For more information, please use SQLException.getNextException().", 0x60000);
            we.setNextException(e);
            throw we;
        }
        return step;
    }

    protected synchronized boolean deleteRow(com.valsalia.sql.Statement2 stmt, byte rowid[], boolean flag, OpenOptions options, String name)
        throws SQLException
    {
        // The option's timeout is used both for the row lock and as the timeout stored in the
        // logged ChangeRecord.
        int pessimistic = options.timeout;
        // With flag false the method returns false before any check or lock.
        if(!flag)
            return false;
         checkOpen();
        Transaction state = stmt.getTransaction();
        boolean flag1;
        switch(state.isolationLevel)
        {
        case 2: // '\002'
        case 4: // '\004'
        case 8: // '\b'
            // Kinds 2, 4 and 8 at depth 0 defer the delete, so there is no lock, no record-number
            // check and no physical removal here. The image comes from the transaction's merged
            // record, and commitRow applies the change later.
            if(state.depth == 0)
                flag1 = false;
            else
            {
                flag1 = true;
                prepareWrite(stmt);
            }
            break;

        default:
            flag1 = true;
            prepareWrite(stmt);
            break;
        }
        DataLock handle = null;
        if(flag1)
        {
            // Only the immediate path checks the record number. A number below 1 is rejected
            // before any lock is taken.
            if(getRecordNumber(rowid) < 1)
                throw SQLState.SQLException("Failed to delete because of an invalid record number: " + getRecordNumber(rowid) + "!", 0x60000);
            handle = lockRow(state, rowid, false, pessimistic);
        }
        try
        {
            byte commit[];
            // A null image means there is nothing to delete. The method returns false, and the
            // finally block still releases any lock.
            commit = loadRecordImage(stmt, rowid, flag1, name);
            if(commit == null)
                return false;
            // Cascade deletes run before the row itself is removed, using column values from the
            // image. The statement serves as the JDBC connection holder.
            if(tableData.indexSet != null)
                cascadeDelete(stmt, commit, name);
            // The row is removed only on the immediate path, and a null result from readRecord
            // reports failure.
            if(flag1 && tableData.readRecord(rowid, getCursor(), name) == null)
                return false;
            // Only depth-0 statements log. Kind 1 gets a ChangeRecord, kinds 2, 4 and 8 also get a
            // RowChange, and every other kind returns without a log.
            if(state.depth == 0)
            {
                switch(state.isolationLevel)
                {
                default:
                    return true;

                case 1: // '\001'
                case 2: // '\002'
                case 4: // '\004'
                case 8: // '\b'
                    if(state.isolationLevel == 2 || state.isolationLevel == 4 || state.isolationLevel == 8)
                        ((TransRecord)stmt).addChange(new RowChange(rowid, commit, null));
                    break;
                }
                // Opcode 64 marks a delete, and commitRow and rollbackRow dispatch on it.
                state.logChange(new ChangeRecord(stmt, 64, rowid, commit, null, pessimistic, name));
            }
        }
        catch(SQLException e)
        {
            // Every SQLException raised after the lock, including errors from cascade statements,
            // is wrapped with the rowid in hex, and the original is chained.
            SQLException we = SQLState.SQLException("Failed to " + (flag ? "delete" : "recall") + " Record " + ByteUtil.toHex(rowid) + " of table " + getTableName() + "! For more information, please use SQLException.getNextException().", 0x60000);
            we.setNextException(e);
            throw we;
        }
        finally
        {
            // handle is null on the deferred path, so unlockRow receives null there.
            unlockRow(rowid, handle);
        }
        return true;
    }

    protected synchronized byte[] insertRow(com.valsalia.sql.Statement2 stmt, int columns[], Object params[], Object generatedKeys[], OpenOptions options, String name)
        throws SQLException
    {
        // Used only as the timeout of the logged ChangeRecord.
        int pessimistic = options.timeout;
    	checkOpen();
        Transaction state = stmt.getTransaction();
        byte row[] = null;
        switch(state.isolationLevel)
        {
        default:
            prepareWrite(stmt);
            break;

        case 2: // '\002'
        case 4: // '\004'
        case 8: // '\b'
            // On the deferred path saveRecord supplies the rowid and the physical insert below is
            // skipped; commitRow writes the row later.
            if(state.depth == 0)
                row = ((TransRecord)stmt).saveRecord();
            else
                prepareWrite(stmt);
            break;
        }
        try
        {
        	// The encoded record is built before the rowid is known. On the immediate path row is
        	// still null when the indexes are updated below.
        	byte newRec[]=tableData.encodeRow(columns, params, this, name);
        	// generatedKeys[0] arrives as an int[] of requested column indexes. An empty array, or
        	// one containing the autonumber column, replaces it with a one-row result holding
        	// tableData.autoNumber as read after encodeRow.
        	if(tableData.autoNumberColumn >= 0 && generatedKeys != null)
	        {
	            int auto[] = (int[])generatedKeys[0];
	            if(auto.length == 0 || ByteUtil.indexOf(auto, tableData.autoNumberColumn) >= 0)
	            {
	                com.valsalia.sql.common.Column defs[] = {
	                    new com.valsalia.sql.common.Column(tableData.columns[tableData.autoNumberColumn].getName(name), 4, 0, 11, 0, 0)
	                };
	                ObjectVector values = new ObjectVector(1);
	                values.add(new Object[] {
	                    Integer.valueOf(tableData.autoNumber)
	                });
	                generatedKeys[0] = new com.valsalia.sql.common.ResultMeta(defs, values, null);
	            }
	        }
	        // Insert index updates pass null as the old record. On the immediate path they also
	        // pass a null rowid, because the record has not been written yet.
	        if(tableData.indexInfo != null)
	            tableData.indexInfo.updateIndexes(stmt, row, null, newRec, this, name);
	        if(row == null)
	        {
	            // The store assigns the rowid. Any cached entry under that rowid's hex key is
	            // dropped, because it describes an earlier row.
	            row=tableData.insertRecord(newRec, getCursor(), name);
	            clearRecordRef(row);
	        }
	        if(state.depth == 0)
	        {
	            switch(state.isolationLevel)
	            {
	            default:
	            	return row;
	
	            case 1: // '\001'
	            case 2: // '\002'
	            case 4: // '\004'
	            case 8: // '\b'
	                if(state.isolationLevel == 2 || state.isolationLevel == 4 || state.isolationLevel == 8)
	                    ((TransRecord)stmt).addChange(new RowChange(row, null, newRec));
	                break;
	            }
	            // Opcode 61 marks an insert. checkCommit lets it through without a lock, and
	            // commitRow writes newRec to the store.
	            state.logChange(new ChangeRecord(stmt, 61, row, null, newRec, pessimistic, name));
	        }
	        return row;	          
        }
        catch(SQLException e)
        {
            // Wraps any encoding, index or store error, and chains the original.
            SQLException we = SQLState.SQLException("Failed to insert a new record into table  " + getTableName() + "! For more information, please use SQLException.getNextException().", 0x60000);
            we.setNextException(e);
            throw we;
        }
    }

    /**
     * Called before commitRow. It returns true on every path. Outside kinds 2, 4 and 8, and for
     * inserts, it does nothing else. For other operations it locks the row and, if a lock handle
     * comes back, asks the transaction to defer the change.
     */
    public boolean checkCommit(ChangeRecord current)
        throws SQLException
    {
        Transaction state = current.statement.getTransaction();
        switch(state.isolationLevel)
        {
        default:
            return true;

        case 2: // '\002'
        case 4: // '\004'
        case 8: // '\b'
            checkOpen();
            byte key[] = current.rowId;
            switch(current.operation)
            {
            default:
                break;

            case 61: // '='
                return true;
            }
            if(lockRow(current.statement.getTransaction(), current.rowId, false, current.timeout) != null)
                state.deferChange(current);
            return true;
        }
    }

    /**
     * Applies a logged change to the store, only for kinds 2, 4 and 8; other kinds return at once.
     * Steps run in order: lock the row, check for concurrent change, update indexes, then write.
     */
    public synchronized void commitRow(ChangeRecord current)
        throws SQLException
    {
        Transaction state = current.statement.getTransaction();
        switch(state.isolationLevel)
        {
        default:
            break;

        case 2: // '\002'
        case 4: // '\004'
        case 8: // '\b'
            checkOpen();
            prepareWrite(current.statement);
            byte rowid[] = current.rowId;
            DataLock lockHandle = lockRow(current.statement.getTransaction(), current.rowId, false, current.timeout);
            try
            {
                // For an existing row, the stored image must still equal the image logged at
                // statement time. Otherwise another writer changed it, and commit fails with code
                // 0x40000.
                if(rowid != null && getRecordNumber(rowid) > 0 && ByteUtil.compare(loadRecordImage((com.valsalia.sql.Statement2) current.statement, current.rowId, true, current.charset), current.oldRow) != 0)
                    throw SQLState.SQLException("Failed to commit Record " + ByteUtil.toHex(current.rowId) + " of table " + getTableName() + " for that row has been modified by other transaction or process.", 0x40000);
                if(tableData.indexInfo != null)
                    try
                    {
                        // Deletes (64) skip the index update here.
                        if(current.operation != 64)
                            tableData.indexInfo.updateIndexes(current.statement, rowid, current.oldRow, current.newRow, this, current.charset);
                    }
                    catch(SQLException e)
                    {
                        SQLException we = SQLState.SQLException("Failed to commit Record " + ByteUtil.toHex(current.rowId) + " of table " + getTableName() + " because of index issues. For more information, please use SQLException.getNextException().", 0x40000);
                        we.setNextException(e);
                        throw we;
                    }
                switch(current.operation)
                {
                case 63: // '?'
                    tableData.updateRecord(current.rowId, current.oldRow, current.newRow, getCursor(), current.charset);
                    break;

                case -64: // 'À'
                case 61: // '='
                    // For inserts the logged rowid is replaced by the one the store assigns, and
                    // the stale cache entry for it is dropped.
                    current.rowId = tableData.insertRecord(current.newRow, getCursor(), current.charset);
                    clearRecordRef(current.rowId);
                    break;

                case 64: // '@'
                    tableData.readRecord(current.rowId, getCursor(), current.charset);
                    break;
                }
            }
            catch(SQLException e)
            {
                // On failure an insert gets back the rowid it had before the attempt, so the
                // message and later rollback see the logged reference.
                if(current.operation == 61)
                    current.rowId = rowid;
                SQLException we = SQLState.SQLException("Failed to commit Record " + ByteUtil.toHex(current.rowId) + " of table " + getTableName() + "! For more information, please use SQLException.getNextException().", 0x40000);
                we.setNextException(e);
                throw we;
            }
            finally
            {
                // After an insert, the rowid captured before the write (not the new one) goes to
                // trackInsert instead of being unlocked. Every other operation, including -64,
                // unlocks here.
                if(current.operation == 61 && getRecordNumber(current.rowId) >= 0)
                    state.trackInsert(rowid, current);
                else
                    unlockRow(rowid, lockHandle);
            }
            break;
        }
    }

    /**
     * For kinds 2, 4 and 8 a normal rollback just undoes the statement's recorded change and
     * returns. With onlyFailure set, those kinds, and all other kinds, fall through to the
     * physical rollback below.
     */
    public synchronized void rollbackRow(ChangeRecord current, boolean onlyFailure)
        throws SQLException
    {
        switch(current.statement.getTransaction().isolationLevel)
        {
        default:
            break;

        case 2: //'\002'
        case 4: // '\004'
        case 8: // '\b'
            if(onlyFailure)
                break;
            ((TransRecord)current.statement).undo(current);
            return;
        }
        checkOpen();
        prepareWrite(current.statement);
        DataLock lockHandle = lockRow(current.statement.getTransaction(), current.rowId, false, current.timeout);
        try
        {
            byte commit[];
            // The stored bytes must equal the logged new image. Otherwise the row changed after
            // this write, and rollback fails with code 0x40000.
            commit = AccessDataPage.loadRecordBytes(getRecordNumber(current.rowId), recordVersion(current.rowId), tableData, getCursor(), current.charset);
            if(ByteUtil.compare(commit, current.newRow) != 0)
                throw SQLState.SQLException("Failed to rollback Record " + ByteUtil.toHex(current.rowId) + " of table " + getTableName() + " for that row has been modified by other transaction or process.", 0x40000);
            if(tableData.indexInfo != null)
                try
                {
                    // Index entries are moved back from the new image to the old one, except for
                    // inserts (61 and -64).
                    if(current.operation != 61 && current.operation != -64)
                        tableData.indexInfo.updateIndexes(current.statement, current.rowId, current.newRow, current.oldRow, this, current.charset);
                }
                catch(SQLException e)
                {
                    SQLException we = SQLState.SQLException("Failed to rollback Record " + ByteUtil.toHex(current.rowId) + " of table " + getTableName() + " because of index issues. For more information, please use SQLException.getNextException().", 0x40000);
                    we.setNextException(e);
                    throw we;
                }
            switch(current.operation)
            {
            case 63: // '?'
                // Each opcode is reversed: an update writes oldRow back, an insert is removed, and
                // a delete reinserts oldRow under a new rowid stored in the record.
                tableData.updateRecord(current.rowId, current.newRow, current.oldRow, getCursor(), current.charset);
                break;

            case -64: // 'À'
            case 61: // '='
                tableData.readRecord(current.rowId, getCursor(), current.charset);
                break;

            case 64: // '@'
                current.rowId = tableData.insertRecord(current.oldRow, getCursor(), current.charset);
                break;
            }
        }
        catch(SQLException e)
        {
            SQLException we = SQLState.SQLException("Failed to rollback Record " + ByteUtil.toHex(current.rowId) + " of table " + getTableName() + "! For more information, please use SQLException.getNextException().", 0x40000);
            we.setNextException(e);
            throw we;
        }
        finally
        {
            unlockRow(current.rowId, lockHandle);
        }
    }

    /**
     * Updates one row in place by re-encoding it over a snapshot of the old record, so only the
     * listed columns change.
     */
    protected synchronized byte[] updateRow(com.valsalia.sql.Statement2 stmt, byte rowid[], FieldBuffer buffer, int columns[], Object params[], Object meta_data[], int meta_columns[], boolean flag, OpenOptions options, String name)
        throws SQLException
    {
        // the lock timeout; ValueConverter.convert takes it as its mode, as written
        int index = options.timeout, pessimistic = index;
        // The deleteRow call passes false, which makes it return false at once. So with flag set
        // the method returns null here. It also returns null when there are no parameter values.
        if(flag && (!deleteRow(stmt, rowid, false, options, name) || params.length == 0))
            return null;
         checkOpen();
        Transaction state = stmt.getTransaction();
        boolean logged;
        switch(state.isolationLevel)
        {
        default:
            logged = true;
            prepareWrite(stmt);
            break;

        case 2: // '\002'
        case 4: // '\004'
        case 8: // '\b'
            if(state.depth == 0)
                logged = false;
            else
            {
                logged = true;
                prepareWrite(stmt);
            }
            break;
        }
        DataLock handle = null;
        if(logged)
        {
            // As in deleteRow, only the immediate path validates the record number and takes the
            // row lock.
            if(getRecordNumber(rowid) < 1)
                throw SQLState.SQLException("Failed to update because of an invalid record number: " + getRecordNumber(rowid) + "!", 0x60000);
            handle = lockRow(state, rowid, false, index);
        }
        byte newRec[] = null;
        try
        {
            byte oldRec[];
            oldRec = loadRecordImage(stmt, rowid, logged, name);
            if(oldRec == null)
                return null;
            // Stores up to the first 8 bytes of the old record as a long at the buffer's current
            // position. A 5-byte record, for example, reads 5 bytes. It then marks that slot with
            // state 1.
            buffer.longValues[buffer.position] = ByteCodec.readLong(oldRec, 0, Math.min(8, oldRec.length));
            buffer.setState(buffer.position, 1);
            // Each listed slot of meta_data is converted and written into params at the same index
            // before encoding.
            if(meta_columns != null)
            {
               for(int i=0;i<meta_columns.length;i++)
                {
                   params[meta_columns[i]] = ValueConverter.convert(meta_data[meta_columns[i]], pessimistic, name);
                }
            }
            // Parsing the old record into the snapshot lets encodeRowWithBuffer keep the values of
            // columns that are not being set.
            PageSnapshot snapshot = new PageSnapshot(tableData);
            AccessDataPage.parseRecordLayout(snapshot, tableData, oldRec, 0, oldRec.length);
            newRec = tableData.encodeRowWithBuffer(columns, params, snapshot, this, name);
	        // An unchanged image returns the rowid with no index update, cascade, write or log.
	        // The finally block still unlocks.
	        if(ByteUtil.compare(oldRec, newRec) == 0)
	            return rowid;
	        if(tableData.indexInfo != null)
	            tableData.indexInfo.updateIndexes(stmt, rowid, oldRec, newRec, this, name);
	        // Cascade updates compare against the old record's key values, so they must run before
	        // the row is overwritten.
	        if(tableData.nameSet != null)
	            cascadeUpdate(stmt, oldRec, columns, params, name);
	        // A false result from updateRecord returns null and skips logging.
	        if(logged && !tableData.updateRecord(rowid, oldRec, newRec, getCursor(), name))
	            return null;
	        
	        if(state.depth == 0)
	        {
	            switch(state.isolationLevel)
	            {
	            default:
	            	return rowid;

	            case 1: // '\001'
	            case 2: // '\002'
	            case 4: // '\004'
	            case 8: // '\b'
	                if(state.isolationLevel == 2 || state.isolationLevel == 4 || state.isolationLevel == 8)
	                    ((TransRecord)stmt).addChange(new RowChange(rowid, oldRec, newRec));
	                break;
	            }
	            // Opcode 63 marks an update, logged with both images so commitRow can check and
	            // rollbackRow can restore.
	            state.logChange(new ChangeRecord(stmt, 63, rowid, oldRec, newRec, index, name));
	        }
        }
        finally
        {
            // Runs on every exit, including exceptions and early returns: it releases any lock and
            // leaves the buffer slot in state 1.
            unlockRow(rowid, handle);
            buffer.setState(buffer.position, 1);
        }
        return rowid;
    }

    protected boolean isRowLocked(byte rowid[])
        throws SQLException
    {
    	checkOpen();
        if(super.isRowLocked(rowid))
        	return true;
        return false;
    }

    /**
     * Returns 0 before buildIndexes has created names. A name listed in names returns that
     * encoder's keyType. Otherwise it returns 1 when some index contains the column, else 0.
     */
    protected int getOptimizeLevel(int mode, String name, Object params[])
        throws SQLException
    {
        checkOpen();
        if(names == null)
            return 0;
        int pos = names.indexOf(name);
        if(pos < 0)
        {
            if(tableData.indexInfo != null && findBestIndex(name) >= 0)
                return 1;
            else
                return 0;
        } else
        {
            return tableData.indexInfo.encoders[pos].keyType;
        }
    }

    // Returns indexNumber * 1000 + column position of the best matching index, or a negative value.
    private int findBestIndex(String name)
    {
        int score = 0x80000000;
        int maxEntries = 0x80000000;
        int bestIndex = 0x80000000;
        for(int i = 0; i < tableData.indexInfo.encoders.length; i++)
        {
            int idx = tableData.indexInfo.encoders[i].lookupColumn(name);
            if(idx >= 0)
            {
                int entries = tableData.indexInfo.encoders[i].count;
                if(score < 0 || idx < score || idx == score && entries > maxEntries)
                {
                    score = idx;
                    maxEntries = entries;
                    bestIndex = i;
                }
            }
        }

        return score < 0 ? score : bestIndex * 1000 + score;
    }

    /**
     * Pulls conditions that match an index out of exps and md (kept in step by position) into map.
     * Slot -i-1 means exact match on index i (from names). Slot i*1000+j means the column sits at
     * position j of index i. Each index's entries are then merged into one key filter.
     */
    protected void optimizeExpressions(int myFile, ObjectVector exps, ObjectVector md, int options)
        throws SQLException
    {
    	if(tableData.indexInfo == null)
            return;
        SlotMap map = new SlotMap(exps.size());
        for(int i = 0; i < exps.size(); i++)
        {
            com.valsalia.sql.IndexRow cm = (com.valsalia.sql.IndexRow)md.get(i);
            if(cm.keyColumns == null)
                continue;
            // A negative table id means the condition does not tie to a single table, as with
            // joins. Only columns of this table, not already exact-listed, are tried.
            int refTid = KeyUtil.tableOf(cm.keyIds);
            if(refTid < 0)
            {
                for(int j = 0; j < cm.keyColumns.length; j++)
                {
                    if(cm.keyFlags[j] > 0 && KeyUtil.tableOf(cm.keyColumns[j]) == myFile && names.indexOf(cm.keyNames[j]) < 0)
                    {
                        int idx = findBestIndex(cm.keyNames[j]);
                        // Only a column that leads an index (position 0) is taken. A miss gives
                        // Integer.MIN_VALUE, whose remainder is nonzero, so its flag is cleared.
                        if(idx % 1000 == 0)
                        {
                            if(map.get(idx) != null)
                                cm.keyFlags[j] = 0;
                            else
                            {
                                // When the matched column is the second key, the condition and its
                                // metadata are reset before being moved.
                                if(j == 1)
                                {
                                    ((com.valsalia.expression.Condition)exps.get(i)).reset();
                                    cm.reset();
                                }
                                map.put(idx, new Object[] {
                                    exps.remove(i), md.remove(i)
                                });
                                // The current pair was removed from both lists, so i is stepped
                                // back to visit the element that moved into its place.
                                i--;
                            }
                        } else
                        {
                            cm.keyFlags[j] = 0;
                        }
                    }
                }

            } else
            if(refTid == myFile)
            {
                // Two key columns that end in the same value compare this table with itself, so
                // the condition is dropped from indexing.
                if(cm.keyColumns.length == 2 && cm.keyColumns[0][cm.keyColumns[0].length - 1] == cm.keyColumns[1][cm.keyColumns[1].length - 1])
                    cm.keyColumns = null;
                else
                for(int j = 0; j < cm.keyColumns.length; j++)
                {
                    if(cm.keyFlags[j] <= 0)
                        continue;
                    int myTable = KeyUtil.tableOf(cm.keyColumns[j]);
                    if(myTable != myFile)
                        continue;
                    int free = 0x80000000;
                    int idx = names.indexOf(cm.keyNames[j]);
                    if(idx >= 0)
                    {
                        // Exact name matches are keyed negatively, so that encoder 0 gives -1 and
                        // never collides with the i*1000+j slots.
                        free = -idx - 1;
                    } else
                    {
                        idx = findBestIndex(cm.keyNames[j]);
                        if(idx != 0x80000000)
                            free = idx;
                    }
                    if(free == 0x80000000)
                        continue;
                    // Only one condition per slot. A second one loses its flag and stays in the
                    // plain expression list.
                    if(map.get(free) != null)
                    {
                        cm.keyFlags[j] = 0;
                        break;
                    }
                    if(j == 1)
                    {
                        ((com.valsalia.expression.Condition)exps.get(i)).reset();
                        cm.reset();
                    }
                    map.put(free, new Object[] {
                        exps.remove(i), md.remove(i)
                    });
                    i--;
                    break;
                }
            }
        }

        if(map.size() == 0)
            return;
        ObjectVector ranges = new ObjectVector(map.size());
        for(int i = 0; i < tableData.indexInfo.encoders.length; i++)
        {
            // With an exact match, or with no leading-column entry, the index cannot use its
            // positional entries. Those are returned to exps and md with keyFlags[0] cleared.
            Object v[] = (Object[])map.remove(-i - 1);
            if(v != null || map.get(i * 1000) == null)
            {
                for(int j = 0; j < tableData.indexInfo.encoders[i].count; j++)
                {
                    Object pair[] = (Object[])map.remove(i * 1000 + j);
                    if(pair != null)
                    {
                        com.valsalia.sql.IndexRow cm = (com.valsalia.sql.IndexRow)pair[1];
                        cm.keyFlags[0] = 0;
                        exps.add(pair[0]);
                        md.add(cm);
                    }
                }
            }
            ColumnInfo info = null;
            if(v != null)
            {
                // An exact match forms the index's only entry, at position 0.
                info = new ColumnInfo(tableData, i);
                info.addEntry(0, v[0], (com.valsalia.sql.IndexRow)v[1]);
            } else if(map.get(i * 1000) != null)
            {
                // Otherwise every positional entry of the index, starting with the leading column,
                // is gathered into one ColumnInfo.
                info = new ColumnInfo(tableData, i);
                for(int j = 0; j < tableData.indexInfo.encoders[i].count; j++)
                {
                    Object pair[] = (Object[])map.remove(i * 1000 + j);
                    if(pair != null)
                    {
                        com.valsalia.sql.IndexRow cm = (com.valsalia.sql.IndexRow)pair[1];
                        info.addEntry(j, pair[0], cm);
                    }
                }

            }
            if(info != null)
                ranges.add(info);
        }

        // Every entry should have been consumed by now. A leftover means a slot matched no
        // encoder.
        if(map.size() > 0)
            throw SQLState.SQLException("Inner error on optimize expression " + map.values()[0], 0x60000);
        for(int k = 0; k < ranges.size(); k++)
        {
            ColumnInfo ixes = (ColumnInfo)ranges.get(k);
            IntList all = new IntList(ixes.matched.length);
            IntList matched = new IntList(ixes.matched.length);
            for(int i = 0; i < ixes.matched.length; i++)
                if(ixes.matched[i])
                {
                    all.add(i);
                    matched.add(ixes.getOffsetValue(i));
                }

            int offsets[] = matched.toArray();
            // The matched offsets are sorted, and the columns and values are rebuilt in offset
            // order by looking each offset up in the unsorted list.
            java.util.Arrays.sort(offsets);
            int columns[] = new int[offsets.length];
            Object values[] = new Object[offsets.length];
            for(int i = 0; i < offsets.length; i++)
            {
                int p = matched.indexOf(offsets[i]);
                columns[i] = ixes.columnIndexes[all.get(p)];
                values[i] = ixes.values[all.get(p)];
            }

            // A single-key filter needs offsets 0..n-1 within the index's count and one column
            // throughout. For example, offsets {0,1} on columns {3,3} qualify, while offsets {0,2}
            // or columns {3,4} use MultiKeyFilter.
            boolean oracle = ixes.columnDef.count >= offsets.length && offsets[offsets.length - 1] == offsets.length - 1;
            if(oracle)
            {
                for(int i = 1; i < columns.length; i++)
                {
                    if(columns[0] == columns[i])
                        continue;
                    oracle = false;
                    break;
                }

            }
            Filter filter;
            if(oracle)
                filter = new SingleKeyFilter(columns[0], offsets, values);
            else
                filter = new MultiKeyFilter(columns, offsets, values);
            ixes.applyFilter(filter, myFile, exps, md, options);
        }

    }

    /**
     * Reports every pair of names as equal.
     */
    protected int compareNames(String a, String b)
        throws SQLException
    {
        return 0;
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it checks the table is open, lets the
     * database switch to mode 3 when accessible, and records the new mode. Any failure is rethrown
     * as an upgrade error with the cause chained.
     */
    public void setAccessMode(int writeMode)
        throws SQLException
    {
        try
        {
            if(accessMode != writeMode)
            {
                checkOpen();
                if(database.isAccessible(writeMode))
                    database.setAccessMode(3);
                accessMode = writeMode;
            }
        }
        catch(SQLException e)
        {
            SQLException we = SQLState.SQLException("Failed to upgrade the access mode of " + getTableName()  + " table from \"r\" to \"rw\"", 0x60000);
            we.setNextException(e);
            throw we;
        }
    }

    protected static final Object openTable(int writeMode, DataSource database, String name, int mode, OpenOptions loadState)
        throws SQLException
    {
        // The pool key combines the data source, write mode and table name, so read and write
        // opens of one table are cached apart.
        String key = cacheKey(database, writeMode,name);
        Object table = tableOpener.acquire(key, writeMode, new Object[] {
            database, name
        }, mode, loadState);
        // The pool returns null when it cannot supply a table within the timeout. That is reported
        // with code 0xb0100 and the timeout in msecs.
        if(table == null)
            throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + loadState.timeout + " msecs to open a table of " + database.getName() + ".", 0xb0100);
        else
            return table;
    }

    /**
     * Loads the stored image when the record number is positive, and leaves it null otherwise. On
     * the deferred path the result comes from the transaction's mergeRecord, which receives the
     * stored image, possibly null.
     */
    private byte[] loadRecordImage(com.valsalia.sql.Statement2 stmt, byte rowid[], boolean logged, String name)
        throws SQLException
    {
        int version;
        version = getRecordNumber(rowid);
        byte oldRec[] = null;
        if(version > 0)
            oldRec = AccessDataPage.loadRecordBytes(version, recordVersion(rowid), tableData, getCursor(), name);
        if(!logged)
            oldRec = ((TransRecord)stmt).mergeRecord(rowid, oldRec);
        return oldRec;
    }

    protected void loadForeignKeys(DbConnection meta)
        throws SQLException
    {
        // The loaded flag is set before the query. So a table without relations, or one whose
        // metadata query fails, is not queried again for this definition.
        if(tableData.foreignKeysLoaded || meta.getConnection() == null)
            return;
        tableData.foreignKeysLoaded = true;
        tableData.nameSet = null;
        tableData.indexSet = null;
        if(tableData.indexInfo == null || tableData.indexInfo.relations == null)
            return;
        Connection jdbc = (Connection)meta.getConnection();
        ResultSet rs = jdbc.getMetaData().getExportedKeys(meta.getCatalog() != null ? meta.getCatalog() : jdbc.getCatalog(), meta.getSchema(), getTableName());
        ObjectVector nameSet = new ObjectVector();
        ObjectVector indexSet = new ObjectVector();
        try
        {
        while(rs.next())
        {
            // In JDBC metadata a rule of 0 is importedKeyCascade. Cascading update keys go to
            // nameSet and cascading delete keys to indexSet, as {column index, referencing table,
            // referencing column}.
            if(rs.getInt("UPDATE_RULE") == 0)
            {
                int fk = tableData.findColumnByName(rs.getString("PKCOLUMN_NAME"), version);
                String fktable = rs.getString("FKTABLE_NAME");
                // Self-references are skipped, and so are key columns this table does not know.
                if(fk >= 0 && !getTableName().equalsIgnoreCase(fktable))
                    nameSet.add(new Object[] {
                        new Integer(fk), fktable, rs.getString("FKCOLUMN_NAME")
                    });
            }
            if(rs.getInt("DELETE_RULE") == 0)
            {
                int fk = tableData.findColumnByName(rs.getString("PKCOLUMN_NAME"), version);
                String fktable = rs.getString("FKTABLE_NAME");
                if(fk >= 0 && !getTableName().equalsIgnoreCase(fktable))
                    indexSet.add(new Object[] {
                        new Integer(fk), fktable, rs.getString("FKCOLUMN_NAME")
                    });
            }
        }
        }
        finally
        {
            rs.close();
        }
        // The sets are stored only when non-empty, so null means no cascade and callers test for
        // null.
        if(nameSet.size() > 0)
            tableData.nameSet = nameSet;
        if(indexSet.size() > 0)
            tableData.indexSet = indexSet;
    }

    /**
     * For each cascading-delete key, runs a delete on the referencing table for rows whose foreign
     * key column equals the deleted row's key value. Names are bracketed and qualified with the
     * connection's catalog and schema.
     */
    private void cascadeDelete(DbConnection conn, byte commit[], String name)
        throws SQLException
    {
        if(tableData.indexSet != null)
        {
            Connection jdbc = (Connection)conn.getConnection();
            for(int i = 0; i < tableData.indexSet.size(); i++)
            {
                Object pair[] = (Object[])tableData.indexSet.get(i);
                Object o = AccessDataPage.readColumnValue(((Number)pair[0]).intValue(), commit, tableData, getCursor(), name);
                PreparedStatement ps = jdbc.prepareStatement("delete from " + AccessDatabase.qualifyName(conn.getCatalog(), conn.getSchema(), "[" + pair[1] + "]") + " where [" + pair[2] + "]=?;");
                try
                {
                    ps.setObject(1, o);
                    ps.executeUpdate();
                }
                finally
                {
                    ps.close();
                }
            }

        }
    }

    /**
     * Only keys whose column is among the updated columns are cascaded. The referencing column is
     * set to the new parameter value wherever it holds the old key value.
     */
    private void cascadeUpdate(DbConnection conn, byte commit[], int columns[], Object params[], String name)
        throws SQLException
    {
        if(tableData.nameSet != null)
        {
            Connection jdbc = (Connection)conn.getConnection();
            for(int i = 0; i < tableData.nameSet.size(); i++)
            {
                Object pair[] = (Object[])tableData.nameSet.get(i);
                int me = ((Number)pair[0]).intValue();
                int j = ByteUtil.indexOf(columns, me);
                if(j < 0)
                    continue;
                Object o = AccessDataPage.readColumnValue(me, commit, tableData, getCursor(), name);
                PreparedStatement ps = jdbc.prepareStatement("update " + AccessDatabase.qualifyName(conn.getCatalog(), conn.getSchema(), "[" + pair[1] + "]") + " set [" + pair[2] + "]=? where [" + pair[2] + "]=?;");
                try
                {
                    // params[j] is the new value because j is that column's place in columns. The
                    // old value comes from the pre-update image.
                    ps.setObject(1, params[j]);
                    ps.setObject(2, o);
                    ps.executeUpdate();
                }
                finally
                {
                    ps.close();
                }
            }

        }
    }
}
