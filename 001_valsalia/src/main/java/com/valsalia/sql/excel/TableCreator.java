package com.valsalia.sql.excel;

import com.valsalia.sql.ConversionOptions;
import com.valsalia.storage.DataSource;
import com.valsalia.storage.OpenOptions;
import com.valsalia.storage.StoreObjectFactory;

import java.sql.SQLException;

/**
 * Creates the pooled ExcelTable of a sheet. The source is {workbook file, sheet name, connection},
 * as ExcelTable.openTable hands it in; the workbook's Database is opened with the table's mode.
 */
class TableCreator implements StoreObjectFactory {
  public Object create(String key, int mode, Object source, int lockLevel, OpenOptions options, Object extra) throws SQLException {
    Object[] args = (Object[]) source;
    String name = (String) args[1];
    ExcelDatabaseMetaData md = (ExcelDatabaseMetaData) args[2];
    Database file = Database.openDatabase(mode, (DataSource) args[0], 1, options);
    SheetBuffer sheet;
    try {
      sheet = file.getTable(name, options.charset);
    } finally {
      // the table takes the database at its own level
      file.unlock(1, -1);
    }
    return new ExcelTable(key, file, sheet, name, 0, md.firstRowHasNames, (ConversionOptions) md.getTypeOptions(),
        lockLevel, mode, options.timeout, options.cacheSize, options.lockMode);
  }
}
