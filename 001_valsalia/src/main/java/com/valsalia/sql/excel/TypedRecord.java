/*
 * Prepends a flag byte and a flag short to an IndexedRecord. writeTo emits flagByte, then flagInt
 * as a short, then the parent's row count, row range and columns.
 */
package com.valsalia.sql.excel;

/**
 * An IndexedRecord preceded by a flag byte and a flag short.
 */
class TypedRecord extends IndexedRecord
{
    byte	flagByte;
    int		flagInt;

    protected TypedRecord(byte flagByte, int flagInt, int rowCount, int type, int first, int last, int checksum)
    {
        super(rowCount, type, first, last, checksum);
        this. flagByte = flagByte;
        this. flagInt = flagInt;
    }
    protected void writeTo(com.valsalia.global.DataBuffer out, BiffWorkbook workbook)
    {
        out.writeByte(flagByte);
        out.writeShort(flagInt);
        super.writeTo(out, workbook);
    }
}
