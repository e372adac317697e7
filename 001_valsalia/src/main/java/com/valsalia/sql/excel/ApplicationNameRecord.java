/*
 * Reads and writes a record that holds an application name. BIFF8 workbooks use a 2-byte length
 * and a flagged string. Other workbooks use a 1-byte length and bytes in the workbook charset.
 * toBytes then pads the result with spaces to a fixed record size.
 */
package com.valsalia.sql.excel;

class ApplicationNameRecord extends BiffRecord
{
    protected String applicationName;

    protected ApplicationNameRecord( int type,com.valsalia.global.DataBuffer   biffData,BiffWorkbook workbook)
    {
        super( type );
        // Any exception while reading is swallowed and leaves the fixed default name instead of
        // propagating.
        try
        {
            if(workbook.isBiff8()){
                int len = biffData.readInt(0,2);
                applicationName = BiffStringUtil.readFlaggedString(biffData.getBuffer(),2,len);
            }else{
            byte len =biffData  .readByte (0);
            applicationName = com.valsalia.global.StringCodec.decode( biffData.getBuffer(), 1,len,workbook.getCharset());
            }
        }
        catch( Exception e )
        {
            applicationName = "Tabula Excel";
        }
    }
    protected ApplicationNameRecord()
    {
        super( (int) 0x005C );
        // No field initializer or shown method sets the name before this check, so it is always
        // null here and the default is always set.
        if( applicationName == null )
        {
            applicationName = "Tabula Excel";
        }
    }

    protected byte [ ] toBytes( BiffWorkbook workbook )
    {
        com.valsalia.global.DataBuffer   biffData = new com.valsalia.global.DataBuffer  (  0x70  );
        int restBytes;
        if(workbook.isBiff8()){
            biffData.setLength( 2 );
            biffData .putShort(0,applicationName.length());
            BiffStringUtil.writeString(biffData,applicationName);
            restBytes=0x70;   
        }else{
            biffData.setLength( 1 );
            biffData.write(com.valsalia.global.StringCodec.encode(applicationName,workbook.getCharset()));
            biffData.putByte(0,(byte)(biffData.size()-1));
            // The target size is 0x36 = 54 bytes. A name that encodes to 10 bytes gives size 11,
            // so 43 spaces follow. A longer name is neither padded nor cut.
            restBytes=0x36;
        }
        // pad the record with spaces up to its fixed size
        for( int i = restBytes - biffData.size() ; i > 0;  i-- )
        {
            biffData.writeByte((byte)0x20);
        }
        return biffData. toByteArray();
    }
}
