package com.valsalia.sql.common;

/**
 * A reference to a table as a statement names it: catalog, schema and table name.
 */
public class ColumnMeta {
    private String catalogName;
    private String schemaName;
    private String tableName;
    private final Object alias;

    public ColumnMeta(String catalogName, String schemaName, String tableName, Object alias) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.alias = alias;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * The name as SQL qualifies it: "catalog/schema".table, "catalog".table or table.
     */
    public String toString() {
        String qualifier = catalogName == null ? schemaName
                : schemaName == null ? catalogName : catalogName + '/' + schemaName;
        return qualifier == null ? tableName : '"' + qualifier + "\"." + tableName;
    }
}
