package com.valsalia.sql;

import com.valsalia.global.SQLState;
import com.valsalia.sql.common.ColumnMeta;

import java.sql.SQLException;
import java.util.List;

/**
 * Saved SELECT queries opened as tables (views).
 */
public final class QueryViews {
    private QueryViews() {
    }

    /** A view as a statement opened it: the rows its SELECT gave, under the SELECT's labels. */
    static final class View extends SessionContext {
        final String[] labels;
        final List<?> rows;

        View(ColumnMeta ref, String[] labels, List<?> rows) {
            super(ref.getCatalogName(), ref.getSchemaName(), ref.getTableName());
            this.labels = labels;
            this.rows = rows;
        }

        /** The rows are the statement's own; there is nothing to give back. */
        public void close(int timeout) {
        }
    }

    /**
     * Opens a view: runs its SELECT, which takes no parameters, on the connection, with the view's
     * catalog as the current one (its table names are those of its own database).
     */
    public static SessionContext open(BaseMetaData connection, ColumnMeta ref, QueryDefinition view) throws SQLException {
        if (view.selectStatement == null) throw SQLState.SQLException("Failed to open " + ref + ": it is not a SELECT query.", 393216);
        String saved = connection.getCatalog();
        if (ref.getCatalogName() != null) connection.setCatalog(ref.getCatalogName());
        try {
            AbstractResultSet rows = SqlParser.parse(view.selectStatement).executeQuery(connection, new Object[0], 0, null);
            return new View(ref, rows.labels, rows.rows);
        } finally {
            connection.setCatalog(saved);
        }
    }
}
