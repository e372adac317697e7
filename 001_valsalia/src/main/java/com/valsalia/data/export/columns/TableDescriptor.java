package com.valsalia.data.export.columns;

/**
 * A table or view of a schema. Equal descriptors have an equal schema and the same name.
 */
public interface TableDescriptor extends Named {

    SchemaDescriptor getSchema();
}
