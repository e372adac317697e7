package com.valsalia.data.export.jdbc.reader;

import com.valsalia.data.export.columns.SchemaDescriptor;
import com.valsalia.data.export.columns.TableDescriptor;

import java.sql.SQLException;
import java.util.List;

/**
 * Reads the schemas, tables and columns of a source database. Made by {@link MetadataFactory}.
 */
public interface MetaReader {

    /** The schemas, as {@link SchemaDescriptor}s. */
    List getSchemas() throws SQLException;

    /** The schema of that name, or null. */
    SchemaDescriptor getSchema(String schemaName) throws SQLException;

    boolean addSchema(SchemaDescriptor schema);

    /** The tables and views of a schema, as {@link TableDescriptor}s. */
    List getTables(SchemaDescriptor schema) throws SQLException;

    /** The columns of a table, as {@link com.valsalia.data.export.columns.ColumnMetadata}. */
    List getColumns(TableDescriptor table) throws SQLException;

    List getIndexes(TableDescriptor table) throws SQLException;

    boolean hasTable(SchemaDescriptor schema, String tableName) throws SQLException;

    /** The table of that name in the schema, or null. */
    TableDescriptor findTable(SchemaDescriptor schema, String tableName) throws SQLException;
}
