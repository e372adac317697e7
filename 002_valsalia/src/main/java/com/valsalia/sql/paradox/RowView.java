package com.valsalia.sql.paradox;

import com.valsalia.global.SQLState;
import com.valsalia.global.ObjectVector;
import com.valsalia.sql.IndexInfo;

import java.sql.SQLException;

/**
 * Index scan whose positions map one-to-one onto the index rows.
 */
class RowView extends IndexInfo{
  ParadoxIndex source;
  // the conditions and index rows this view answers
  final ObjectVector conditions=new ObjectVector(), rowSet=new ObjectVector();
  protected RowView( ParadoxIndex idx){
    super(idx.header.fieldCount);
    this.source=idx;
  }
  protected int getOffset( int i){
    return i;
  }
  public int getLongAt( int pos){
    return source.columnToField[pos];
  }
  protected String getName(){
    return source.keyName;
  }
  protected int getSize(){
    return source.keyType;
  }
  //Places the key restrictions of another view after this index's own keys.
  protected void copyFrom( RowView rv) throws SQLException{
    // The other view's key slots start after this index's own keys. With 2 own keys, its key 0
    // lands in slot 2. Bounding a slot that is already matched is an internal error.
    int offset=source.keyCount;
    for(int i=0;i<rv.source.keyCount;++i){
      if( !rv.matched[i]) continue;
      if( matched[offset+i])
        throw SQLState.SQLException("Inner error on optimize expression ",393216);
      matched[offset+i]=true;
      columnIndexes[offset+i]=rv.columnIndexes[i];
      values[offset+i]=rv.values[i];
    }
    conditions.addAll( rv.conditions);
    conditions.trimToSize();
    rowSet.addAll( rv.rowSet);
  }
}
