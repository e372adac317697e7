/*
 * Collects a table's name, flags, column and alias names, keys, constraints, indexes and
 * definition text in mutable lists; toString fills an unset name with Object's default string.
 */
package com.valsalia.sql.access;

import com.valsalia.global.ObjectVector;

class TableDefinition {
    String name;
    int flags;
    ObjectVector columnDefs = new ObjectVector();
    StringBuffer definitionText = new StringBuffer(250);
    String typeName;
    ObjectVector aliasNames = new ObjectVector();
    ObjectVector columnNames = new ObjectVector();
    ObjectVector relations = new ObjectVector();
    ObjectVector foreignKeys = new ObjectVector();
    String parentName;
    ObjectVector constraints = new ObjectVector();
    String catalogName;
    ObjectVector indexes = new ObjectVector();
    String description;
    String comment;
    String owner;

    public String toString() {
        if (name == null) {
            name = super.toString();
        }
        return name;
    }

    boolean hasFlag8() {
        return (flags & 8) != 0;
    }

    /**
     * True when bit 2 or 4 is set; for example, flags 4 gives true and flags 8 gives false.
     */
    boolean hasFlags6() {
        return (flags & 6) != 0;
    }

    /**
     * Finds a column by name, first among the column names, then among the alias names.
     */
    protected int indexOfColumn(String colName) {
        int i;
        for (i = 0; i < columnNames.size(); ++i) {
            if (colName.equalsIgnoreCase((String) columnNames.get(i))) {
                return i;
            }
        }
        // Column names are checked first; an alias match returns its position in aliasNames, not
        // in columnNames.
        for (i = 0; i < aliasNames.size(); ++i) {
            if (colName.equalsIgnoreCase((String) aliasNames.get(i))) {
                return i;
            }
        }
        // A null colName throws NullPointerException once either list is non-empty.
        return -1;
    }
}
