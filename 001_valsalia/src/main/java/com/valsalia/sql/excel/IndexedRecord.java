package com.valsalia.sql.excel;

/**
 * A range record preceded by a row count.
 */
class IndexedRecord extends  RangeRecord
{
    protected  int rowCount;

    protected IndexedRecord( int rowCount,int type, int first, int last, int checksum)
    {
        super( type, first, last, checksum);
        this.rowCount = rowCount;
    }

    /**
     * Write the record to an output buffer; column values are shorts in BIFF8 and bytes otherwise.
     */
    protected void writeTo( com.valsalia.global.DataBuffer out, BiffWorkbook workbook )
    {
        // In the older format only the low 8 bits of each column are written, so column 256 is
        // written as 0.
        out.writeShort(rowCount);
        out.writeShort(firstRow);
        out.writeShort(lastRow);
        if (workbook.isBiff8())
        {
            out.writeShort(firstColumn);
            out.writeShort(lastColumn);
        }
        else
        {
            out.writeByte( (byte) firstColumn);
            out.writeByte( (byte) lastColumn);
        }
    }
}
