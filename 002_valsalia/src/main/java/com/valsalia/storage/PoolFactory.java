package com.valsalia.storage;

import java.sql.SQLException;

/**
 * Creates the CompressedFiles of their pool.
 */
class PoolFactory implements StoreObjectFactory {
    public Object create(String key, int mode, Object source, int lockLevel, OpenOptions options, Object extra) throws SQLException {
        return new CompressedFile(key, (DataSource) source, lockLevel, mode, options);
    }
}
