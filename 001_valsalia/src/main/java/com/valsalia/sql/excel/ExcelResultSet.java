/*
 * Result set that reads rows from an ExcelTable. Both constructors record the pending row count
 * and then run initBlock, which sets up the table and sizes the column buffers. If setup throws an
 * SQLException, the handle is released with KeyUtil.release and the exception is rethrown.
 * flushAll commits the pending rows after the base flush, and processRecord in transaction mode 0
 * keeps a private copy of each buffered record.
 */
package com.valsalia.sql.excel;

import com.valsalia.storage.OpenOptions;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.FileTable;
import com.valsalia.sql.AbstractTable;
import com.valsalia.sql.FieldBuffer;
import com.valsalia.sql.KeyUtil;
import com.valsalia.sql.Transaction;
import com.valsalia.sql.Statement2;
import com.valsalia.sql.TypedColumn;
import com.valsalia.sql.common.ColumnMeta;

import java.sql.SQLException;

/** read ResultSet from excel */
public class ExcelResultSet extends AbstractTable {
  /** pending rows */
  protected int pendingRows = 0;
  /** The header row, 1-based; 0 when the sheet has none. */
  protected int headerRows;

  protected ExcelResultSet(Transaction session, ExcelTable table, ColumnMeta query, int pendingRows, int mode, int type, OpenOptions options, int maxRows, boolean fetchAll) throws SQLException {
    super(ExcelDatabaseMetaData.createStatement(session, query.getCatalogName(), query, mode, options), query.getTableName());
    setPendingRows(pendingRows);
    try {
      // The table has to be on the handle before initBlock runs. The cursor-based constructor
      // instead relies on the base constructor having set it, since it fetches the table through
      // getBlock.
      tableHandle.setTable(table);
      initBlock(this, table, maxRows, mode, type, options, fetchAll);
    }
    catch (SQLException sqle) {
      KeyUtil.release(this, -1);
      throw sqle;
    }
  }

  protected ExcelResultSet(Statement2 cursor, String columnName, int pendingRows, int mode, int type, OpenOptions options, int maxRows, boolean fetchAll) throws SQLException {
    super(cursor, columnName);
    setPendingRows(pendingRows);
    try {
      initBlock(this, getBlock(), maxRows, mode, type, options, fetchAll);
    }
    catch (SQLException sqle) {
      KeyUtil.release(this, -1);
      throw sqle;
    }
  }

  public void flushAll() throws SQLException {
    super.flushAll();
    // Rows are committed only when some are pending; a count of 0 or less skips the commit.
    if (pendingRows > 0) {
      super.commitRows(pendingRows);
    }
  }

  private void setPendingRows(int pendingRows) throws SQLException {
    this.pendingRows = pendingRows;
  }

  protected ExcelTable getBlock() throws SQLException {
    return (ExcelTable) tableHandle.getTable();
  }

  /** override the method to return a known value. */
  protected int getResultType() throws SQLException {
    return 4;
  }

  protected int getResultConcurrency() {
    return 4;
  }

  protected int getHeaderRows() {
    return headerRows;
  }

  /**
   * Order matters: table parameters, then access mode, then row-id mapping. The FieldBuffer always
   * holds at least one row, even when maxRows is 0 or negative. headerRows is copied from the
   * table here, so later changes to the table are not seen.
   */
  private final static void initBlock(ExcelResultSet rs, ExcelTable table, int maxRows, int mode, int type, OpenOptions options, boolean fetchAll) throws SQLException {
    table.applyTableParams(options);
    table.setAccessMode(mode);
    table.initRowIdMapping(fetchAll, options);
    rs.columnTypes = new TypedColumn[table.getColumnCount()];
    rs.columns = new FieldBuffer(Math.max(maxRows, 1), table.getColumnCount(), 0);
    rs.headerRows = table.headerRow;
  }

  protected FileTable newRecordBuffer(int maxRows, boolean recno, String caption) throws SQLException {
    // The arguments are ignored; an empty FileTable is always returned.
    return new FileTable(0);
  }

  protected boolean processRecord(byte[] data, boolean rno) throws SQLException{
    if (tableHandle.getTransaction().mode == 0){
      // read the latest copy of the record before it is processed
      byte[] latest = ByteUtil.copy(data);
      boolean r = super.processRecord(data, rno);
      // If the base class buffered the very array that was passed in, it is swapped for the copy
      // taken before processing, so the buffered row no longer refers to the caller's array.
      if (r && columns.records[columns.position] == data) {
        columns.records[columns.position] = latest;
      }
      return r;
    }else {
      return super.processRecord(data, rno);
    }
  }

}
