package com.valsalia.data.export.jdbc.reader;

import com.valsalia.data.export.columns.SchemaDescriptor;
import com.valsalia.data.export.columns.TableDescriptor;
import com.valsalia.data.export.datatypes.TypeRegistry;
import com.valsalia.data.export.jdbc.sql.QueryRunner;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

class SqlServerColumnLoader extends CachingMetadataReader
{

	private boolean simpleQuery;

	/**
	 * Both queries return columns in the order ColumnRowHandler reads them: owner, table, column,
	 * type, length, precision, scale, nullable flag ('Y' when status has bit 8 set), column id, then
	 * object_type by name. Rows are sorted by owner, table and column id, and the handler relies
	 * on that to group rows.
	 */
	private String simpleColumnSql = " select a.name username,b.name table_name, c.name column_name, d.name datatype,  c.length alength, c.prec data_precision, c.scale data_scale,   case when c.status / 8 % 2 = 1 then 'Y' else 'N' end NULLABLE, c.colid column_id, c.cdefault data_default, null character_set_name, c.length char_col_decl_length,     c.length char_length,    'C' char_used,    CASE WHEN b.type in ('S','U') then 'TABLE' ELSE 'VIEW' end object_type     from dbo.sysusers a, dbo.sysobjects b,dbo.syscolumns c,dbo.systypes d  where a.uid=b.uid and b.id=c.id and c.usertype=d.usertype    and b.type in ('S','U','V')       order by a.uid,b.id,c.colid";

	/**
	 * The left joins keep users with no objects and tables with no columns. The handler records
	 * such a schema and skips the row once the table or column name is null.
	 */
	private String joinedColumnSql = " select a.name username,b.name table_name, c.name column_name, d.name datatype, "+ 
	"\n c.length alength, c.prec data_precision, c.scale data_scale,  "+ 
	"\n case when c.status / 8 % 2 = 1 then 'Y' else 'N' end NULLABLE,"+
	"\n c.colid column_id, c.cdefault data_default, null character_set_name, c.length char_col_decl_length, "+ 
	"  \nc.length char_length,  "+ 
	"\n 'C' char_used,    CASE WHEN b.type in ('S','U') then 'TABLE' ELSE 'VIEW' end object_type  "+
	"\n from dbo.sysusers a"+ 
	"\nleft join dbo.sysobjects b on (a.uid=b.uid and b.type in ('S','U','V'))"+ 
	"\nleft join dbo.syscolumns c on (b.id=c.id )"+ 
	"\nleft join dbo.systypes d    on  (c.usertype=d.usertype)"+ 
	"\norder by a.uid,b.id,c.colid";
	
	public SqlServerColumnLoader(Connection conn, TypeRegistry typeMapper,
	                                    boolean simpleQuery)
	{
		super(conn, typeMapper);
		this.simpleQuery = simpleQuery;
	}

	protected boolean namesMatch(String aSchemaName, String testName)
	{
		// Exact, case-sensitive comparison.
		return aSchemaName.equals(testName);
	}

	protected void loadAllColumns() throws SQLException
	{
			ResultSet rs = connection.getMetaData().getCatalogs();
			try {
			while (rs.next()) {
				String catalogName = rs.getString(1);

				// The query reads the current catalog's system tables, so the catalog is switched
				// before each run. The connection stays on the last catalog afterwards.
				connection.setCatalog(catalogName);
				String sql = simpleQuery?simpleColumnSql:joinedColumnSql;

				QueryRunner.forEachRow(connection,
					sql,
				  new ColumnRowHandler(catalogName, this, typeMapper ));
		}
			} finally {
				rs.close();
			}
	}

	/** Tables and columns are all read by loadAllColumns
	 */
	protected void loadTables(SchemaDescriptor aSchema) { }
	protected void loadColumns(TableDescriptor aTable, TypeRegistry typeProvider) { }

}
