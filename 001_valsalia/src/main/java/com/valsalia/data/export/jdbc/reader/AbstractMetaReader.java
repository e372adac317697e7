/*
 * Reads schemas, tables and columns through the connection's JDBC DatabaseMetaData and stores them
 * in the caches it inherits. The constructor fetches the metadata object once. loadAllColumns
 * builds the schema list from both catalogs and schemas and then calls loadTables for each entry.
 * loadColumns fills one table's column list and drops that list again if reading fails.
 */
package com.valsalia.data.export.jdbc.reader;

import com.valsalia.data.export.columns.MetadataObjectFactory;
import com.valsalia.data.export.columns.SchemaDescriptor;
import com.valsalia.data.export.columns.TableDescriptor;
import com.valsalia.data.export.datatypes.TypeRegistry;
import com.valsalia.data.export.datatypes.TypeSpec;
import com.valsalia.data.export.jdbc.sql.QueryRunner;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

abstract class AbstractMetaReader extends CachingMetadataReader  {
    

    public AbstractMetaReader(java.sql.Connection con,
                           TypeRegistry typeMapper) {
        super(con,typeMapper);
        // metaData has to be set before any load method runs, because each one reads it directly.
        initMetaData();
    }
            

    protected void loadAllColumns() throws SQLException {
        checkOpen();
        ResultSet cats = null;
        ResultSet schemas = null;
        try {
            cats = metaData.getCatalogs();
            schemas = metaData.getSchemas();

            // Each catalog becomes a schema entry with a null schema name, so catalog "sales"
            // gives (sales, null).
            while (cats.next())
                schemaCache.add(MetadataObjectFactory.createSchema(cats.getString(1), null));

            // drivers returning a second column report the catalog alongside the schema
            while (schemas.next())
                if (schemas.getMetaData().getColumnCount() >= 2)
                    schemaCache.add(
                        MetadataObjectFactory.createSchema(schemas.getString(2), schemas.getString(1)));
                else
                    schemaCache.add(
                        MetadataObjectFactory.createSchema(null, schemas.getString(1)));

            // Tables are loaded for every cached entry, including catalog-only ones, and only
            // after both result sets have been read.
            for (int i = 0; i < schemaCache.size(); ++i)
                loadTables((SchemaDescriptor) schemaCache.get(i));
        } finally {
            QueryRunner.close(cats, false);
            QueryRunner.close(schemas, false);
        }
    }

    protected void loadTables(SchemaDescriptor schema) throws
        SQLException {
        ResultSet rs = null;
        try {
            // "%" matches every table name, and only TABLE and VIEW rows are returned. Names are
            // kept as the server gives them, and the flag is true for tables and false for views.
            rs = metaData.getTables(schema.getCatalog(), schema.getSchemaName(), "%",
                                    new String[] {"TABLE", "VIEW"});
            // In the getTables result, column 3 is the table name and column 4 the table type.
            // Uppercasing the type makes "table" count as a table too.
            while (rs.next())
                addTable(MetadataObjectFactory.createTable(
                    schema,
                    rs.getString(3),
                    rs.getString(4).toUpperCase().equals("TABLE")));
        } finally {
            QueryRunner.close(rs, false);
        }
    }

    protected void loadColumns(TableDescriptor tableCache,
                               TypeRegistry types) throws SQLException {
    	ResultSet rs = null;
        
    	try {
			SchemaDescriptor sche = tableCache.getSchema();
			rs=metaData.getColumns(sche.getCatalog(), sche.getSchemaName(), tableCache.getName(), "%");
			
            // Columns follow the JDBC getColumns layout: 4 is the name, 6 the type name, 7 the
            // size, 9 the decimal digits, 11 the nullability and 17 the ordinal position. getInt
            // gives 0 for SQL NULL, so a column with no reported scale gets scale 0.
            while (rs.next()) {
                String colName = rs.getString(4);
                TypeSpec tt = types.findType(rs.getString(6));
                int prec = rs.getInt(7);
                int scl = rs.getInt(9);            
                int nullable = rs.getInt(11);
                // Only columnNullable (1) gives true. columnNoNulls (0) and columnNullableUnknown
                // (2) both count as not nullable.
                boolean null_Y = (nullable==ResultSetMetaData.columnNullable); 

                addColumn(
                    tableCache,
                    MetadataObjectFactory.createColumn(
                        colName,
                        tt,
                        null_Y,
                        prec,
                        scl,
                        rs.getInt(17)));
            }
		} catch (SQLException e) {
			// The table's list is dropped from the cache, so a later getColumns reads it again.
			columnsByTable.remove(tableCache);
			throw e;
		} finally {
			QueryRunner.close(rs, false);
		}

    }

}
