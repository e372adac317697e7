/*
 * Presents one worksheet as an SQL table on top of BaseTable. Rows live in a SheetBuffer, and a
 * row id is a 4-byte record number whose value n (counting from 1) addresses sheet row n-1; the
 * static minRowId and maxRowId arrays stand for before-first and past-last. Reads go through
 * fetchRows, which copies row value arrays into a FieldBuffer, and readField, which picks one cell
 * and parses date and time text. insertRow, deleteRow and updateRow either write the sheet at once
 * and flush the Database, or, for isolation levels 2, 4 and 8 at transaction depth 0, only queue a
 * RowChange on the statement; for those levels commitRow later applies the logged ChangeRecord and
 * rollbackRow reverts it. Column names come from a header row cell when one is given, otherwise
 * from column letters. Instances are shared through a static ObjectPool that openTable draws from.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteCodec;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.LruCache;
import com.valsalia.global.NameMap;
import com.valsalia.global.ObjectVector;
import com.valsalia.global.SQLState;
import com.valsalia.global.SlotMap;
import com.valsalia.global.ValueConverter;
import com.valsalia.sql.BaseTable;
import com.valsalia.sql.ChangeRecord;
import com.valsalia.sql.ColumnContainer;
import com.valsalia.sql.ColumnSpec;
import com.valsalia.sql.ConversionOptions;
import com.valsalia.sql.DateParser;
import com.valsalia.sql.FieldBuffer;
import com.valsalia.sql.Filter;
import com.valsalia.sql.QueryParams;
import com.valsalia.sql.RangeLock;
import com.valsalia.sql.ResultRows;
import com.valsalia.sql.RowChange;
import com.valsalia.sql.SessionContext;
import com.valsalia.sql.Statement2;
import com.valsalia.sql.Transaction;
import com.valsalia.sql.TransRecord;
import com.valsalia.sql.TypedColumn;
import com.valsalia.sql.common.Column;
import com.valsalia.storage.DataLock;
import com.valsalia.storage.DataSource;
import com.valsalia.storage.ObjectPool;
import com.valsalia.storage.OpenOptions;

import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Table backed by one sheet of a Database. Its state is the file, the sheet buffer and the header
 * row; the transaction and locking rules come from BaseTable.
 */
public class ExcelTable extends BaseTable
{
    /**
     * One pool shared by every ExcelTable. openTable acquires instances from it, getOwner exposes
     * it and clearTableCache empties it.
     */
    private static transient ObjectPool tableCache = new ObjectPool(new TableCreator());
    /**
     * Acquired with 6 in the constructor and released with unlock(6, 0) in close, which then sets
     * it to null.
     */
    Database file = null;
    /**
     * Cell storage for the sheet; its row indexes start at 0, one below the record number.
     */
    SheetBuffer rowStore = null;
    int sheetIndex = -1;
    /**
     * Header row as a 1-based row number; 0 or less means there is no header row. alterTable
     * writes renamed column headers into row headerRow - 1.
     */
    int headerRow;
    ConversionOptions options;
    /**
     * Set from OpenOptions.version by applyTableParams.
     */
    String tableParams;
    boolean indexed;
    /**
     * Stays null until initRowIdMapping has filled the name map, so that mapping is built once.
     */
    Object pseudoColumnList;

    /**
     * Returns the shared pool that openTable acquires instances from.
     */
    protected ObjectPool getOwner() {
        return tableCache;
    }

    protected static final void clearTableCache() {
        tableCache.clear();
    }

    /**
     * Hands the mode and the four locking numbers to BaseTable. It then takes hold of the file and
     * records the sheet, header row and conversion options that column type resolution uses.
     */
    protected ExcelTable(String table_id, Database file, SheetBuffer sb, String user, int sheetIndex, int headerRow, ConversionOptions options, int mode, int ls, int td, int lw, int rl)
            throws SQLException
    {
        super(table_id, user, mode, ls, td, lw, rl);

        this.sheetIndex = sheetIndex;
        this.headerRow = headerRow;
        this.options = options;
        // The file is acquired before it is stored in the field. If acquire throws, the field
        // stays null, so close does not unlock a file that was never acquired.
        file.acquire(6);
        this.file = file;
        // When the file reports it can switch to the requested mode, it is put in access mode 3;
        // setAccessMode repeats the same step.
        if (this.file.canSwitchAccessMode(mode))
            this.file.setAccessMode(3);
        this.rowStore = sb;
        this.indexed = false;
    }

    protected synchronized void applyTableParams(OpenOptions file)
            throws SQLException
    {
        // The parameter is an OpenOptions, not a Database; only its version string is kept.
        this.tableParams = file.version;
    }

    /**
     * Builds the pseudo-column map, but only for exclusive opens, so non-exclusive tables keep
     * names and cache null. checkRecnoColumn relies on that and answers 0 when the map is missing.
     */
    protected synchronized void initRowIdMapping(boolean exclusive, OpenOptions file)
            throws SQLException
    {
        if (!exclusive) return;

        // The map and the 200-entry LRU cache are created together, so a non-null names implies a
        // non-null cache.
        if (this.names == null) {
            this.names = new NameMap(25);
            this.cache = new LruCache(200);
        }

        if ((exclusive) && (this.pseudoColumnList == null)) {
            checkOpen();

            // The clear and the two puts run under the map's own monitor. Any code that also
            // synchronizes on the map never sees it half filled.
            synchronized (this.names) {
                this.names.clear();
                // The negative values -2 and -3 keep these names apart from real column positions;
                // checkRecnoColumn turns them into the result 2.
                this.names.put("RECNO()", -2);
                this.names.put("_rowid_", -3);
                this.pseudoColumnList = new ObjectVector(5);
            }
        }
    }

    /**
     * The context must be an ExcelResultSet; its headerRows is used as the 1-based header row to
     * match names against.
     */
    protected int indexOfColumn(SessionContext pos, String c)
            throws SQLException
    {
        return findColumn(c, ((ExcelResultSet)pos).headerRows);
    }

    /**
     * Uses the context as both accessor and container, and passes types both as the type and as
     * the column index.
     */
    protected TypedColumn createCursor(SessionContext pos, int types, String label)
            throws SQLException
    {
        return openCursorAt(pos, types, pos, ((ExcelResultSet)pos).headerRows, types, label);
    }

    /**
     * Builds a field for a 0-based column index, named by its column letters and typed against the
     * table's header row. Negative input returns null.
     */
    protected Column getColumn(int type) {
        ExcelField fi = null;
        if (type >= 0) {
            fi = new ExcelField(ColumnLetters.nameOf(type), type);
            try
            {
                this.rowStore.resolveColumnType(fi, this.sheetIndex, this.headerRow, this.options);
            }
            catch (SQLException e)
            {
                // the field keeps its default type
            }
        }

        return fi;
    }

    /**
     * Passes 0 rows, so only column-letter names are looked up and header text is ignored.
     */
    protected int columnIndex(String name) {
        return findColumn(name, 0);
    }

    /**
     * rows is a 1-based header row number. Each column's cell in row rows-1 is checked, and only
     * String or Date values whose text equals the name, ignoring case, count; the first match
     * wins. Otherwise the column-letter map decides. Example: with rows = 1 and "Price" in cell
     * (0, 2), findColumn("PRICE", 1) returns 2. A header text that equals another column's letters
     * shadows that letter name.
     */
    protected int findColumn(String name, int rows) {
        if (rows > 0) {
            for (int i = 0; i < getColumnCount(); i++) {
                Cell cell = this.rowStore.getCell(rows - 1, i);
                if (cell != null) {
                    Object value = cell.getValue();
                    if ((value != null) && 
                            (((value instanceof String)) || ((value instanceof Date))) && 
                            (name.equalsIgnoreCase(value.toString()))) {
                        return i;
                    }
                }
            }

        }

        // Fallback for letter names such as those ColumnLetters.nameOf produces. Callers treat a
        // negative result as "no such column".
        return columnNames.indexOf(name);
    }

    /**
     * Header row 0, so the cursor's field name is always the column letters.
     */
    protected TypedColumn openCursor(ColumnContainer record, int types, ColumnContainer container, int column, String label)
            throws SQLException
    {
        return openCursorAt(record, types, container, 0, column, label);
    }

    /**
     * Names the column from the header cell when header > 0 and that cell holds a String or Date.
     * Otherwise it uses the column letters, then resolves the type against that header row.
     */
    private TypedColumn openCursorAt(ColumnContainer accessor, int types, ColumnContainer container, int header, int column, String label)
            throws SQLException
    {
        checkOpen();

        String name = null;
        if (header > 0) {
            Cell cell = this.rowStore.getCell(header - 1, column);

            if (cell != null) {
                Object value = cell.getValue();
                if ((value != null) && 
                        (((value instanceof String)) || ((value instanceof Date)))) {
                    name = value.toString();
                }
            }
        }

        if (name == null) {
            name = ColumnLetters.nameOf(column);
        }

        ExcelField field = new ExcelField(name, column);
        this.rowStore.resolveColumnType(field, this.sheetIndex, header, this.options);
        return new ExcelColumn(accessor, types, container, field, label);
    }

    public int getColumnCount()
    {
        return this.rowStore.getColumnCount();
    }

    /**
     * super.close runs first. The file unlock and the clearing of both fields sit in finally
     * blocks, so file and rowStore end up null even when super.close or unlock throws.
     */
    public void close()
            throws SQLException
    {
        try
        {
            super.close();
            if (this.rowStore != null) {}
            // Holding the table's monitor keeps this release from interleaving with the
            // synchronized write methods, which use this.file.
            synchronized (this) {
                try {
                    if (this.file != null)
                        this.file.unlock(6, 0);
                }
                finally
                {
                    this.file = null;
                }
            }
        }
        finally { this.rowStore = null; }
    }

    /**
     * Locks a range of length 1 at the position rowIdToLong gives, so each record number has its
     * own lock position.
     */
    protected DataLock createRowLock(Object owner, byte[] rowId, boolean reclaim, int mode)
            throws SQLException
    {
        return new RangeLock(owner, rowIdToLong(rowId), 1L, reclaim);
    }

    /**
     * Adds the fixed offset 72057594037927936, which is 2^56, to the record number. Example:
     * record 5 locks position 72057594037927941.
     */
    protected long rowIdToLong(byte[] lockingSuspended) throws SQLException {
        return 72057594037927936L + rowNumberOf(lockingSuspended);
    }

    public DataSource getFileInfo() {
        return this.file.accessInfo;
    }

    /**
     * This table offers no keyed lookup: this method, matchSearchKey and openIndexCursor return
     * null, false and null whatever their arguments.
     */
    protected Filter createSearchKey(int types, QueryParams srt, String joinFactor)
            throws SQLException
    {
        return null;
    }

    protected boolean matchSearchKey(int minv, Filter col, String v1)
            throws SQLException
    {
        return false;
    }

    protected ResultRows openIndexCursor(int column, QueryParams search, Filter key, String orderBy, String strings)
            throws SQLException
    {
        return null;
    }

    /**
     * Both arguments are ignored; the result is the sheet's current row count.
     */
    public int getCapacity(boolean speedFactor, int sqlCode)
            throws SQLException
    {
        return this.rowStore.getRowCount();
    }

    /**
     * field is one row's value array as fetchRows stores it in the buffer. column must be an
     * ExcelField, because its columnIndex picks the cell.
     */
    protected Object readField(Object field, Column column, int indexes, String orderBy)
            throws SQLException
    {
        Object result = null;
        ExcelField fi = (ExcelField)column;

        // A row shorter than the column index, or a null row, yields null instead of an index
        // error.
        if ((field != null) && (((Object[])field).length > fi.columnIndex)) {
            result = ((Object[])field)[fi.columnIndex];
        }

        // date, time and timestamp values stored as text are parsed
        switch (column.getType())
        {
            case 91:
            case 92:
            case 93:
                // Only text is parsed; values already held as dates, and null, fall through
                // unchanged.
                if ((result instanceof String)) {
                    return DateParser.parse((String)result, fi, orderBy);
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Decodes the 4-byte id with ByteCodec; real records are numbered from 1.
     */
    protected int rowNumberOf(byte[] rowId)
    {
        return ByteCodec.toInt(rowId);
    }

    /**
     * Takes a 1-based record number, not a sheet index; fetchRows passes record numbers here.
     */
    protected byte[] indexToRowId(int index) {
        return ByteCodec.intToBytes(index);
    }

    /**
     * Converts an id to the 0-based sheet row. Example: record 3 maps to row 2.
     */
    private static int rowIdToIndex(byte[] index) {
        int value = ByteCodec.toInt(index);
        return value - 1;
    }

    /** A row just written at its id replaces what the cache held for that id. */
    protected void registerRow(byte[] rowId) {
        // The key wraps the id bytes in a ByteBuffer, so entries match by content rather than by
        // array identity. Non-exclusive tables have no cache, so nothing is done.
        if (this.cache != null) this.cache.remove(ByteBuffer.wrap(rowId));
    }

    protected boolean isFirstRowId(byte[] rowId) {
        int value = rowNumberOf(rowId);
        // True only when the id decodes to firstRowNumber.
        return value == 0;
    }

    protected boolean isLastRowId(byte[] rowId) {
        int value = rowNumberOf(rowId);
        // True only when the id decodes to maxRowNumber; seekRowId also treats that value and
        // above as past the end.
        return value == 268435455;
    }

    protected byte[] getMinRowId()
    {
        // Returns the shared static array itself. fetchRows compares with ==, so callers must not
        // replace or modify it.
        return minRowId;
    }

    protected byte[] getMaxRowId()
    {
        return maxRowId;
    }

    /**
     * Moves offset records from rid and clamps the result to the sentinels. Example with 10 rows:
     * from record 4, offset 3 gives 7; offset 8 gives maxRowId; offset -4 gives minRowId.
     */
    protected byte[] seekRowId(byte[] rid, int offset)
            throws SQLException
    {
        int recno = rowNumberOf(rid);
        int newRecno;
        // Before the first record, a forward move of n lands on record n, and zero or backward
        // stays at minRowId.
        if (recno <= 0) {
            if (offset <= 0) {
                return minRowId;
            }
            newRecno = offset;
            if (newRecno > this.rowStore.getRowCount()) {
                return maxRowId;
            }
        }
        else if (recno >= 268435455) {
            // Past the end, only a backward move gets back in. Example with 10 rows: offset -3
            // gives 10 - 3 + 1 = 8, and offset -11 gives 0, so minRowId.
            if (offset >= 0) {
                return maxRowId;
            } else {
                // -1 from past the end is the last record
                newRecno = this.rowStore.getRowCount() + offset + 1;
                if (newRecno <= 0) {
                    return minRowId;
                }
            }
        }
        else {
            newRecno = recno + offset;
            if (newRecno <= 0) {
                return minRowId;
            }
            if (newRecno > this.rowStore.getRowCount()) {
                return maxRowId;
            }
        }

        return indexToRowId(newRecno);
    }

    protected int readRowNumber(byte[] mapRid)
            throws SQLException
    {
        return rowNumberOf(mapRid);
    }

    /**
     * Returns the number of rows copied. buffer.values and rowids (when given) need at least
     * length slots.
     */
    protected int fetchRows(Transaction globals, byte[] rowId, int length, byte[][] rowids, FieldBuffer buffer, int mode)
            throws SQLException
    {
        checkOpen();

        // Under isolation levels 2, 4 and 8 the read waits for the row through awaitRow, with 100
        // as its last argument, unless the buffer is already locked.
        if (globals != null)
            switch (globals.isolationLevel) {
                case 2:
                case 4:
                case 8:
                    if (buffer.locked)
                        break;
                    awaitRow(globals, rowId, 100);
                    break;
                default:
                    break;
            }
        try
        {
            // An id of 0 or less, or beyond the row count, is replaced by the matching sentinel
            // array. The identity test below then catches it, and 0 rows are returned with the
            // sentinel reported in rowids[0].
            int recno = rowNumberOf(rowId);
            if (recno <= 0)
                rowId = minRowId;
            else if (recno > this.rowStore.getRowCount()) {
                rowId = maxRowId;
            }

            if ((rowId == minRowId) || (rowId == maxRowId)) {
                if (rowids != null)
                    rowids[0] = rowId;
                return 0;
            }

            int count = 0;
            // Copies consecutive rows until the sheet ends or length runs out. Example: 5 rows,
            // start at record 4, length 3 copies records 4 and 5 and returns 2.
            int current = recno; for (; (current <= this.rowStore.getRowCount()) && (length > 0); length--) {
                Object[] rows = this.rowStore.getRowValues(current - 1);
                buffer.values[count] = rows;
                if (rowids != null)
                    rowids[count] = indexToRowId(current);
                count++;

                current++;
            }

            return count;
        } catch (SQLException e) {
            // Any storage error is rethrown with the id in hex and the original exception chained
            // as the next exception.
            SQLException ex = SQLState.SQLException(new StringBuffer().append("Failed to go Rowid ").append(ByteUtil.toHex(rowId)).append(" of table ").append(getTableName()).append("! For more information, please use SQLException.getNextException().").toString(), 393216);
            ex.setNextException(e);
            throw ex;
        }
    }

    /**
     * Returns false at once when lockContention is false. Otherwise it returns whether a row was
     * found, and it always releases whatever row lock it took.
     */
    protected synchronized boolean deleteRow(Statement2 tableCursor, byte[] rowId, boolean lockContention, OpenOptions options, String strings) throws SQLException
    {
        if (!lockContention) {
            return false;
        }

        checkOpen();
        Transaction globals = tableCursor.getTransaction();

        // inside a transaction without immediate commit, the change is only queued
        boolean checkRants;
        // Levels 2, 4 and 8 at depth 0 skip the write; at any other depth they fall through to
        // default and write immediately like other levels.
        switch (globals.isolationLevel) {
            case 2:
            case 4:
            case 8:
                if (globals.depth == 0) {
                    checkRants = false;
                    break;
                }
            default:
                checkRants = true;
                prepareWrite(tableCursor);
                break;
        }

        DataLock locker = null;
        if (checkRants) {
            // Only the immediate path validates the record number and locks the row. The queued
            // path touches neither the sheet nor the lock.
            if (rowNumberOf(rowId) < 1) {
                throw SQLState.SQLException(new StringBuffer().append("Failed to delete because of an invalid record number: ").append(rowNumberOf(rowId)).append("!").toString(), 393216);
            }

            locker = lockRow(globals, rowId, false, options.timeout);
        }

        try
        {
            try
            {
                // With checkRants false the row is read through the cursor's mergeRecord, so the
                // queued path sees the row as that method returns it.
                Object[] values = readRecord(tableCursor, rowId, checkRants, strings);
                if (values == null) {
                    return false;
                }

                if (checkRants) {
                    // The row is cleared in place rather than removed, so later record numbers
                    // keep their positions. The second argument is true only at isolation level 0.
                    this.rowStore.clearRow(rowIdToIndex(rowId), globals.isolationLevel == 0);

                    this.file.flushBuffers();
                }

                // At depth 0, level 1 logs only a ChangeRecord, levels 2, 4 and 8 also queue a
                // RowChange on the statement, and every other level returns without logging.
                // Operation 72 is what commitRow and rollbackRow treat as a delete.
                if (globals.depth == 0) {
                    switch (globals.isolationLevel) {
                        case 1:
                            break;
                        case 2:
                        case 4:
                        case 8:
                            tableCursor.addChange(new RowChange(rowId, values, null));
                            break;
                        default:
                            return true;
                    }
                    globals.logChange(new ChangeRecord(tableCursor, 72, rowId, values, null, options.session, options.timeout, strings));
                }

                return true;
            } catch (SQLException e) {
                SQLException ex = SQLState.SQLException(new StringBuffer().append("Failed to ").append(lockContention ? "delete" : "recall").append(" Record ").append(ByteUtil.toHex(rowId)).append(" of table ").append(getTableName()).append("! For more information, please use SQLException.getNextException().").toString(), 393216);
                ex.setNextException(e);
                throw ex;
            }
        }
        finally {
            // Runs on every exit, including the early return for a missing row; the locker is null
            // when no lock was taken.
            unlockRow(rowId, locker);
        }
    }

    /**
     * Returns the new row's id. In the queued case that id comes from the statement's saveRecord,
     * and the sheet is only extended when commitRow applies the change.
     */
    protected synchronized byte[] insertRow(Statement2 tableCursor, int[] positions, Object[] vector, Object[] array, OpenOptions key, String date)
            throws SQLException
    {
        checkOpen();
        int timeout = key.timeout;
        Transaction globals = tableCursor.getTransaction();
        byte[] rowId;
        switch (globals.isolationLevel) {
            case 2:
            case 4:
            case 8:
                if (globals.depth == 0) {
                    rowId = tableCursor.saveRecord();
                    break;
                }
            default:
                prepareWrite(tableCursor);
                rowId = null;
                break;
        }

        try
        {
            // The new row is sized to the current column count, so every entry of positions must
            // be a valid column index. Columns not listed stay null.
            Object[] newRow = new Object[getColumnCount()];
            for (int i = 0; i < positions.length; i++) {
                newRow[positions[i]] = vector[i];
                CellValues.assign(newRow, positions[i], vector[i]);
            }

            if (rowId == null) {
                // Only the immediate path appends. The returned id is taken as the row's id, the
                // file is flushed, and any cache entry for that id is dropped.
                rowId = this.rowStore.appendRowBytes(newRow);
                this.file.flushBuffers();
                registerRow(rowId);
            }

            // Logging follows the same level rules as deleteRow, with operation 69 and the new row
            // as the after-image.
            if (globals.depth == 0) {
                switch (globals.isolationLevel) {
                    case 1:
                        break;
                    case 2:
                    case 4:
                    case 8:
                        tableCursor.addChange(new RowChange(rowId, null, newRow));
                        break;
                    default:
                        return rowId;
                }
                globals.logChange(new ChangeRecord(tableCursor, 69, rowId, null, newRow, key.session, key.timeout, date));
            }

            return rowId;
        } catch (SQLException e) {
            SQLException ex = SQLState.SQLException(new StringBuffer().append("Failed to insert a new record into table  ").append(getTableName()).append("! For more information, please use SQLException.getNextException().").toString(), 393216);
            ex.setNextException(e);
            throw ex;
        }
    }

    /**
     * Only levels 2, 4 and 8 do anything, and the method always returns true. Inserts need no
     * lock. Other operations lock their row, and a change whose lock was obtained is handed to
     * deferChange.
     */
    public boolean checkCommit(ChangeRecord context)
            throws SQLException
    {
        Transaction globals = context.statement.getTransaction();
        switch (globals.isolationLevel) {
            case 2:
            case 4:
            case 8:
                break;
            case 1:
            default:
                return true;
        }

        checkOpen();
        byte[] oldRowId = context.rowId;

        switch (context.operation)
        {
            case 69:
                return true;
        }

        DataLock locker = lockRow(context.statement.getTransaction(), context.rowId, false, context.timeout);
        if (locker != null) {
            globals.deferChange(context);
        }
        return true;
    }

    /**
     * Applies a logged change to the sheet, but only for levels 2, 4 and 8.
     */
    public synchronized void commitRow(ChangeRecord context) throws SQLException
    {
        Transaction globals = context.statement.getTransaction();
        byte[] oldRowId = null;
        switch (globals.isolationLevel) {
            case 2:
            case 4:
            case 8:
                break;
            case 1:
            default:
                return;
        }

        checkOpen();

        prepareWrite(context.statement);
        oldRowId = context.rowId;
        DataLock locker = lockRow(context.statement.getTransaction(), context.rowId, false, context.timeout);
        try {
            // Optimistic check: when the change names a real record, the stored row (read without
            // merging) must still equal the change's old values. Otherwise commit fails with code
            // 262144.
            if ((oldRowId != null) && (rowNumberOf(oldRowId) > 0)) {
                Object[] newRow = readRecord(context.statement, context.rowId, true, context.charset);
                if (!Arrays.equals(newRow, context.oldValues))
                    throw SQLState.SQLException(new StringBuffer().append("Failed to commit Record ").append(ByteUtil.toHex(context.rowId)).append(" of table ").append(getTableName()).append(" for that row has been modified by other transaction or process.").toString(), 262144);
            }

            switch (context.operation) {
                case -72:
                    // Operations -72 and 69 both append the new values and replace context.rowId
                    // with the id the sheet returns.
                    context.rowId = this.rowStore.appendRowBytes(context.newValues);
                    this.file.flushBuffers();

                    registerRow(context.rowId);
                    break;
                case 69:
                    context.rowId = this.rowStore.appendRowBytes(context.newValues);
                    this.file.flushBuffers();

                    registerRow(context.rowId);
                    break;
                case 71:
                    this.rowStore.setRowValues(rowIdToIndex(context.rowId), context.newValues);
                    this.file.flushBuffers();
                    break;
                case 72:
                    // Operation 72 clears the row in place and passes false as the flag, whatever
                    // the isolation level.
                    this.rowStore.clearRow(rowIdToIndex(context.rowId), false);
                    this.file.flushBuffers();
                    break;
                default:
                    break;
            }
        }
        catch (SQLException e) {
            // A failed insert gets back the id it had before the append, so the record keeps
            // describing the queued row.
            if (context.operation == 69)
                context.rowId = oldRowId;
            SQLException ex = SQLState.SQLException(new StringBuffer().append("Failed to commit Record ").append(ByteUtil.toHex(context.rowId)).append(" of table ").append(getTableName()).append("! For more information, please use SQLException.getNextException().").toString(), 262144);
            ex.setNextException(e);
            throw ex;
        }
        finally
        {
            // For an insert whose id decodes to 0 or more, the lock is not released here;
            // trackInsert receives the saved id and the record instead. Every other case unlocks
            // the saved id.
            if ((context.operation == 69) && 
                    (rowNumberOf(context.rowId) >= 0))
                globals.trackInsert(oldRowId, context);
            else {
                unlockRow(oldRowId, locker);
            }
        }
    }

    /**
     * Undoes a change. At levels 2, 4 and 8 with sender false, the statement's undo handles it and
     * the sheet is not touched.
     */
    public synchronized void rollbackRow(ChangeRecord context, boolean sender)
            throws SQLException
    {
        Transaction globals = context.statement.getTransaction();
        switch (globals.isolationLevel) {
            case 2:
            case 4:
            case 8:
                if (sender)
                    break;
                context.statement.undo(context);
                return;
            default:
                break;
        }

        checkOpen();

        prepareWrite(context.statement);

        DataLock locker = lockRow(context.statement.getTransaction(), context.rowId, false, context.timeout);
        try {
            Object[] oldRow = readRecord(context.statement, context.rowId, true, context.charset);

            // The stored row must still hold what the change wrote; if someone else modified it
            // since, rollback fails with code 262144.
            if (!Arrays.equals(oldRow, context.newValues))
                throw SQLState.SQLException(new StringBuffer().append("Failed to rollback Record ").append(ByteUtil.toHex(context.rowId)).append(" of table ").append(getTableName()).append(" for that row has been modified by other transaction or process.").toString(), 262144);
            switch (context.operation)
            {
                case -72:
                case 69:
                    // Inserts are undone by removing the row, while updates and deletes put the
                    // old values back at the same index. That works for deletes because deleteRow
                    // clears rows in place.
                    this.rowStore.removeRow(rowIdToIndex(context.rowId));
                    this.file.flushBuffers();
                    break;
                case 71:
                    this.rowStore.setRowValues(rowIdToIndex(context.rowId), context.oldValues);
                    this.file.flushBuffers();
                    break;
                case 72:
                    this.rowStore.setRowValues(rowIdToIndex(context.rowId), context.oldValues);
                    this.file.flushBuffers();
                    break;
                default:
                    break;
            }
        } catch (SQLException e) {
            SQLException ex = SQLState.SQLException(new StringBuffer().append("Failed to rollback Record ").append(ByteUtil.toHex(context.rowId)).append(" of table ").append(getTableName()).append("! For more information, please use SQLException.getNextException().").toString(), 262144);
            ex.setNextException(e);
            throw ex;
        }
        finally
        {
            unlockRow(context.rowId, locker);
        }
    }

    /**
     * Returns the row id. The pre-update row is stored into cvs, and each updates[i] is replaced
     * by the value actually stored for positions[i].
     */
    protected synchronized byte[] updateRow(Statement2 tableCursor, byte[] rid, FieldBuffer cvs, int[] positions, Object[] updates, Object[] vector, int[] columns, boolean sender, OpenOptions options, String table)
            throws SQLException
    {
        if (sender)
        {
            boolean deleted = deleteRow(tableCursor, rid, false, options, table);

            if ((!deleted) || (updates.length == 0)) {
                return null;
            }
        }
        checkOpen();
        Transaction globals = tableCursor.getTransaction();
        boolean checkLocks;
        // Same split as deleteRow: levels 2, 4 and 8 at depth 0 only queue the change, everything
        // else validates, locks and writes immediately.
        switch (globals.isolationLevel) {
            case 2:
            case 4:
            case 8:
                if (globals.depth == 0) {
                    checkLocks = false;
                    break;
                }
            default:
                checkLocks = true;
                prepareWrite(tableCursor);
                break;
        }

        DataLock locker = null;
        if (checkLocks) {
            if (rowNumberOf(rid) < 1) {
                throw SQLState.SQLException(new StringBuffer().append("Failed to update because of an invalid record number: ").append(rowNumberOf(rid)).append("!").toString(), 393216);
            }

            locker = lockRow(globals, rid, false, options.timeout);
        }

        try
        {
            Object[] oldRow = readRecord(tableCursor, rid, checkLocks, table);

            // A copy of the old row goes into the current slot of cvs with state 1, so the caller
            // holds the before-image.
            cvs.values[cvs.position] = ByteUtil.copy(oldRow);
            cvs.setState(cvs.position, 1);

            // Converts the values named by columns with the options' conversion mode, under the
            // same index in updates.
            if (columns != null) {
                for (int i = 0; i < columns.length; i++) {
                    updates[columns[i]] = ValueConverter.convert(vector[columns[i]], options.conversionMode, table);
                }
            }

            Object[] newRow = new Object[getColumnCount()];
            if (oldRow != null) {
                // Starts the new row from the old one, cut to the column count. Example: a stored
                // row of 7 values in a 5-column sheet copies 5.
                System.arraycopy(oldRow, 0, newRow, 0, oldRow.length > getColumnCount() ? getColumnCount() : oldRow.length);
            }
            for (int i = 0; i < positions.length; i++) {
                CellValues.assign(newRow, positions[i], updates[i]);
                // The value CellValues.assign stored is written back into updates, so the cells
                // written below and the caller both see the assigned form.
                updates[i] = newRow[positions[i]];
            }

            // An unchanged row is neither written nor logged; the finally block still releases the
            // lock.
            if (Arrays.equals(oldRow, newRow)) {
                return rid;
            }
            if (checkLocks) {
                int index = rowIdToIndex(rid);
                for (int i = 0; i < positions.length; i++) {
                    // Only the changed positions are written, cell by cell, followed by one flush.
                    this.rowStore.setCellValue(index, positions[i], updates[i]);
                }
                this.file.flushBuffers();
            }

            if (globals.depth == 0) {
                switch (globals.isolationLevel) {
                    case 1:
                        break;
                    case 2:
                    case 4:
                    case 8:
                        tableCursor.addChange(new RowChange(rid, oldRow, newRow));
                        break;
                    default:
                        return rid;
                }
                // Logged as operation 71 with the old and new rows as before- and after-images.
                globals.logChange(new ChangeRecord(tableCursor, 71, rid, oldRow, newRow, options.session, options.timeout, table));
            }

            return rid;
        }
        finally
        {
            unlockRow(rid, locker);
        }
    }

    protected boolean isRowLocked(byte[] rid)
            throws SQLException
    {
        checkOpen();
        if (super.isRowLocked(rid)) {
            return true;
        }
        return false;
    }

    /**
     * Answers 2 for the pseudo-column names initRowIdMapping registers, "RECNO()" at -2 and
     * "_rowid_" at -3.
     */
    protected int checkRecnoColumn(int columnType, String name, Object[] metaData)
            throws SQLException
    {
        checkOpen();
        if (this.names == null)
            return 0;

        int index = this.names.indexOf(name);

        // Only the results -2 and -3 give 2. Every other result (-1 for a name not in the map), and a
        // missing map, gives 0.
        if (index < 0) {
            if ((index == -2) || (index == -3)) {
                return 2;
            }
            return 0;
        }

        return 0;
    }

    /**
     * Nothing happens when the mode is unchanged. Otherwise the file is asked to switch, as in the
     * constructor, and the new mode is recorded only if no exception occurred.
     */
    public void setAccessMode(int _accessMode)
            throws SQLException
    {
        try
        {
            if (this.accessMode != _accessMode) {
                checkOpen();
                if (this.file.canSwitchAccessMode(_accessMode)) {
                    this.file.setAccessMode(3);
                }
                this.accessMode = _accessMode;
            }
        }
        catch (SQLException e) {
            SQLException ex = SQLState.SQLException(new StringBuffer().append("Failed to upgrade the access mode of ").append(getTableName()).append(" table from \"r\" to \"rw\"").toString(), 393216);
            ex.setNextException(e);
            throw ex;
        }
    }

    /**
     * Shared map from column-letter names to column indexes; findColumn falls back to it.
     */
    private static NameMap columnNames = ColumnLetters.nameIndex();
    // sentinel row ids before the first and after the last record
    protected static final byte[] minRowId = {0, 0, 0, 0};
    protected static final byte[] maxRowId = {15, -1, -1, -1};
    protected static final int firstRowNumber = 0;
    /**
     * The decoded values isFirstRowId and isLastRowId test for. seekRowId treats anything at or
     * above maxRowNumber as past the end.
     */
    protected static final int maxRowNumber = 268435455;

    /**
     * Tables are pooled under a key built from the data source, the type value and the prefix; the
     * creation arguments travel as {rawFields, tablePrefix, label}.
     */
    protected static final ExcelTable openTable(int types, DataSource rawFields, String tablePrefix, ExcelDatabaseMetaData label, int grop, OpenOptions fields)
            throws SQLException
    {
        String key = cacheKey(rawFields, types, tablePrefix);
        Object table = tableCache.acquire(key, types, new Object[] { rawFields, tablePrefix, label }, grop, fields);

        // A null from the pool is reported as a timeout, using fields.timeout and the data source
        // path, with code 721152.
        if (table == null) throw SQLState.SQLException(new StringBuffer().append("Timeout Interrupted Exception: beyond ").append(fields.timeout).append(" msecs to open a table of ").append(rawFields.getPath()).append(".").toString(), 721152);

        return (ExcelTable)table;
    }

    /**
     * Record numbers of 0 or less give a null row. With readMode false, the row, or null, is
     * passed through the cursor's mergeRecord, so the queued write paths read that result instead
     * of the bare sheet row.
     */
    private Object[] readRecord(TransRecord cursor, byte[] rid, boolean readMode, String columnName) throws SQLException {
        int recno = rowNumberOf(rid);
        Object[] row = null;
        if (recno > 0) {
            row = this.rowStore.getRowValues(recno - 1);
        }

        if (!readMode) {
            row = cursor.mergeRecord(rid, row);
        }

        return row;
    }

    /**
     * Returns 1 on success and -1 when every column would be gone. Renames (key 119) run first,
     * inside a try that wraps errors; add (117), alter (121) and drop (74) run after it, and their
     * errors propagate unwrapped.
     */
    protected int alterTable(SlotMap commandParams, ExcelDatabaseMetaData label) throws SQLException
    {
        checkOpen();
        try
        {
            ObjectVector macros = (ObjectVector)commandParams.get(119);

            if (macros != null) {
                for (int i = 0; i < macros.size(); i++) {
                    // Each rename entry is {old name, new name}. The old name is found against
                    // label.firstRowHasNames, but the new one is written only when the table's own
                    // headerRow is above 0.
                    String[] names = (String[])macros.get(i);

                    int column = findColumn(names[0], label.firstRowHasNames);
                    if (column < 0) {
                        throw SQLState.SQLException(new StringBuffer().append("Invalid column: ").append(names[0]).toString(), 213249);
                    }

                    if (this.headerRow > 0)
                        this.rowStore.setCellValue(this.headerRow - 1, column, (Object)names[1]);
                }
            }
        } catch (SQLException e) {
            SQLException ex = SQLState.SQLException(new StringBuffer().append("Failed to alter table ").append(getTableName()).append("! For more information, please use SQLException.getNextException().").toString(), 393216);
            ex.setNextException(e);
            throw ex;
        }

        ObjectVector add = (ObjectVector)commandParams.get(117);
        ObjectVector alter = (ObjectVector)commandParams.get(121);
        ObjectVector drop = (ObjectVector)commandParams.get(74);

        if ((add == null) && (alter == null) && (drop == null)) {
            return 1;
        }
        // each entry pairs the new definition with the existing field
        ObjectVector v = new ObjectVector();
        NameMap index = new NameMap(5, true);
        Object[] pair;

        int i = 0;
        for (i = 0; i < getColumnCount(); i++) {
            v.add((Object)new Object[] { null, getColumn(i) });
        }

        ColumnSpec column;
        int position;
        if (add != null) {
            for (i = 0; i < add.size(); i++) {
                column = (ColumnSpec)add.get(i);

                // Adding a name that already exists fails. Repeating a name within the add list
                // replaces the earlier spec, because index remembers where each added name sits in
                // v.
                if (findColumn(column.getName(), label.firstRowHasNames) >= 0)
                    throw SQLState.SQLException(new StringBuffer().append("Refuse to add an existed column ").append(column.getName()).toString(), 213249);
                int offset = index.indexOf(column.getName());
                if (offset < 0) {
                    index.put(column.getName(), v.size());
                    v.add((Object)new Object[] { column, null });
                }
                else {
                    pair = (Object[])v.get(offset);
                    pair[0] = column;
                }
            }
        }

        if (alter != null) {
            for (i = 0; i < alter.size(); i++) {
                column = (ColumnSpec)alter.get(i);
                position = findColumn(column.getName(), label.firstRowHasNames);
                // An existing column gets its spec replaced. Otherwise the name must be one added
                // in this same command, or the change is refused.
                if (position >= 0) {
                    pair = (Object[])v.get(position);
                } else {
                    int offset = index.indexOf(column.getName());
                    if (offset < 0) {
                        throw SQLState.SQLException(new StringBuffer().append("Refuse to modify an inexistent column ").append(column.getName()).toString(), 213249);
                    }
                    pair = (Object[])v.get(offset);
                }

                pair[0] = column;
            }

        }

        if (drop != null) {
            for (i = 0; i < drop.size(); i++) {
                String col = (String)drop.get(i);
                // Drops look names up against the table's headerRow, while add and alter use
                // label.firstRowHasNames.
                position = findColumn(col, this.headerRow);
                if (position >= 0) {
                    pair = (Object[])v.get(position);
                } else {
                    int offset = index.indexOf(col);
                    if (offset < 0) {
                        throw SQLState.SQLException(new StringBuffer().append("Refuse to drop an inexistent column ").append(col).toString(), 213249);
                    }
                    pair = (Object[])v.get(offset);
                }
                pair[1] = null;
                pair[0] = null;
            }
        }

        // Walks backwards so removing entry i does not shift the entries still to be visited, and
        // keeps v and the sheet's column positions in step.
        for (i = v.size() - 1; i >= 0; i--) {
            pair = (Object[])v.get(i);
            if ((pair[0] == null) && (pair[1] == null)) {
                v.remove(i);
                this.rowStore.removeColumn(i);
            }
        }

        // Columns emptied above have already been removed from the sheet before -1 is returned.
        if (v.size() == 0) {
            return -1;
        }
        for (i = 0; i < v.size(); i++) {
            pair = (Object[])v.get(i);
            // An existing column with a new spec only gets a new header text when the spec's name,
            // in the label's name case, differs. An existing column with no spec is left as it is.
            if (pair[1] != null) {
                ExcelField field = (ExcelField)pair[1];

                if (pair[0] != null) {
                    ColumnSpec ini = (ColumnSpec)pair[0];
                    if (!ini.getName(label.getNameCase()).equals(field.getName()) && label.firstRowHasNames > 0)
                        this.rowStore.setCellValue(label.firstRowHasNames - 1, i, (Object)ini.getName(label.getNameCase()));
                }
            }
            else
            {
                ColumnSpec ini = (ColumnSpec)pair[0];
                // A pair with only a spec is a new column. It is inserted at its position in v,
                // which the removals above already made match the sheet.
                this.rowStore.insertColumn(i);
                if (label.firstRowHasNames > 0)
                    this.rowStore.setCellValue(label.firstRowHasNames - 1, i, (Object)ini.getName(label.getNameCase()));
            }
        }
        return 1;
    }
}
