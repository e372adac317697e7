package com.valsalia.data.export.columns;

import com.valsalia.data.export.datatypes.TypeSpec;

import java.util.Objects;

/**
 * Creates the schema, table and column descriptors that the metadata readers return.
 */
public final class MetadataObjectFactory {

    private MetadataObjectFactory() {
    }

    public static SchemaDescriptor createSchema(String catalog, String schema) {
        return new Schema(catalog, schema);
    }

    /** isTable is false for a view; no caller asks for it later, so it is not kept. */
    public static TableDescriptor createTable(SchemaDescriptor schema, String name, boolean isTable) {
        return new Table(schema, name);
    }

    public static TargetColumn createColumn(String name, TypeSpec type, boolean nullable,
                                              int precision, int scale, int position) {
        return new ColumnDescriptor(name, type, nullable, precision, scale, position);
    }

    /** Named by its schema, or by its catalog when it has no schema. */
    private static class Schema extends NamedElement implements SchemaDescriptor {
        private final String catalog;
        private final String schemaName;

        Schema(String catalog, String schemaName) {
            super(schemaName != null ? schemaName : catalog);
            this.catalog = catalog;
            this.schemaName = schemaName;
        }

        public String getName() {
            return name;
        }

        public String getCatalog() {
            return catalog;
        }

        public String getSchemaName() {
            return schemaName;
        }

        public boolean equals(Object o) {
            return o instanceof Schema && Objects.equals(catalog, ((Schema) o).catalog)
                    && Objects.equals(schemaName, ((Schema) o).schemaName);
        }

        public int hashCode() {
            return Objects.hash(catalog, schemaName);
        }
    }

    private static class Table extends NamedElement implements TableDescriptor {
        private final SchemaDescriptor schema;

        Table(SchemaDescriptor schema, String name) {
            super(name);
            this.schema = schema;
        }

        public String getName() {
            return name;
        }

        public SchemaDescriptor getSchema() {
            return schema;
        }

        public boolean equals(Object o) {
            return o instanceof Table && Objects.equals(schema, ((Table) o).schema)
                    && Objects.equals(name, ((Table) o).name);
        }

        public int hashCode() {
            return Objects.hash(schema, name);
        }
    }
}
