package com.valsalia.sql.paradox;

import com.valsalia.global.SQLState;
import com.valsalia.global.ArrayObjectList;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.ByteCodec;

import java.sql.SQLException;

//Header and free block table of a Paradox memo/blob file.
public class MemoFile{
  protected final static short MAX_NAME_LENGTH=255;
  protected final static byte FILE_TYPE_DATA=2;
  protected final static byte FILE_TYPE_INDEX=3;

  protected final static short HEADER_FIELD_OFFSET=0x09;
   
  byte flag;
  //Internal memo/blob file structure.
  int recordSize;
  int fieldCount;
  int blockSize;
  int keyFields;
  byte writeProtect;
  int firstFreeBlock;
  int totalBlocks;
  // the modification number the next long value written is given
  int nextIndex = 1;
  
  private byte[] header;
  ArrayObjectList blocks=new ArrayObjectList();
  private final static int HEADER_SIZE=0x1000;
  protected final static int BLOCK_SIZE=0x1000;
  MemoFile( LobStore lf) throws SQLException{
    header=new byte[HEADER_SIZE];
    // A file shorter than the 4096-byte header is rejected before anything is read.
    if( lf.lobFile.size()<HEADER_SIZE)
      throw SQLState.SQLException("An invalid Paradox LOB file header", 786689);
    
    lf.readBytes(0,header);

    flag=header[0];
    // Only a header whose first byte is 0 is accepted.
    if( flag!=0)
      throw SQLState.SQLException("Paradox driver doesn't support such a lob"+
        " file. Please email support@acme.example a paradox sample file with your" +
        " lob file.", 786689);

    recordSize=ByteCodec.readInt(header,1,2);
    fieldCount=ByteCodec.readInt(header,3,2);
    blockSize=ByteCodec.readInt(header,11,2);
    keyFields=ByteCodec.readInt(header,0xD,2); 
    writeProtect=header[0x10];
    firstFreeBlock=ByteCodec.readInt(header,0x11,2);
    totalBlocks=ByteCodec.readInt(header,0x13,2);
    loadBlocks(lf);
  }
  
  //Writes the free block table back into the header and its chained blocks.
  protected void updateBlockChain(LobStore lf) throws SQLException{
    lf.readBytes(0,header);
    ByteCodec.writeInt(fieldCount,header,3,2);
    // Block pointers are stored in 3 bytes in 256-byte units. Shifting by 8 gives a byte offset;
    // for example, 0x10 becomes 0x1000.
    long heap=ByteCodec.readInt(header,44,3)<<8;
    // The entry area is cleared first so that entries beyond the new count are not left behind.
    ByteUtil.clear(header,56,BLOCK_SIZE-58);
    int startIndex=0;
    int entryCount=BlobEntry.writeEntries(0x2A1,
      header,56,blocks,startIndex);
    // A continuation block is allocated only when the entries overflow the header and no chain
    // exists yet.
    if( heap==0 && blocks.size()>entryCount){
      heap=allocateBlock(lf);
      
      ByteCodec.writeLong(heap/256L,header,44,3);
    } 
    
    // The header is written before the chain is followed, so a newly allocated pointer is kept.
    lf.writeBytes(0,header);  
    startIndex+=entryCount; entryCount=0;
    while(heap!=0){
      // Each chained block must lie entirely inside the file.
      if( lf.lobFile.size()<heap+HEADER_SIZE)
        throw SQLState.SQLException("An invalid Paradox LOB file header", 786689);
      long cur=heap;
      lf.readBytes(heap,header);
      
      // The chain ends at a block whose first byte is not 1, the marker that allocateBlock writes.
      if( header[0]!=0x1) break;
      heap=ByteCodec.readInt(header,6,3)<<8;
      ByteUtil.clear(header,18,BLOCK_SIZE-22);
      entryCount=BlobEntry.writeEntries(0x2A7,
        header,18,blocks,startIndex);
      // Another block is appended only while entries remain unwritten.
      if( heap==0 && blocks.size()>startIndex+entryCount){
        heap=allocateBlock(lf);
        ByteCodec.writeLong(heap/256L,header,6,3);
      }
      lf.writeBytes(cur,header);
      startIndex+=entryCount;
    }
  }
  private static long allocateBlock(LobStore lf) throws SQLException{
    byte[] blockHeader=new byte[HEADER_SIZE];

    blockHeader[0]=1; //Block offset record.
    blockHeader[3]=(byte)0xA7;
    blockHeader[4]=(byte)2; //Memo file.

    long heap=lf.allocateBlock();
    lf.writeBytes(heap,blockHeader);  
    return heap;
  }
  private static long createBlock(LobStore lf) throws SQLException{
    byte[] blockHeader=new byte[HEADER_SIZE];

    blockHeader[0]=1; //Block offset record.
    blockHeader[3]=(byte)0xA7;
    blockHeader[4]=(byte)2; //Memo file.

    long heap=lf.allocateBlock();
    lf.writeBytes(heap,blockHeader);  
    return heap;
    
  }
  //Reads the free block table from the header and its chained blocks.
  protected void loadBlocks(final LobStore store) throws SQLException{
    store.readBytes(0,header);
   
    // Cleared first so that a reload does not duplicate entries.
    blocks.clear();
    fieldCount=ByteCodec.readInt(header,3,2);
    long heap=ByteCodec.readInt(header,0x2C,3)<<8;
    
    BlobEntry.readEntries(0x2A1,blocks,header,0x38);
    
    while(heap!=0){
      if( store.lobFile.size()<heap+HEADER_SIZE)
        throw SQLState.SQLException("An invalid Paradox LOB file header", 786689);

      store.readBytes(heap,header);
      
      if( header[0]!=1) break;
      heap=ByteCodec.readInt(header,6,3)<<8;
      
      BlobEntry.readEntries(0x2A7,blocks,header,18);
    }
  }
  //Stores the data in a free block large enough for it, or at the end of the file.
  protected void writeMemo( LobStore lf, BlobHeader blob,final byte[] m0) throws SQLException{
    blob.kind=0xFF;
    //Get the minimal block count.
    final int sz=(m0.length+0x09)/BLOCK_SIZE;
    int mod=(m0.length+0x09)%BLOCK_SIZE;
    final int blkCnt=sz+((mod!=0)?1:0);
    // At most 65535 blocks per memo.
    if( blkCnt>0xFFFF)
      throw SQLState.SQLException("Memo file "+lf+" can't beyond a maximum file size of "+
       0x10000*0x1000+".",786950);
    BlobEntry bt=null;
    
    int i=0;
    // First fit: the first free entry large enough is taken out of the list.
    for(i=0x00;i<blocks.size();++i){
      bt=(BlobEntry)blocks.get(i);
      //Take the first free block which suffices the needed block count.
      if( bt.size>=blkCnt*BLOCK_SIZE){
        blocks.remove(i);
        break;
      }
      bt=null;
    }
    
    if( bt==null){
      bt=new BlobEntry();
      bt.type=0x3;
      bt.size=blkCnt*BLOCK_SIZE;
    }
    // An entry with offset 0 is a new one, so the data goes at the end of the file.
    if( bt.offset==0L){
      //Locate the new block to the end of file.
      blob.offset=lf.allocateBlock();
      ByteCodec.writeInt(fieldCount,header,3,2);
      lf.writeBytes(3,ByteUtil.subArray(header,3,2));
    }
    else{
      blob.offset=bt.offset;
      //Keep the unused rest of the block as a free block.
      if( bt.size>blkCnt*BLOCK_SIZE){
        bt.size-=blkCnt*BLOCK_SIZE;
        bt.offset+=blkCnt*BLOCK_SIZE;
        
        addBlock(bt);
      }
      // The free table is rewritten whenever an entry was taken from it.
      updateBlockChain(lf);
    }
    // Record header: type byte, block count, memo length and index, followed directly by the data.
    byte[] m1=new byte[9];
    m1[0]=FILE_TYPE_DATA;
    ByteCodec.writeInt(blkCnt,m1,1,2);
    ByteCodec.writeLong(blob.length,m1,3,4);
    ByteCodec.writeInt(blob.index,m1,7,2);
    lf.appendBytes(blob.offset,m1,m0);
  }
  //Returns the position in blocks of a free block which can hold s_len bytes,
  //appending a new entry when none is found.
  protected int findBlock( int pos, byte[] s, long s_len) throws SQLException{
    // Requests under 0x800 bytes reuse only type 2 entries, while larger ones take any entry that
    // is big enough. A new entry is appended with offset 0.
    int i=pos;
    for(;i<blocks.size();++i){
      final BlobEntry bt=(BlobEntry)blocks.get(i);
      
      if( bt.size>=s_len && (s_len>=0x800 || bt.type==0x02)) return i;
    }
    final BlobEntry bt=new BlobEntry();
    if( s_len<0x800)
      bt.type=0x2;
    else
      bt.type=(byte)0x3;
    bt.size=s_len;
    
    blocks.add(bt);
    return i;
  }
  protected void addBlock( BlobEntry bt) throws SQLException{
    blocks.add(bt);
  }

  protected final static byte[] createHeader() throws SQLException{
    byte[] header=new byte[BLOCK_SIZE];
    header[1]=0x01; 
    header[3]=0x01;
    ByteCodec.writeInt(0x7382,header,5,2);
    ByteCodec.writeInt(2,header,0x7,2);
    
    ByteCodec.writeInt(41,header,HEADER_FIELD_OFFSET,2);
    // The block size 4096 is written at both 0x0B and 0x0D, matching BLOCK_SIZE.
    ByteCodec.writeInt(BLOCK_SIZE,header,0xB,2);
  
    ByteCodec.writeInt(BLOCK_SIZE,header,0xD,2);
    header[0x10]=0x10;
    ByteCodec.writeInt(0x40,header,0x11,2);
    ByteCodec.writeInt(0x800,header,0x13,2);
    ByteCodec.writeInt(0xA100,header,0x28,2);
    ByteCodec.writeInt(0x2,header,0x2A,2);
    
    return header;
  }
}
