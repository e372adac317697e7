package com.valsalia.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Row accessor over a query's result: values are read from the row the result is on.
 */
public class QueryHandler implements ColumnContainer {
    private final ResultSet result;

    public QueryHandler(ResultSet result) {
        this.result = result;
    }

    public Object getValue(String column) throws SQLException {
        return result.getObject(column);
    }
}
