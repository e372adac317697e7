/*
 * Presents one raw table row, given to setRow as a byte buffer with its length and row number, as
 * a column container. matchesRow and readColumn pass that buffer to the Table, and both first fail
 * with an SQLException if the table is closed.
 */
package com.valsalia.sql;

import com.valsalia.global.SQLState;
import com.valsalia.sql.common.Column;

import java.sql.SQLException;

public class TableRowSource implements ColumnContainer {

    //~ Instance fields --------------------------------------------------------

    private transient Table  table;
    public transient int     index;
    private transient byte[] buffer;
    private transient int    length;

    //~ Methods ----------------------------------------------------------------

    private Table openTable(  ) throws SQLException {

        // Checked on every access, so a row set before the table closed still fails once it is
        // closed; the error carries code 393216.
        if( table.isClosed(  ) ) {
            throw SQLState.SQLException( "Failed to access table "
                                         + table.getName(  )
                                         + " for it has been closed.",
                                         393216 );
        }

        return table;
    }

    public int getCurrentIndex(  ) {
        return index;
    }

    public int getIndex(  ) {
        return index;
    }

    public TableRowSource( Table table ) {
        this.table = table;
    }

    /**
     * Stores the caller's array, not a copy, so later changes to it show up in matchesRow and
     * readColumn.
     */
    public void setRow( int index, byte[] buffer, int length ) {
        this.index  = index;
        this.buffer = buffer;
        this.length = length;
    }

    public boolean matchesRow(  ) throws SQLException {

        return openTable(  ).matches( buffer, length );
    }

    public Object readColumn( Column column, int sequence, String encoding )
                       throws SQLException {

        return openTable(  ).readField( buffer, length, column, sequence,
                                                encoding );
    }
}
