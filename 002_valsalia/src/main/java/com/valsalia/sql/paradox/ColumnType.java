/*
 * Maps Paradox field type bytes to JDBC type codes and back, and wraps a ParadoxColumn as a
 * TypedColumn. mapColumn takes a ColumnSpec, normalises its type and size, puts the chosen type
 * byte in column.flags and copies the spec into the column. setColumnType goes the other way for a
 * field read from a header, deriving SQL type, size and nullability from the stored byte. The
 * constructor then builds the typed column from a ParadoxColumn prepared by either path.
 */
package com.valsalia.sql.paradox;

import com.valsalia.global.SQLState;
import com.valsalia.global.StringCodec;
import com.valsalia.sql.ColumnSpec;
import com.valsalia.sql.TypedColumn;
import com.valsalia.sql.ColumnContainer;

import java.sql.SQLException;
import java.sql.Types;

final class ColumnType extends TypedColumn{
  //ParadoxColumn field.
  transient ParadoxColumn column;
  
  //Paradox field type defination.
  static final byte TYPE_ALPHA           =0x01;
  static final byte TYPE_DATE            =0x02;
  static final byte TYPE_SHORT           =0x03;   
  static final byte TYPE_LONG            =0x04;
  static final byte TYPE_CURRENCY        =0x05; 
  static final byte TYPE_DOUBLE          =0x06;  
  static final byte TYPE_BOOLEAN         =0x09;
  static final byte TYPE_MEMO            =0x0C;  
  static final byte TYPE_BLOB            =0x0D;
  static final byte TYPE_FORMATTED_MEMO  =0x0E;
  static final byte TYPE_TIMESTAMP       =0x0F;
  static final byte TYPE_OLE             =0x10;  
  static final byte TYPE_TIME            =0x14;
  static final byte TYPE_TIMESTAMP_ALT   =0x15;
  static final byte TYPE_AUTOINC         =0x16;
  static final byte TYPE_BCD             =0x17;
  static final byte TYPE_BYTES           =0x18;
  
  /**
   * Decodes with charSet the bytes mapColumn leaves in column.defaultValue, and passes them with
   * column.type and the column itself to the superclass.
   */
  protected ColumnType( ColumnContainer owner, int index,ColumnContainer format,ParadoxColumn column,String charSet){
    super(owner,index,format,column.type,
    StringCodec.decode( column.defaultValue,charSet),column,charSet);
    this.column=column;
  }
  private ColumnType(){}
  /**
   * Builds through the private empty constructor and copyState, so the clone shares the same
   * ParadoxColumn object.
   */
  protected Object clone(){
    ColumnType ret=new ColumnType(); ret.copyState(this);return ret;
  }
  /**
   * toClone must be a ColumnType; any other TypedColumn fails the cast with a ClassCastException
   * after the superclass state has already been copied.
   */
  public void copyState( TypedColumn toClone){
    super.copyState(toClone);
    column=((ColumnType)toClone).column;
  }  
  /**
   * setColumnType marks fields of these type bytes nullable; mapColumn sets nullable itself for
   * each of them it chooses.
   */
  protected static final boolean isLobType( byte b){
    return (b==TYPE_MEMO)||(b==TYPE_FORMATTED_MEMO)||(b==TYPE_BLOB)||
      (b==TYPE_TIMESTAMP)||(b==TYPE_OLE);
  }  
  /**
   * Text key columns set flag 0x01 in an index header: their keys are the ones scrambled with the
   * table key (ParadoxIndex.copyFields).
   */
  protected static final boolean isFlaggedType( int sqlType){
    return sqlType==Types.CHAR||sqlType==Types.VARCHAR;
  }
  /**
   * Several bytes share a code: AUTOINC and LONG both give INTEGER, MEMO and FORMATTED_MEMO both
   * give LONGVARCHAR. A byte not listed, such as 0x07, reaches the final return value.
   */
  protected static final int toSqlType( byte b){
    switch(b){
    case TYPE_OLE:return 1113;  
    case TYPE_ALPHA:return Types.VARCHAR;
    case TYPE_DATE:return Types.DATE;
    case TYPE_SHORT:return Types.SMALLINT;
    case TYPE_AUTOINC:
    case TYPE_LONG:return Types.INTEGER;
    case TYPE_CURRENCY:return 1112;
    case TYPE_DOUBLE:return Types.DOUBLE;
    case TYPE_TIME:return Types.TIME;
    case TYPE_TIMESTAMP_ALT:return Types.TIMESTAMP;
    case TYPE_BOOLEAN:return Types.BIT;
    case TYPE_BCD:return Types.NUMERIC;
    case TYPE_MEMO:
    case TYPE_FORMATTED_MEMO:return Types.LONGVARCHAR;
    case TYPE_BLOB:return Types.LONGVARBINARY;  
    case TYPE_TIMESTAMP:return 1114;
    case TYPE_BYTES:return Types.VARBINARY;
    }
    return -80298029;
  }
  protected static void mapColumn( ParadoxColumn column, ColumnSpec spec, String encoding) throws SQLException{
    // A spec reporting Types.OTHER is resolved by its type name, ignoring case, to one of the
    // driver's codes, and any other name is rejected before the switch. NUMERIC or DECIMAL without
    // a positive precision becomes DOUBLE.
    if( spec.getType()==Types.OTHER){ //JDBC ODBC Bridge.
      if( "Currency".equalsIgnoreCase(spec.getTypeName()))
        spec.setType( 1112);
      else if( "Graphics".equalsIgnoreCase(spec.getTypeName()))
        spec.setType( 1113); 
      else if( "OLE".equalsIgnoreCase(spec.getTypeName()))
        spec.setType(1114);
      else throw SQLState.SQLException("Paradox driver don't know the SQL type "+
        spec.getTypeName()+" of "+spec.getName(), 139264);
    }
    else if((spec.getType()==Types.NUMERIC || spec.getType()==Types.DECIMAL)&&
      spec.getPrecision()<=0)
      spec.setType(Types.DOUBLE);

    switch( spec.getType()){
      case Types.BIT:
      case Types.BOOLEAN:
        spec.setSize( 1);column.flags=TYPE_BOOLEAN;
        break;
      // TINYINT and codes 1115 and 1116 are rewritten to SMALLINT and fall through into its case;
      // BIGINT, REAL and OTHER/1117/1118 below fall through the same way.
      case Types.TINYINT:
      case 1115:
      case 1116:
        spec.setType( Types.SMALLINT);
      case Types.SMALLINT:
        spec.setSize(2);column.flags=TYPE_SHORT;
        break;
      case Types.BIGINT:
        spec.setType(Types.NUMERIC);
      case Types.NUMERIC:
      case Types.DECIMAL:
        spec.setSize( 17);
        spec.setDigits(34);
        
        // Scale is clamped into 0..precision: precision 5 with scale 7 stores scale 5, and a
        // negative scale stores 0.
        if( spec.getScale()<0) spec.setScale(0);
        else if( spec.getScale()>spec.getPrecision()) spec.setScale(spec.getPrecision());
        
        column.flags=TYPE_BCD;
        break;        
      case Types.LONGVARBINARY:
      case Types.JAVA_OBJECT:
      case Types.BLOB:
        // LOB fields get the requested size plus 10, capped at 250: 300 becomes 250, 40 becomes
        // 50.
        spec.setSize(
          spec.getSize()+10);
        if( spec.getSize()>250)  spec.setSize(250);
        column.flags=TYPE_BLOB;
        column.nullable=true;
        break;
      case Types.VARBINARY:
      case Types.BINARY:
        column.flags=TYPE_BYTES;
        break;   
      case Types.LONGVARCHAR:
      case Types.CLOB:
        spec.setSize(
          spec.getSize()+10);
        if( spec.getSize()>250)  spec.setSize(250);
        else if( spec.getSize()==10) spec.setSize(11);
        column.flags=TYPE_MEMO;
        column.nullable=true;        
        break;
      case Types.CHAR:
      case Types.VARCHAR:
        column.flags=TYPE_ALPHA;
        break;
      case Types.INTEGER:
        spec.setSize( 4);
        column.flags=spec.isAutoIncrement()?
          TYPE_AUTOINC:TYPE_LONG;
        break;
      case Types.REAL:
        spec.setType( Types.DOUBLE);
      case Types.FLOAT:
      case Types.DOUBLE:
        spec.setSize( 8);
        column.flags=TYPE_DOUBLE;
        break;
      case Types.DATE:
        spec.setSize( 4);
        column.flags=TYPE_DATE;
        break;
      case Types.TIME:
        spec.setSize( 4);column.flags=TYPE_TIME;
        break;
      case Types.TIMESTAMP:
        spec.setSize( 8);column.flags=TYPE_TIMESTAMP_ALT;
        break;
      case Types.OTHER:
      case 1117:
      case 1118:
        spec.setType( 1114);
      case 1114:
        spec.setSize(
          spec.getSize()+10);
        if( spec.getSize()>250)  spec.setSize(250);
        column.flags=TYPE_TIMESTAMP;
        column.nullable=true;
        break;
      case 1112:
        spec.setSize( 8);
        column.flags=TYPE_CURRENCY;
        break;  
      case 1113:
        spec.setSize(
          spec.getSize()+10);
        if( spec.getSize()>250)  spec.setSize(250);
        column.flags=TYPE_OLE;
        column.nullable=true;        
        break;
      default:
        throw SQLState.SQLException(spec.getName()+
          " has an unsupported SQL type:"+
          com.valsalia.sql.common.SqlTypeNames.getName(spec.getType(),false),
          139264);
    }
    
    // CHAR, VARCHAR and binary types keep the requested size, so a VARCHAR(300) fails here; the
    // limit is one byte's range, 255.
    if( spec.getSize()>0xFF)
      throw SQLState.SQLException(spec.getName()+
        " has a too long column size "+spec.getSize()+".",
        139264);
    
    // A spec rejected by the size check has already changed column.flags but copies nothing into
    // the column.
    column.copyFrom(spec);
    column.defaultValue=
      StringCodec.encode( spec.getName(),encoding);
  }
  /**
   * For BCD, slen is the scale and the size is fixed at 17 with 34 digits; for any other type slen
   * is the size and the scale is 0. dlen becomes both length and offset. An unknown type byte
   * stores the fallback value from toSqlType as the SQL type.
   */
  protected static void setColumnType( ParadoxColumn column, byte type, final int slen,final int dlen){
    column.flags=type;
    column.setType( toSqlType( column.flags));
    if( column.flags==TYPE_AUTOINC)
      column.setAutoIncrement(true);
    if( column.flags==TYPE_BCD){
      column.setSize( 17);
      column.setDigits(34);
      column.setScale(slen);
    }
    else{
      column.setSize( slen);
      column.setScale(0);
    }
    column.length=dlen;   
    // a field read from a header keeps its record offset under both names, as a created one does
    column.offset=dlen;
    column.nullable=isLobType(column.flags);
    column.setAccessMode(1);
  }
}
