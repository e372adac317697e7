package com.valsalia.sql.access;

import com.valsalia.storage.DataStore;

import java.sql.SQLException;

/**
 * Loads the index pages of a table through the table's page cache.
 */
final class IndexPageLoader {
    private IndexPageLoader() {
    }

    /** Returns the index page, from the cache when it holds it. */
    static IndexPage getPage(int page, Page parent, TableDefinition2 table, DataStore cursor, String tableName)
            throws SQLException {
        Page cached = table.getCached(page);
        if (cached instanceof IndexPage) {
            return (IndexPage) cached;
        }
        return loadPage(page, parent, table, cursor, tableName);
    }

    /** Reads the index page from the file, replacing any cached copy. */
    static IndexPage loadPage(int page, Page parent, TableDefinition2 table, DataStore cursor, String tableName)
            throws SQLException {
        IndexPage indexPage = new IndexPage();
        table.readPage(indexPage, page, parent, cursor);
        indexPage.readHeader(cursor, tableName);
        table.keep(indexPage);
        return indexPage;
    }
}
