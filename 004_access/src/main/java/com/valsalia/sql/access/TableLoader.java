package com.valsalia.sql.access;

import com.valsalia.storage.DataSource;
import com.valsalia.storage.OpenOptions;
import com.valsalia.storage.StoreObjectFactory;

import java.sql.SQLException;

/**
 * Creates the pooled objects of AccessTable2.openTable: the shared table of a table entry, or the
 * query text of a saved query.
 */
final class TableLoader implements StoreObjectFactory {
    /**
     * source is {database file, object name}. The database is held while the object is built;
     * an AccessTable2 takes its own hold on it.
     */
    public Object create(String key, int accessMode, Object source, int lockLevel, OpenOptions options,
                         Object extra) throws SQLException {
        Object[] target = (Object[]) source;
        String name = (String) target[1];
        AccessDatabase database = AccessDatabase.open(accessMode, (DataSource) target[0], lockLevel, options);
        try {
            CatalogName entry = database.findTable(name, options.password, true);
            if (entry.kind == Page.OBJ_TYPE_VIEW) {
                return AccessDatabase.buildQuery(name, entry, database, options);
            }
            return new AccessTable2(key, database, database.openTable(entry, options.password), name, lockLevel,
                    accessMode, options.timeout, options.cacheSize, options.lockMode);
        } finally {
            database.returnToPool(lockLevel, options.releaseOption);
        }
    }
}
