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

    protected AbstractTable(Statement2 statement, String tableName) {
        super(statement.getCatalog(), statement.getSchema(), tableName);
        tableHandle = statement;
    }

    protected Statement2 getStatement() {
        return tableHandle;
    }

    /** The file table the statement holds. */
    protected BaseTable getTable() throws SQLException {
        return (BaseTable) tableHandle.getTable();
    }

    /**
     * The table's index rows in the column order of DatabaseMetaData.getIndexInfo (kind 3) or
     * getPrimaryKeys (kind 4); with unique, only unique indexes.
     */
    protected abstract ObjectVector getIndices(int kind, boolean unique, String charset) throws SQLException;

    /** Releases the file table at the lock level the statement holds it at. */
    public void close(int timeout) throws SQLException {
        BaseTable table = getTable();
        if (table != null) table.unlock(tableHandle.lockLevel, timeout);
    }
}
