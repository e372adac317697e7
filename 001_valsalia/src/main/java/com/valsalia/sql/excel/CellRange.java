package com.valsalia.sql.excel;

/**
 * A cell position that carries an additional int value.
 */

class CellRange extends CellPosition
{
    /**
     * Holds the flag passed to the constructor, unchanged.
     */
    protected int extraValue;

    protected CellRange( int rowIndex, int colIndex, Object value,int flag )
    {
        super( rowIndex, colIndex, value );
        this.extraValue = flag;
    }
}
