package com.valsalia.storage;

import java.sql.SQLException;

/**
 * Creates the resources of an ObjectPool; a new resource holds its lock at the given level.
 */
public interface StoreObjectFactory {
    Object create(String key, int mode, Object source, int lockLevel, OpenOptions options, Object extra) throws SQLException;
}
