package com.valsalia.sql;

import com.valsalia.sql.common.ColumnMeta;

import java.sql.SQLException;

/**
 * A table or view a statement has opened, named by the table reference it was opened under; the
 * scope its column accessors belong to.
 */
public abstract class SessionContext extends ColumnMeta implements ColumnContainer {
    protected SessionContext(String catalogName, String schemaName, String tableName) {
        super(catalogName, schemaName, tableName, null);
    }

    /** Gives the table back; timeout as LevelLock.unlock takes it (-1 returns it to its pool). */
    public abstract void close(int timeout) throws SQLException;
}
