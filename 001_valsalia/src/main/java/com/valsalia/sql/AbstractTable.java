package com.valsalia.sql;

import com.valsalia.global.ObjectVector;

import java.sql.SQLException;

/**
 * A table file as one statement works on it: the statement's hold on the pooled file table, and
 * the column accessors the statement builds.
 */
public abstract class AbstractTable extends SessionContext {
    protected final Statement2 tableHandle;
    protected TypedColumn[] columnTypes;
    protected Object columnMapping;
    /** The statement's fetched records and the position of the current one (Excel's fetchBuffer). */
    protected FieldBuffer columns;
    /** The rows a batch update works on, as the statement selected them; null before it selects. */
    protected Object selection;

    protected AbstractTable(Statement2 statement, String tableName) {
        super(statement.getCatalog(), statement.getSchema(), tableName);
        tableHandle = statement;
    }

    public Statement2 getStatement() {
        return tableHandle;
    }

    /** The rows before the first row of data (a sheet's header row), which a scan skips. */
    protected int getHeaderRows() {
        return 0;
    }

    /** The file table the statement holds. */
    protected BaseTable getTable() throws SQLException {
        return (BaseTable) tableHandle.getTable();
    }

    protected Object getSelection() {
        return selection;
    }

    /**
     * Takes in the current fetched record before the statement reads it; a driver whose records
     * keep long values apart swaps the buffer for one that holds them (writeBack keeps changes)
     * and says so. The base keeps the record as fetched. (Paradox replaceBlobBuffer.)
     */
    protected boolean processRecord(byte[] record, boolean writeBack) throws SQLException {
        return false;
    }

    /**
     * The table's index rows in the column order of DatabaseMetaData.getIndexInfo (kind 3) or
     * getPrimaryKeys (kind 4); with unique, only unique indexes. A table without indexes (a
     * sheet) has none.
     */
    protected ObjectVector getIndices(int kind, boolean unique, String charset) throws SQLException {
        return new ObjectVector(0);
    }

    /**
     * Writes the rows the statement holds back. The engine writes each change through the file
     * table at once, so the base holds none.
     */
    public void flushAll() throws SQLException {
    }

    /** Commits count rows held back past the flush; the base holds none. */
    protected void commitRows(int count) throws SQLException {
    }

    /**
     * Takes out of the WHERE's conditions (with their IndexRows, in step) those an index of the
     * table can serve, and adds for each index used one condition of operator 2 whose operands
     * are its filter. A table without indexes leaves them.
     */
    protected void optimizeExpressions(int tableNo, ObjectVector conditions, ObjectVector rows, int mode) throws SQLException {
    }

    /** Releases the file table at the lock level the statement holds it at. */
    public void close(int timeout) throws SQLException {
        BaseTable table = getTable();
        if (table != null) table.unlock(tableHandle.lockLevel, timeout);
    }
}
