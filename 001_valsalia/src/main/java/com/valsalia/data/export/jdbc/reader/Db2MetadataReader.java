/*
 * Reads DB2 schemas, tables and columns straight from the SYSIBM catalog, running a new query on
 * every call with nothing cached. Each method runs one query through QueryRunner, builds
 * descriptors with MetadataObjectFactory and closes the result set in a finally block, early
 * returns included. System schemas are kept out by a fixed list of names. Adding schemas and
 * listing indexes are not supported.
 */
package com.valsalia.data.export.jdbc.reader;

import com.valsalia.data.export.columns.ColumnMetadata;
import com.valsalia.data.export.columns.MetadataObjectFactory;
import com.valsalia.data.export.columns.SchemaDescriptor;
import com.valsalia.data.export.columns.TableDescriptor;
import com.valsalia.data.export.datatypes.TypeRegistry;
import com.valsalia.data.export.datatypes.TypeSpec;
import com.valsalia.data.export.jdbc.sql.QueryRunner;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** 
 * Reads DB2 metadata from the SYSIBM catalog tables.
 */
class Db2MetadataReader 
      extends BaseMetaDataReader {
  
  public Db2MetadataReader(Connection conn, TypeRegistry typeRegistry) {
    super(conn, typeRegistry);
  }

  public List getSchemas()  throws SQLException {
    String sql =
    " select NAME from  SYSIBM.SYSSCHEMATA where NAME not in ('SYSIBM','SYSCAT','SYSSTAT','SYSIBMADM','SYSTOOLS','SYSFUN','SYSPROC','NULLID','SQLJ') ";

    List aList = new ArrayList();
    ResultSet rs = null;
    try {
      rs = QueryRunner.executeQuery(connection, sql);
      while (rs.next()) {
        // Schemas are created with a null catalog.
        aList.add(MetadataObjectFactory.createSchema(null,rs.getString(1) ));
      }
    } finally {
      QueryRunner.close(rs,true);
    }
    return aList;
  }

  public SchemaDescriptor getSchema(String schemaName) throws SQLException {
	
	String sql = 
	" select NAME from  SYSIBM.SYSSCHEMATA where NAME not in ('SYSIBM','SYSCAT','SYSSTAT','SYSIBMADM','SYSTOOLS','SYSFUN','SYSPROC','NULLID','SQLJ') " +
	"AND NAME=?";

    ResultSet rs = null;
    try {
      rs = QueryRunner.executePrepared(connection, sql,new String[]{schemaName});
      // With no matching row, whether the schema is absent or is one of the excluded system names,
      // the result is null; the finally block still closes the result set.
      if (!rs.next()){
		return null;
      }
      return MetadataObjectFactory.createSchema(null,rs.getString(1));
    } finally { 
      QueryRunner.close(rs,true); 
    }
  }



  public boolean addSchema(SchemaDescriptor aSchema) {
    throw new UnsupportedOperationException("Add schema is not supported by this class");
  }


  /**
   * object_type is 0 only for TYPE 'T'; callers treat 0 as a table and every other catalog entry
   * for the creator as a non-table.
   */
  private final static String getDb2TableListTemplate =
"select  CASE WHEN TYPE='T' then 0 ELSE 1 end object_type, name from sysibm.systables where creator=?";

  public List getTables(SchemaDescriptor schemaName)
      throws SQLException
  {
    ResultSet rs = null;
    List result = new ArrayList();
    try {
      // The schema name is matched against the creator column.
      rs = QueryRunner.executePrepared(connection,
                                        getDb2TableListTemplate,
                                        new String[] {schemaName.getName()});
      while (rs.next()) {
		int tableType = rs.getInt(1);
        result.add(MetadataObjectFactory.createTable(schemaName,
                                           rs.getString(2),tableType==0));
      }
    } finally {
      QueryRunner.close(rs,true);
    }
    return result;
  }


  /* 
  Returns the columns of the given table, one row per column,
  ordered by column number.
*/

  private final static String getDb2ColSpecTemplate =
    "select tb.creator username,   tb.name table_name,   col.name column_name,               case when col.codepage=0 AND col.typename IN ('CHAR','VARCHAR','LONGVAR') THEN col.typename||'FORBITDATA'                     ELSE col.typename END datatype,                 col.longlength alength,   col.longlength data_precision,                col.scale data_scale,  col.nulls NULLABLE,   colno+1 column_id,               col.default data_default,  col.codepage  character_set_name,                col.length char_col_decl_length,  col.length char_length,               'C' char_used,    CASE WHEN tb.TYPE='T' then 'TABLE' ELSE 'VIEW' end object_type        from  sysibm.syscolumns col,sysibm.systables tb        where col.tbname=tb.name and col.tbcreator=tb.creator and         tb.creator not in ('SYSIBM','SYSCAT','SYSSTAT','SYSIBMADM','SYSTOOLS')        and  tb.creator=? and tb.name=?    and tb.type in ('T','V')        order by tb.creator, tb.name,col.colno";

  /**
   * Columns come back in colno order, only for tables and views ('T', 'V') outside the listed
   * system creators. The datatype column appends FORBITDATA to CHAR, VARCHAR and LONGVAR when
   * codepage is 0, so findType is asked for names such as VARCHARFORBITDATA. column_id is colno
   * plus one.
   */
  public List getColumns(TableDescriptor table)
      throws SQLException
  {
    ResultSet colSpecRS = null;
    List result = new ArrayList();
    TypeSpec type = null;
    try {
      colSpecRS = QueryRunner.executePrepared(connection,
                                        getDb2ColSpecTemplate,
                                        new String[] { table.getSchema().getName(),
                                                        table.getName()});
      while (colSpecRS.next()) {
        String columnName = colSpecRS.getString(3);
        // No fallback: whatever findType returns for the name becomes the column type.
        type=typeMapper.findType(  colSpecRS.getString(4)  );

        int lenSize = colSpecRS.getInt(5);
        int len1=colSpecRS.getInt(6);
        int scale=colSpecRS.getInt(7);

        // Columns 5 and 6 both select col.longlength, so len is that value whichever branch runs.
        int len;
        if (len1==0) len=lenSize;
        else len=len1;

      
        // Nullable is true only when col.nulls is 'Y'.
        ColumnMetadata cmd=MetadataObjectFactory.createColumn(columnName,type,
        					"Y".equals(colSpecRS.getString(8)),
        					len,scale,colSpecRS.getInt(9));
          
        result.add(cmd);
      }
    } finally {
      QueryRunner.close(colSpecRS,true);
    }
    return result;
  }

  public List getIndexes(TableDescriptor aTable) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public boolean hasTable(SchemaDescriptor aSchema, String tableName) throws SQLException {
    String sql="select  CASE WHEN TYPE='T' then 0 ELSE 1 end object_type, name from sysibm.systables where creator=? and name=?";
    ResultSet rs = null;
    List result = new ArrayList();
    try {
      rs = QueryRunner.executePrepared(connection,
                                        sql,
                                        new String[] {aSchema.getName(), tableName});
      // The first row alone decides existence, and this query does not filter on TYPE.
      if (!rs.next()) return false;
    } finally {
      QueryRunner.close(rs,true);
    }
    return true;
  }

  public TableDescriptor findTable(SchemaDescriptor aSchema, String tableName) throws SQLException {
    String sql="select  CASE WHEN TYPE='T' then 0 ELSE 1 end object_type, name from sysibm.systables where creator=? and name=?";
    ResultSet rs = null;
    List result = new ArrayList();
    try {
      rs = QueryRunner.executePrepared(connection,
                                        sql,
                                        new String[] {aSchema.getName(), tableName});
      if (!rs.next()) return null;
      int tableType =rs.getInt(1);
      // Only the first row is used: TYPE 'T' gives a table and anything else gives a non-table
      // descriptor.
      return MetadataObjectFactory.createTable(aSchema, rs.getString(2),tableType==0);
    } finally {
      QueryRunner.close(rs,true);
    }
  }
}
