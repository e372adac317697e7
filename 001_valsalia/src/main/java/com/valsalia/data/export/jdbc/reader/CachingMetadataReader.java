/*
 * Caches schemas, the tables of each schema and the columns of each table in memory, and fills
 * each cache through abstract loaders that subclasses supply. Loaders push results back through
 * addSchema, addTable and addColumn, which append to the lists the getters have already put in the
 * maps. getSchemas calls loadAllColumns, which may fill all three caches in one pass. Matching
 * table names is left to namesMatch.
 */
package com.valsalia.data.export.jdbc.reader;

import com.valsalia.data.export.columns.ColumnMetadata;
import com.valsalia.data.export.columns.SchemaDescriptor;
import com.valsalia.data.export.columns.TableDescriptor;
import com.valsalia.data.export.datatypes.TypeRegistry;
import com.valsalia.data.export.util.SimpleList;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/** A metadata reader that caches schemas, tables and columns
 */

abstract class CachingMetadataReader
        extends BaseMetaDataReader
{

	/**
	 * Keyed by descriptor objects, so lookups depend on SchemaDescriptor and TableDescriptor
	 * equality and hashing.
	 */
	protected HashMap tablesBySchema = new HashMap();
	protected HashMap columnsByTable = new HashMap();
	protected List schemaCache = null;

	CachingMetadataReader(Connection conn, TypeRegistry typeMapper)
	{
		super(conn, typeMapper);
	}

	protected abstract void loadAllColumns() throws SQLException;

	protected abstract void loadTables(SchemaDescriptor aSchema)
	        throws SQLException;

	protected abstract void loadColumns(TableDescriptor aTable,
	                                           TypeRegistry typeProvider)
	        throws SQLException;

	public List getSchemas() throws SQLException
	{
		// An empty cache counts as not loaded, so when loading finds no schemas the next call
		// loads again.
		if (schemaCache == null || schemaCache.size() == 0)
		{
			if (schemaCache == null)
				schemaCache = new SimpleList();

			loadAllColumns();
		}
		// A read-only view over the live cache, not a copy.
		return Collections.unmodifiableList(schemaCache);
	}

	public SchemaDescriptor getSchema(String schemaName) throws SQLException {
	  List allSchemas = getSchemas();
	  for( Iterator it = allSchemas.iterator(); it.hasNext(); ) {
	    SchemaDescriptor aSchema = (SchemaDescriptor)it.next();
	    if  ( aSchema.getName().equals(schemaName) ) 
	        return aSchema;
	  }
	  return null;
	}
	
	public boolean addSchema(SchemaDescriptor aSchema)
	{
		if (schemaCache == null)
			schemaCache = new SimpleList();
		return schemaCache.add(aSchema);
	}

	public List getTables(SchemaDescriptor aSchema) throws SQLException
	{
		List tables = (List) tablesBySchema.get(aSchema);

		if (tables == null)
		{
			// The empty list is stored before loadTables runs so that addTable appends into it;
			// the key then stays, so a schema is loaded once even if it yields no tables or
			// loadTables throws.
			tables = new SimpleList();
			tablesBySchema.put(aSchema, tables);
			loadTables(aSchema);
		}
		// Callers get a copy they can change without touching the cache.
		return new ArrayList(tables);
	}

	public List getColumns(TableDescriptor aTable)
	        throws SQLException
	{
		List columns = (List) columnsByTable.get(aTable);
		if (columns == null)
		{
			// Same pattern as getTables: addColumn calls made during loadColumns land in this
			// stored list.
			columns = new SimpleList();
			columnsByTable.put(aTable, columns);
			loadColumns(aTable, typeMapper);
		}
		return Collections.unmodifiableList(columns);
	}

	public List getIndexes(TableDescriptor aTable)
	{
		// Not supported.
		throw new UnsupportedOperationException();
	}
	
	public boolean hasTable(SchemaDescriptor aSchema, String tableName) throws SQLException {
	  List tables = getTables(aSchema);
	  for( Iterator it = tables.iterator(); it.hasNext(); ) {
		TableDescriptor table = (TableDescriptor)it.next();
		// Compares with namesMatch, which each subclass defines, rather than with equals.
		if ( namesMatch(table.getName(), tableName)) {
			return true;
		}
	  }
	  return false;
	}
	
	public TableDescriptor findTable(SchemaDescriptor aSchema, String tableName) throws SQLException {
	  List tables = getTables(aSchema);
	  for( Iterator it = tables.iterator(); it.hasNext(); ) {
		TableDescriptor table = (TableDescriptor)it.next();
		if ( namesMatch(table.getName(), tableName)) {
			return table;
		}
	  }
	  return null;
		
	}
	
	protected abstract boolean namesMatch( String aSchemaName, String testName);

	/** Adds a column to the column cache */
	protected void addColumn(TableDescriptor aTable, ColumnMetadata aColumn)
	{
		List columns = (List) columnsByTable.get(aTable);
		if (columns == null)
		{
			columns = new SimpleList();
			columnsByTable.put(aTable, columns);
		}

		columns.add(aColumn);
	}

	/** Adds a table to the table cache */
	protected void addTable(TableDescriptor aTable)
	{
		List tables;
		// Filed under the table's own schema, and that schema's list is created here if no
		// getTables call made it first.
		SchemaDescriptor aSchema = aTable.getSchema();
		tables = (List) tablesBySchema.get(aSchema);
		if (tables == null)
		{
			tables = new SimpleList();
			tablesBySchema.put(aSchema, tables);
		}
		tables.add(aTable);
	}
}
