package com.valsalia.sql;

import com.valsalia.sql.common.ColumnMeta;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Saved SELECT queries opened as tables (views).
 */
public final class QueryViews {
    private QueryViews() {
    }

    /**
     * A view is the rows of its SELECT; the executor scans tables only, so opening one is
     * refused.
     */
    public static SessionContext open(BaseMetaData connection, ColumnMeta ref, QueryDefinition view) throws SQLException {
        throw new SQLFeatureNotSupportedException("Failed to open view " + ref + ": views can't be read yet.");
    }
}
