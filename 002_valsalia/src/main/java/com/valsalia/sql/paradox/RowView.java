package com.valsalia.sql.paradox;

import com.valsalia.global.SQLState;
import com.valsalia.sql.IndexScan;

import java.sql.SQLException;

/**
 * Index scan whose positions map one-to-one onto the index rows.
 */
class RowView extends IndexScan{
  ParadoxIndex source;
  protected RowView( ParadoxIndex idx){
    super(idx.header.totalBlocks);
    this.source=idx;
  }
  protected int mapIndex( int i){
    return i;
  }
  public int getLongAt( int pos){
    return source.columnToField[pos];
  }
  protected String getFileName(){
    return source.keyName;
  }
  protected int getColumnCount(){
    return source.keyType;
  }
  //Places the key restrictions of another view after this index's own keys.
  protected void copyFrom( RowView rv) throws SQLException{
    // The other view's key slots start after this index's own keys. With 2 own keys, its key 0
    // lands in slot 2. Bounding a slot that is already bounded is an internal error.
    int offset=source.keyCount;
    for(int i=0;i<rv.source.keyCount;++i){
      if( !rv.bounded[i]) continue;
      if( bounded[offset+i])
        throw SQLState.SQLException("Inner error on optimize expression ",393216);
      bounded[offset+i]=true;
      lowerBounds[offset+i]=rv.lowerBounds[i];
      upperBounds[offset+i]=rv.upperBounds[i];
    }
    conditions.addAll( rv.conditions);
    conditions.compact();
    rowSet.merge( rv.rowSet);
  }
}
