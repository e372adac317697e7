/*
 * Loads metadata through the inherited JDBC queries and matches names ignoring case, so "Orders"
 * matches "ORDERS".
 */
package com.valsalia.data.export.jdbc.reader;

import com.valsalia.data.export.datatypes.TypeRegistry;

class CaseInsensitiveMetaReader extends AbstractMetaReader {

    public CaseInsensitiveMetaReader(java.sql.Connection con,
                           TypeRegistry typeMapper) {
        super(con, typeMapper);
    }

    protected boolean namesMatch(String first, String second) {
        return first.equalsIgnoreCase(second);
    }

}
