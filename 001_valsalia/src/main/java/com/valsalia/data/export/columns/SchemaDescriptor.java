package com.valsalia.data.export.columns;

/**
 * A schema or a catalog of a source database. Equal descriptors have the same catalog and schema.
 */
public interface SchemaDescriptor extends Named {

    /** May be null. */
    String getCatalog();

    /** May be null for a catalog. */
    String getSchemaName();
}
