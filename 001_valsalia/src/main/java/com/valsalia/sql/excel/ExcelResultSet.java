package com.valsalia.sql.excel;

import com.valsalia.archive.ReadOptions;
import com.valsalia.global.FileTable;
import com.valsalia.sql.AbstractResultSet;
import com.valsalia.sql.IndexBuilder;
import com.valsalia.sql.SessionContext;
import com.valsalia.sql.TableCursor;
import com.valsalia.sql.common.QueryInfo;

import java.sql.SQLException;

/** read ResultSet from excel */
public class ExcelResultSet extends AbstractResultSet {
  /** pending rows */
  protected int pendingRows = 0;

  /**
   * If block setup fails, the cursor opened by super is cleaned up before the exception is
   * rethrown.
   */
  protected ExcelResultSet(SessionContext session, ExcelTable table, QueryInfo query, int pendingRows, int mode, int type, ReadOptions options, int maxRows, boolean fetchAll) throws SQLException {
    super(ExcelAccess.openCursor(session, query.getLocation(), query, mode, options), query.getName());
    setPendingRows(pendingRows);
    try {
      source.setTable(table);
      initBlock(this, table, maxRows, mode, type, options, fetchAll);
    }
    catch (SQLException sqle) {
      IndexBuilder.cleanup(this, -1);
      throw sqle;
    }
  }

  protected ExcelResultSet(TableCursor cursor, String columnName, int pendingRows, int mode, int type, ReadOptions options, int maxRows, boolean fetchAll) throws SQLException {
    super(cursor, columnName);
    setPendingRows(pendingRows);
    try {
      initBlock(this, getBlock(), maxRows, mode, type, options, fetchAll);
    }
    catch (SQLException sqle) {
      IndexBuilder.cleanup(this, -1);
      throw sqle;
    }
  }

  /**
   * Held-back rows are committed only after the regular flush, and only when there are any.
   */
  public void flushAll() throws SQLException {
    super.flushAll();
    if (pendingRows > 0) {
      super.commitRows(pendingRows);
    }
  }

  private void setPendingRows(int pendingRows) throws SQLException {
    this.pendingRows = pendingRows;
  }

  protected ExcelTable getBlock() throws SQLException {
    return (ExcelTable) source.getTable();
  }

  /** override the method to return a known value. */
  protected int getResultType() throws SQLException {
    return 4;
  }

  protected int getResultConcurrency() {
    return 4;
  }

  /**
   * Order matters: params and access mode are applied before the row-id mapping, and its row count
   * then sizes rowEntries.
   */
  private final static void initBlock(ExcelResultSet rs, ExcelTable table, int maxRows, int mode, int type, ReadOptions options, boolean fetchAll) throws SQLException {
    table.applyTableParams(options);
    table.setAccessMode(mode);
    table.initRowIdMapping(fetchAll, options);
    rs.rowEntries = new RowEntry[table.getRowCount()];
    rs.fetchBuffer = table.createFetchBuffer(rs.source, maxRows);
  }

  /**
   * Ignores its arguments and always returns an empty FileTable.
   */
  protected FileTable newRecordBuffer(int maxRows, boolean recno, String caption) throws SQLException {
    return new FileTable(0);
  }

  protected boolean processRecord(byte[] data, boolean rno) throws SQLException{
    // In run mode 0 the refreshed copy replaces the fetched row. This happens only if processing
    // accepted it and the current slot still holds the original array.
    if (source.getContext().runMode == 0){
      // read the latest copy of the record before it is processed
      byte[] latest = ((TableCursor) source).refreshRecord(data, -1);
      boolean r = super.processRecord(data, rno);
      if (r && fetchBuffer.rows[fetchBuffer.current] == data) {
        fetchBuffer.rows[fetchBuffer.current] = latest;
      }
      return r;
    }else {
      return super.processRecord(data, rno);
    }
  }

}
