package com.valsalia.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * What a table asks of the statement it works for: the connection to send its own SQL through,
 * and the catalog and schema that qualify the names in it.
 */
public interface DbConnection {
    Connection getConnection() throws SQLException;

    String getCatalog() throws SQLException;

    String getSchema() throws SQLException;
}
