package com.valsalia.sql.excel;

import com.valsalia.storage.DataSource;
import com.valsalia.storage.OpenOptions;
import com.valsalia.storage.StoreObjectFactory;

import java.sql.SQLException;

/**
 * Creates the pooled Database of a workbook file. The pool's lock level is the database's driver
 * type and the pool's mode its open flags, as Database.openDatabase hands them in.
 */
class DatabaseFactory implements StoreObjectFactory {
  public Object create(String key, int mode, Object source, int lockLevel, OpenOptions options, Object extra) throws SQLException {
    return new Database(key, (DataSource) source, lockLevel, mode, options);
  }
}
