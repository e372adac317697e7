/*
 * getType maps the held value through CursorSource.typeOf. The static isSupportedReference accepts
 * instances of CellRecord, CellRange and InlineStyledCell, subclasses included.
 */
package com.valsalia.sql.excel;

import com.valsalia.sql.common.CursorSource;

/**
 * Position of a cell in a sheet together with its value. The row and column
 * indexes follow inserted and removed rows and columns.
 */
class CellPosition implements Cell
{
    private  int  rowIndex;
    private  int  colIndex;
    private  Object payload;
    public int getRow(){ return rowIndex;}
    public int getColumn(){ return colIndex;}
    public void shiftForInsertedRow(int index)
    {
        // Insertion shifts cells at or after the index, but removal shifts only cells strictly
        // after it. With rowIndex 5, removing row 3 gives 4, while removing row 5 leaves 5.
        if (rowIndex>=index)rowIndex++;
    }
    public void shiftForRemovedRow( int index)
    {
        if (rowIndex>index)rowIndex--;
    }
    public void shiftForInsertedColumn( int index)
    {
        if (colIndex>=index)colIndex++;
    }
    public void shiftForRemovedColumn( int index)
    {
        if (colIndex>index)colIndex--;
    }

    public Object getValue()
    {
        return payload;
    }
    protected CellPosition( int rowIndex, int colIndex, Object value )
    {
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
        this.payload=value;
    }

    public int getType()
    {
        return CursorSource.typeOf(payload);
    }

    protected static boolean isSupportedReference( Cell value )
    {
        // NameRecord also passes this test, through its CellRecord superclass.
        if(value instanceof CellRecord || value instanceof CellRange  || value instanceof InlineStyledCell) return true;
        return false;
    }
}
