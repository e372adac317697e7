/*
 * Parses and writes a font record. It holds 2-byte fields for height, option flags, weight,
 * escapement and underline, then three single bytes. After them come a length byte at offset 14
 * and the name from offset 15, flagged in BIFF8 and charset-encoded otherwise. Height is kept in
 * whole units and stored multiplied by 20. equals compares every field but only two option bits.
 */
package com.valsalia.sql.excel;

/**
 * This class represents a font list definition with detailed information
 * like height, family or name.
 */

class FontRecord extends BiffRecord
{
    protected  int	height;
    private  int    optionFlags;
    private  int	weight;
    private  int    escapement;
    private  int	underline;
    private  int	family;
    private  byte	charset;
    private  byte	reserved;
    private  String name;
    /**
     * Bit 2 is set by the italic argument and bit 8 by strikeout. Only these two bits take part in
     * equals.
     */
    private  boolean isOptionBit2(){ return (optionFlags & 2)!=0; }
    private  boolean isOptionBit8(){ return (optionFlags & 8)!=0; }

    protected String getName(){ return name; }

    /**
     * Construct the font record from the given buffer.
     */
    protected FontRecord( int type, com.valsalia.global.DataBuffer  biffData, BiffWorkbook workbook )
    {
        super( type );
        // Integer division: a stored 200 reads as 10, and a stored 210 also reads as 10, which
        // toBytes writes back as 200.
        height = biffData .readInt(0,2)/20;
        optionFlags=biffData  .readInt(2,2);
        weight = biffData .readInt(4,2);
        escapement = biffData.readInt(6,2);
        underline = biffData .readInt(8,2);
        family    = biffData .readByte (10);
        charset   = biffData.readByte (11);
        reserved  = biffData .readByte (12);
        byte  len = biffData .readByte (14);
        if(workbook.isBiff8()){
            name = BiffStringUtil.readFlaggedString( biffData.getBuffer(),15,len);
        }else{
        name = com.valsalia.global.StringCodec.decode( biffData.getBuffer(), 15, len, workbook.getCharset());
        }
    }

    /**
     * Store a default font definition.
     */
    protected FontRecord ( String name ,int height, byte charset, byte reserved )
    {
        // Passes its fixed values in the parameter order of the full constructor, with italic and
        // strikeout off.
        this( name ,height, false, false, 0x7FFF,0,0,400, charset, reserved );
    }


    protected FontRecord( String name, int height, boolean italic , boolean strikeout, int weight, int underline, int family, int escapement, byte charset, byte reserved )
    {
        super( 0x31 );
        this.height = height;
        this.optionFlags=0;
        if(italic)
            optionFlags|=0x0002;
        if(strikeout)
            optionFlags|=0x0008;
        this.weight = weight;
        this.escapement = escapement;
        this.underline = underline;
        this.family = family;
        this.charset = charset;
        this.reserved = reserved;
        this.name=name;
    }


    /**
     * Get the simple data needed as record to write the font record to
     * the output stream.
     */
    protected byte [ ] toBytes( BiffWorkbook workbook )
    {
        // The initial capacity allows two bytes per name char plus the fixed part.
        com.valsalia.global.DataBuffer biffData = new com.valsalia.global.DataBuffer(16+name.length()*2);
        biffData.writeShort( height*20);
        biffData .writeShort(optionFlags);
        biffData .writeShort(weight);
        biffData .writeShort(escapement);
        biffData .writeShort(underline);
        biffData .writeByte((byte)family     );
        biffData .writeByte((byte)charset    );
        biffData .writeByte((byte)reserved   );
        // Five shorts and three bytes fill 13 bytes. Extending to 15 reserves offset 14 for the
        // name length before the name is appended at 15.
        biffData.setLength(15);
        
        if(workbook.isBiff8()){
            biffData .putByte(14, (byte) (name.length()) );
            BiffStringUtil.writeString(biffData,name);
        }else{
        biffData.write(com.valsalia.global.StringCodec.encode(name,workbook.getCharset()));
        // Here the length is the encoded byte count, size minus the 15 fixed bytes, so a 5-byte
        // name gives 20 - 15 = 5.
        biffData.putByte(14,(byte)(biffData.size()-15));
        }
        return biffData. toByteArray();
    }

    /**
     * Uses only the name, which equals also compares, so equal fonts always share a hash.
     */
    public int hashCode()
    {
        return name.hashCode();
    }

    public boolean equals(Object obj)
    {
        if(obj==this)
            return true;
        if(!(obj instanceof FontRecord))
            return false;
        FontRecord rec=(FontRecord)obj;
        if( height==rec.height
               &&weight==rec.weight &&
                escapement==rec.escapement&&
                underline==rec.underline&&
                   family==rec.family&&
                isOptionBit2()==rec.isOptionBit2()&&
                isOptionBit8()==rec.isOptionBit8()&&
                charset==rec.charset&&
                reserved==rec.reserved&&
                name.equals(rec.name))
            return true;
        return false;
     }
}
