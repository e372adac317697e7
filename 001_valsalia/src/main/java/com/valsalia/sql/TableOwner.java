package com.valsalia.sql;

import com.valsalia.sql.common.Column;

import java.sql.SQLException;

/**
 * A table read record by record (a Table), with the temporary indexes built on it. indexName is
 * the folder their spill files go to.
 */
public abstract class TableOwner implements Table {
    public RowHandle handle;
    /**
     * Indexed column -> position of its sink in indexSinks.
     */
    public IntTable indexes = new IntTable(8);
    public Object[] indexSinks;
    public String indexName;

    public abstract Column getColumnMeta(int position) throws SQLException;
}
