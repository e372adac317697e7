/*
 * Opens an Access table on top of AbstractTable. One constructor builds a statement from the
 * column metadata and attaches the given table definition; the other reuses an existing statement
 * and reads the definition back from tableHandle. Both then run initTable, which syncs and
 * configures the definition, builds its indexes and allocates the per-column arrays. Any failure
 * releases the table before the exception is rethrown. Index lookup and expression optimisation
 * delegate to the AccessTable2 held by the handle.
 */
package com.valsalia.sql.access;

import com.valsalia.sql.Transaction;
import com.valsalia.global.ObjectVector;
import com.valsalia.sql.AbstractTable;
import com.valsalia.sql.KeyUtil;
import com.valsalia.sql.Statement2;
import com.valsalia.sql.common.ColumnMeta;
import com.valsalia.storage.OpenOptions;

import java.sql.SQLException;

/**
 * A Microsoft Access table.
 */
public class AccessTable extends AbstractTable {
    /**
     * Create a new Access table instance.
     *
     * @throws SQLException
     */
    protected AccessTable(final Transaction database, final AccessTable2 tableDefinition, final ColumnMeta errors, final
    int src, int mode, OpenOptions options, final int strategyId, final boolean onlyAllowUpdateAdd)
            throws SQLException {
        super(AccessDatabaseMetaData.createStatement(database, errors.getCatalogName(), errors, src, options),
                errors.getTableName());
        // If any setup step fails, the table is closed with KeyUtil.release before the exception is
        // rethrown.
        try {
            // The definition is attached first so that createColumnMapping and later getTable()
            // calls see it through tableHandle.
            tableHandle.setTable(tableDefinition);
            initTable(this, tableDefinition, strategyId, src, mode, options, onlyAllowUpdateAdd);
            // Foreign keys are loaded only on this constructor path, after indexes and the column
            // mapping exist.
            tableDefinition.loadForeignKeys(tableHandle);
        } catch (SQLException ex) {
            KeyUtil.release(this, -1);
            throw ex;
        }
    }

    /**
     * Open a table for a statement.
     *
     * @throws SQLException
     */
    protected AccessTable(final Statement2 statement, final String tableName, final int srcMode, int sql, final
    OpenOptions options, final int conn, final boolean verbose) throws SQLException {
        super(statement, tableName);
        try {
            // Here conn becomes the mapping flags, srcMode the access mode and verbose the
            // index-building flag.
            initTable(this, getTable(), conn, srcMode, sql, options, verbose);
        } catch (SQLException ex) {
            KeyUtil.release(this, -1);
            throw ex;
        }
    }

    protected AccessTable2 getTable() throws SQLException {
        // Throws ClassCastException if the handle holds any other table type.
        return (AccessTable2) tableHandle.getTable();
    }

    protected int getDatabaseType() throws SQLException {
        return 6;
    }

    /** @see AbstractTable#optimizeExpressions(int, ObjectVector, ObjectVector, int) */
    protected void optimizeExpressions(final int firstIndex, final ObjectVector expressions,
                                       final ObjectVector unsupportedFilter, final int
            secondIndex) throws SQLException {
        getTable().optimizeExpressions(firstIndex, expressions, unsupportedFilter, secondIndex);
    }

    /**
     * Initializes a table.
     *
     * @throws SQLException
     */
    private static final void initTable(final AccessTable table, final AccessTable2 tableDefinition, final int flags, final
    int columnIndex, int fieldIndex, final OpenOptions rowIndex, final boolean params) throws SQLException {
        // Order matters: the version is synced and the access mode set before indexes are built,
        // and the column arrays come last.
        tableDefinition.syncVersion(rowIndex);
        tableDefinition.setAccessMode(columnIndex);
        tableDefinition.buildIndexes(params, rowIndex);
        // The array is only sized to the column count here; its entries stay null.
        table.columnTypes = new ColumnType[tableDefinition.getColumnCount()];
        table.columnMapping = tableDefinition.createColumnMapping(table.tableHandle, flags);
    }

    /** @see AbstractTable#getIndices(int, boolean, String) */
    protected ObjectVector getIndices(final int fieldIndex, final boolean rowIndex, String catalog) throws SQLException {
        final TableDefinition2 definition = getTable().tableData;
        // With no index info, an empty vector is returned instead of null, so callers can iterate
        // without a check.
        return definition.indexInfo == null ? new ObjectVector(1) : definition.indexInfo.getIndices(getStatement(),
                definition, rowIndex, fieldIndex, catalog);
    }
}
