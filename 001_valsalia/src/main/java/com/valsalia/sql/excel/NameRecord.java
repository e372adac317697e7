/*
 * Reads and writes a record holding a name and a list of start/end index pairs. The name length
 * sits at offset 6 and the name at 8, after the part handed to the CellRecord constructor and
 * written by writeHeader. getValue returns the name.
 */
package com.valsalia.sql.excel;

class NameRecord extends CellRecord
{
    private String name;
    private int startIndices[],endIndices[];
    public Object getValue(){        return name;    }
    public int getType(){        return 12;    }

    protected NameRecord(int type, com.valsalia.global.DataBuffer biffData,BiffWorkbook workbook)
    {
        super(type,biffData);
        
        int   index=6;
        // BIFF8 uses 2-byte counts and pair values, and takes the name's byte size from
        // BiffStringUtil because len counts chars. Otherwise every count and value is a single
        // byte. For example, a non-BIFF8 len of 3 puts the name at 8 to 10, the pair count at 11
        // and the first pair at 12 and 13.
        int   len  =  biffData .readInt(index,2);            index+=2;
        if(workbook.isBiff8()){
            name=BiffStringUtil.readFlaggedString( biffData.getBuffer(),8,len);
            index+=BiffStringUtil.getStringByteSize( biffData.getBuffer(),8,len);
            int n=biffData.readInt(index,2); index+=2;
            startIndices=new int[n];
            endIndices=new int[n];
            for(int i=0;i<n;i++)
            {
                startIndices[i]=  biffData .readInt(index,2);     index+=2;
                endIndices[i]=  biffData .readInt(index,2);     index+=2;
            }
        }else{
            name=com.valsalia.global.StringCodec.decode( biffData.getBuffer(),8,len,workbook.getCharset());
            index+=len;
            int n=biffData.readInt(index,1);           index+=1;
            startIndices=new int[n];
            endIndices=new int[n];            
            for(int i=0; i<n; i++)
            {
                startIndices[i]= biffData  .readInt(index,1);             index+=1;
                endIndices[i]= biffData .readInt(index,1);                index+=1;
            }
        }
    }
    protected byte [ ] toBytes(BiffWorkbook workbook)
    {

        com.valsalia.global.DataBuffer biffData = new com.valsalia.global.DataBuffer(60);
        writeHeader(biffData);
        if(workbook.isBiff8()){
            biffData.writeShort(name.length() );
            BiffStringUtil.writeString(biffData,name);
            biffData.writeShort(startIndices.length);
            for(int i=0;i<startIndices.length;i++)
            {
                biffData .writeShort(startIndices[i]);
                biffData .writeShort(endIndices[i]);
            }
        }else{
            biffData.setLength(8);
            biffData.write(com.valsalia.global.StringCodec.encode(name,workbook.getCharset()));
            // The length is patched after encoding so that it holds the byte count. Pair values
            // are cast to one byte, so 300 is written as 44.
            biffData.putShort(6,biffData.size()-8);
            biffData .writeByte( (byte)(startIndices.length));
            for(int i=0;i<startIndices.length;i++)
            {
                biffData .writeByte((byte)startIndices[i]);
                biffData .writeByte((byte)endIndices[i]);
            }
        }
        return biffData. toByteArray();
    }
}
