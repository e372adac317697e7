package com.valsalia.sql.paradox;

import com.valsalia.sql.Statement2;
import com.valsalia.sql.Transaction;
import com.valsalia.sql.common.ColumnMeta;
import com.valsalia.storage.OpenOptions;

/**
 * The statement through which a Paradox table of a transaction is opened: its names are qualified
 * with the table reference's catalog and schema, and it holds the table at the lock level.
 */
final class ParadoxTableHandles {
    private ParadoxTableHandles() {
    }

    static Statement2 create(Transaction transaction, String baseName, ColumnMeta table, int lockLevel, OpenOptions options) {
        return new Statement2(transaction, table.getCatalogName(), table.getSchemaName(), lockLevel);
    }
}
