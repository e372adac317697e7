package com.valsalia.sql;

/**
 * One index of a CREATE INDEX statement, or one a table file defines: its name, its key
 * expression (a column expression, or an Object[] of them for a composite key), its kind
 * (3 primary key, 2 unique, 1 plain) and its order.
 */
public class IndexDefinition {
    protected String name;
    public Object expression;
    public int keyType;
    public boolean descending;

    protected IndexDefinition() {
    }

    public IndexDefinition(String name, Object expression, int keyType) {
        this.name = name;
        this.expression = expression;
        this.keyType = keyType;
    }

    /**
     * The index name; the charset is that of the table's names.
     */
    public String getName(String charset) {
        return name;
    }
}
