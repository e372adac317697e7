/*
 * Joins the PDOXUSRS.NET network control file as a named user and holds a one-byte lock on that
 * user's record while the object lives. open hands out one instance per DataSource; initialize
 * scans the user table for a record with the driver's name whose lock it can take, or appends a
 * new record. The whole file is rewritten under a lock on its first byte, and close releases the
 * record lock and the file.
 */
package com.valsalia.sql.paradox;

import com.valsalia.storage.DataLock;
import com.valsalia.storage.DataSource;
import com.valsalia.storage.DataStore;
import com.valsalia.storage.DataStoreFactory;
import com.valsalia.storage.FileSource;
import com.valsalia.storage.OpenOptions;
import com.valsalia.global.SQLState;
import com.valsalia.global.StringCodec;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.ByteCodec;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.WeakHashMap;

//Registers the driver as a user in the Paradox network control file
//PDOXUSRS.NET and keeps a lock on its user record.
public class UserNetFile{
  /**
   * Keys are DataSources and values WeakReferences, so neither keeps a registration alive; once an
   * instance is collected, finalize releases its lock and the next open builds a new one.
   */
  private static WeakHashMap cache=
    new WeakHashMap(100);
     
  private DataSource fileSystem=null;
  private DataStore netFile=null;
  private DataLock lockBlock=null;

  protected int userRecordOffset=0x0;
  protected int userIndex=0x0;
  
  private int blockCount=3;
  private int blockSize=0x1000;
  final private String lockName="_acme_paradox_";
  
  protected static UserNetFile open( OpenOptions o, DataSource fileSystem) throws SQLException{
    Object f0=null;
    UserNetFile f=null;
    synchronized( cache){
      f0=cache.get( fileSystem);
      if( f0!=null) f=(UserNetFile)((WeakReference)f0).get();
      // A registration that was collected is made again.
      if( f==null){
        f=new UserNetFile(fileSystem);
        f.initialize(o);
        f0=new WeakReference(f);
        cache.put( fileSystem,f0);
      }
    }
    return f;
  }  
  protected UserNetFile( DataSource fileSystem) throws SQLException{
    // A local file store uses half the block size, 0x800 bytes.
    this.fileSystem=fileSystem.resolve("PDOXUSRS.NET","NET");
    if( this.fileSystem instanceof FileSource){
      blockSize=blockSize>>1 ;
    }    
  } 
  protected void finalize(){
    try{ close();}catch(SQLException se){}
  }
  protected void close() throws SQLException{
    if( lockBlock!=null){
      try{DataLock.release( lockBlock);}
      finally{lockBlock=null;}
    }
    if( netFile!=null){
      try{netFile.release();}
      finally{netFile=null;}
    }
  }
  protected void initialize( OpenOptions o) throws SQLException{
    DataLock lockFile=null;
    boolean done=false;
    try{
      netFile=DataStoreFactory.openBuffered(fileSystem,
        blockCount,blockSize,o,16384);

      //Lock the network file for changing its content.
      lockFile=netFile.lockRegion(null,0,1,
        false,60000);
      //A file without the expected length is reset to an empty one.
      if( fileSystem.length()!=0x32D6){
        // Runs only when the file is not exactly 0x32D6 bytes long: writes a fresh header and
        // extends the file to that length by writing its last byte.
        netFile.writeAt(0,new byte[]{4,0,0,0,0,0,0,0,56,-80,-2,4});
        netFile.writeByteAt(0x32D5,0);
      }
            
      byte[] data=new byte[0x32D6];
      if( netFile.readAt(0,data)<data.length)
        throw SQLState.SQLException("An invalid PDOXUSRS.NET", 40960);
      
      if( data[0]!=4)
        throw SQLState.SQLException("An unknown PDOXUSRS.NET", 40960);
      int tableSize=ByteCodec.readInt(data,2,2);
      int userCount=ByteCodec.readInt(data,4,2);
      //Look for an existing user record with our name.
      int ptr=0x0E;
      int slot=0;
      int blockSlot=1;
      int blockOffset=0x27E6;
      int blockUsed=0;
      // User records are 0x22 bytes from 0x0E up to the block table at 0x27E6, and an empty name
      // ends the scan. Block slots are 1-based 0x16-byte entries, so slot 3 sits at 0x27E6+0x2C.
      while( ptr<0x27E6){
        byte[] name=ByteUtil.copyUntil(data,ptr,0x0F,(byte)0);
        if( name.length==0) break;  
        blockSlot=ByteCodec.readInt(data,ptr+0x12,0x02);
        blockOffset=0x27E6+(blockSlot-1)*0x16;
        ByteUtil.copyUntil(data,blockOffset,0x14,(byte)0);
        blockUsed=ByteCodec.readInt(data,blockOffset+0x14,0x02);
        if( lockName.equalsIgnoreCase( StringCodec.decode(name,o.encoding))){
          userRecordOffset=ByteCodec.readInt(data,ptr+0x10,0x02);
          userIndex=slot;
          try{
            // Locks byte 0x8000 plus the record offset with a timeout of 1000 instead of 60000, so
            // a record held elsewhere is passed over quickly. On success the finally block still
            // releases the file lock.
            lockBlock=netFile.lockRegion(null,0x8000+userRecordOffset,1,
              false,1000);
            done=true;
            return;
          }
          catch(SQLException emit){
            //The record is held by another user; keep looking.
          }
        }
        ptr+=0x22;
        ++slot;
      }   
      //Add a new user record and count it in the header.
      ByteCodec.writeInt(tableSize+1,data,2,2);
      ByteCodec.writeInt(userCount+1,data,4,2);
      userIndex=userCount;
      int entry=0x0E+0x22*userCount;
 
      ByteUtil.clear(data,entry,0x0F);  
      ByteUtil.copy(lockName.getBytes(),data,entry);
  
      data[entry+0x0F]=0x5;

      userRecordOffset=tableSize+1;
      ByteCodec.writeInt(userRecordOffset,data,entry+0x10,0x02);  
      ByteCodec.writeInt(blockSlot,data,entry+0x12,0x02);  
      
      if( blockUsed==0)
        ByteUtil.copy("AA239A1777777701".getBytes(),data,blockOffset);
      ByteCodec.writeInt(blockUsed+1,data,blockOffset+0x14,0x02);  
      
      netFile.writeAt(0,data);
      
      lockBlock=netFile.lockRegion(null,0x8000+userRecordOffset,1,
        false,60000);
      done=true;
    }
    finally{
      try{
        if( lockFile!=null)
          DataLock.release(lockFile);
      }
      finally{
        // Any failure, including a lock that cannot be taken, closes the store so no half-made
        // registration stays open.
        if( !done) close();
      }
    }
  }
}
