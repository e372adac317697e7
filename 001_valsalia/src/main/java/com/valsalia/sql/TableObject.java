package com.valsalia.sql;

import com.valsalia.sql.common.Column;

import java.sql.SQLException;

/**
 * A row source read by moving a cursor over its rows, with the temporary indexes built on it.
 */
public abstract class TableObject implements ColumnTable {
    public RowHandle handle;
    /**
     * Indexed column -> position of its sink in indexSinks.
     */
    public IntTable indexes = new IntTable(8);
    public Object[] indexSinks;

    /**
     * Moves before the first row.
     */
    public abstract void rewind() throws SQLException;

    /**
     * Moves count rows on; false when no row is there.
     */
    public abstract boolean advance(int count) throws SQLException;

    public abstract Object readValue(Column column, int sequence, String encoding) throws SQLException;
}
