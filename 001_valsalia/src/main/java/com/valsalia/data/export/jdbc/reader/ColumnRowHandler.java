/*
 * Turns each row of a column-listing query into schema, table and column descriptors and adds them
 * to the owning CachingMetadataReader's caches. It remembers the last schema and table names and
 * creates a descriptor only when a row's name differs. Rows must therefore arrive grouped by
 * schema and then by table.
 */
package com.valsalia.data.export.jdbc.reader;

import com.valsalia.data.export.columns.ColumnMetadata;
import com.valsalia.data.export.columns.MetadataObjectFactory;
import com.valsalia.data.export.columns.SchemaDescriptor;
import com.valsalia.data.export.columns.TableDescriptor;
import com.valsalia.data.export.datatypes.TypeRegistry;
import com.valsalia.data.export.datatypes.TypeSpec;
import com.valsalia.data.export.jdbc.sql.RowHandler;

import java.sql.ResultSet;
import java.sql.SQLException;

class ColumnRowHandler extends RowHandler {

	private String catalogName = null;
	private String schemaName = null;
	private String tableName = null;
	private SchemaDescriptor currentSchema = null;
	private TableDescriptor currentTable = null;
	private CachingMetadataReader owner;
	private TypeRegistry typeProvider;
	private int rowIndex=0;

	ColumnRowHandler(String catalogName, CachingMetadataReader owner, TypeRegistry typeProvider)
	{
		super();
		this.catalogName = catalogName;
		this.owner = owner;
		this.typeProvider = typeProvider;
	}

	public void handleRow(ResultSet rs) throws SQLException
	{
		boolean hasNewSchema = false;
		String schema = rs.getString(1);
		String tableName = rs.getString(2);
 		String tabletype = rs.getString("object_type");
		if (!schema.equals(this.schemaName))
		{
			this.currentSchema = MetadataObjectFactory.createSchema(catalogName, schema);
			owner.addSchema(currentSchema);
			this.schemaName = schema;
			hasNewSchema = true;
		}

		// A schema with no tables is still registered above before this return.
		if (tableName == null)
			return;

		String columnName = rs.getString(3);
		// This return comes before the table is created, so a table whose row carries no column is
		// never added.
		if (columnName == null)
			return;

		// A new schema forces a new table even when the table name repeats, because the same name
		// in another schema is a different table.
		if ((hasNewSchema) || (!tableName.equals(this.tableName)))
		{
			this.currentTable = MetadataObjectFactory.createTable(currentSchema, tableName, tabletype.equals("TABLE"));

			owner.addTable(currentTable);
			this.tableName = tableName;

		}

		String dataType = rs.getString(4);
		TypeSpec colType = typeProvider.findType(dataType);
		if (colType == null)
			// Fall back to varchar.
			colType = typeProvider.findType("varchar");

		int colLen = rs.getInt(5);
		int prec = rs.getInt(6);
		int scale = rs.getInt(7);

		int len;
		// rs.getInt gives 0 for SQL NULL, so a missing precision falls back to the length: length
		// 30 with precision 0 gives 30, and precision 10 gives 10.
		if (prec == 0)
			len = colLen;
		else
			len = prec;

		ColumnMetadata cmd = MetadataObjectFactory.createColumn(columnName,
		                                              colType,
		                                              "Y".equals(rs.getString(8)),
		                                              len, scale, rs.getInt(9) );
		owner.addColumn(this.currentTable, cmd);
	}

}
