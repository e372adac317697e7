package com.valsalia.data.export.jdbc.reader;

import com.valsalia.data.export.columns.SchemaDescriptor;
import com.valsalia.data.export.columns.TableDescriptor;
import com.valsalia.data.export.datatypes.TypeRegistry;
import com.valsalia.data.export.jdbc.sql.QueryRunner;

import java.sql.SQLException;

class OracleMetaReader extends CachingMetadataReader {

    /**
     * When true, loadAllColumns uses allUsersSql; otherwise it uses ownerSql.
     */
    private boolean allUsers;

   // outer join on the owner, so users without tables are listed too
   private static String allUsersSql = " select u.username,a.table_name,a.column_name,a.datatype,   "
   +"alength,a.data_precision,a.data_scale,a.nullable,a.column_id,a.data_default,   "
   +"a.character_set_name,a.char_col_decl_length,a.char_length,a.char_used , object_type  " 
   +"from all_users u,(  "
   +"select a.owner,b.object_type,a.table_name,a.column_name,    "
   +"decode(a.data_type||DATA_PRECISION||data_scale,'FLOAT126','DOUBLE PRECISION','FLOAT63','REAL','NUMBER0','INTEGER',"
   +"'NCHAR','NCHAR','NVARCHAR','NVARCHAR','NVARCHAR2','NVARCHAR2',regexp_replace(a.data_type,'\\([0-9]+\\)','')||decode(char_used,'C', 'CHAR','')) DATATYPE,   "
   +"decode(a.data_type,'ROWID',20,decode(substr(a.data_type,1,9),'TIMESTAMP',a.data_scale,decode(char_used,null,a.data_length,char_length))) alength,a.data_precision,decode(substr(a.data_type,1,9),'TIMESTAMP',null,a.data_scale) data_scale,a.nullable,a.column_id,a.data_default,    "
   +"a.character_set_name,a.char_col_decl_length,a.char_length,a.char_used    "
   +"from ALL_TAB_COLUMNS a,all_objects b    "
   +"where    "
   +"(b.object_type='TABLE' OR b.OBJECT_TYPE='VIEW') and    "
   +"(b.owner!='SYS' and b.owner!='SYSTEM' and b.owner!='MDSYS'  and b.owner!='PUBLIC') and    "
   +"a.owner=b.owner and a.table_name=b.object_name  and     "
   +"a.table_name not like '%$%'  "
   +") a where u.username=a.owner(+)    "
   +"and u.username not in ('SYS','SYSTEM','MDSYS','PUBLIC')   "
   +"order by a.owner,object_type, a.table_name,column_id "; 

   /**
    * This query joins on the owner without the outer join, so users who own no table or view are
    * left out. Both queries skip SYS, SYSTEM, MDSYS and PUBLIC and any table whose name contains
    * '$'. The decode turns FLOAT with precision 126 into DOUBLE PRECISION and NUMBER with scale 0
    * into INTEGER. It appends CHAR for character-semantics columns, so VARCHAR2 becomes
    * VARCHAR2CHAR, and drops the digits of TIMESTAMP(6) and INTERVAL DAY(2) TO SECOND(6), whose
    * registered names hold none. ROWID is reported with length 20, and a TIMESTAMP's fractional
    * digits, which Oracle gives as its scale, as its length.
    */
   private static String ownerSql = 
   " select u.username,a.table_name,a.column_name,a.datatype,   "
  +"alength,a.data_precision,a.data_scale,a.nullable,a.column_id,a.data_default,   "
  +"a.character_set_name,a.char_col_decl_length,a.char_length,a.char_used , object_type  " 
  +"from all_users u,(  "
  +"select a.owner,b.object_type,a.table_name,a.column_name,    "
  +"decode(a.data_type||DATA_PRECISION||data_scale,'FLOAT126','DOUBLE PRECISION','FLOAT63','REAL','NUMBER0','INTEGER',"
  +"'NCHAR','NCHAR','NVARCHAR','NVARCHAR','NVARCHAR2','NVARCHAR2',regexp_replace(a.data_type,'\\([0-9]+\\)','')||decode(char_used,'C', 'CHAR','')) DATATYPE,   "
  +"decode(a.data_type,'ROWID',20,decode(substr(a.data_type,1,9),'TIMESTAMP',a.data_scale,decode(char_used,null,a.data_length,char_length))) alength,a.data_precision,decode(substr(a.data_type,1,9),'TIMESTAMP',null,a.data_scale) data_scale,a.nullable,a.column_id,a.data_default,    "
  +"a.character_set_name,a.char_col_decl_length,a.char_length,a.char_used    "
  +"from ALL_TAB_COLUMNS a,all_objects b    "
  +"where    "
  +"(b.object_type='TABLE' OR b.OBJECT_TYPE='VIEW') and    "
  +"(b.owner!='SYS' and b.owner!='SYSTEM' and b.owner!='MDSYS'  and b.owner!='PUBLIC') and    "
  +"a.owner=b.owner and a.table_name=b.object_name  and     "
  +"a.table_name not like '%$%'  "
  +") a where u.username=a.owner    "
  +"and u.username not in ('SYS','SYSTEM','MDSYS','PUBLIC')   "
  +"order by a.owner,object_type, a.table_name,column_id "; 
  
    public OracleMetaReader(java.sql.Connection con, TypeRegistry typeMapper,
                            boolean allMetas) {
        super(con, typeMapper);
        allUsers = allMetas;
    }

    /**
     * All columns come from this single ordered query, so the per-schema and per-table hooks below
     * do nothing.
     */
    protected void loadAllColumns() throws SQLException {
        String sql = allUsers ? allUsersSql : ownerSql; 
        QueryRunner.forEachRow(connection, sql,   new ColumnRowHandler(null,this, typeMapper));
    }

    /**
     * Names are compared case-sensitively, so 'EMP' and 'emp' are different names.
     */
    protected boolean namesMatch(String first, String second) {
        return first.equals(second);
    }

	        protected void loadTables(SchemaDescriptor schema){
	            
	        }
	       
	        protected void loadColumns(TableDescriptor tableCache, TypeRegistry types) {}

}
