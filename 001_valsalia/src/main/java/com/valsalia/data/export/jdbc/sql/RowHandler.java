package com.valsalia.data.export.jdbc.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Receives the rows of a query run by {@link QueryRunner#forEachRow}, one call per row.
 */
public abstract class RowHandler {

    public abstract void handleRow(ResultSet rs) throws SQLException;
}
