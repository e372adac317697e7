package com.valsalia.sql;

import com.valsalia.global.ObjectVector;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * A saved query of a database: its SQL text, prepared once through a connection to learn its
 * parameters and, for a SELECT, its result columns. A SELECT without parameters can be opened as
 * a view; the others are procedures.
 */
public class QueryDefinition {
    public final String sql;
    /**
     * The SQL text when the query is a SELECT, else null.
     */
    public final String selectStatement;
    public final ParameterMetaData parameterMetaData;
    private final ResultSetMetaData resultColumns;

    public QueryDefinition(Connection connection, String sql) throws SQLException {
        this.sql = sql;
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            parameterMetaData = statement.getParameterMetaData();
            selectStatement = sql.trim().regionMatches(true, 0, "select", 0, 6) ? sql : null;
            resultColumns = selectStatement == null ? null : statement.getMetaData();
        } finally {
            statement.close();
        }
    }

    /**
     * Adds the DatabaseMetaData.getProcedureColumns rows of this query, named procedure, whose
     * names match the pattern: its parameters (named by position), then its result columns.
     */
    public void addColumnRows(ObjectVector rows, String catalog, String schema, String procedure, String columnPattern)
            throws SQLException {
        int parameters = parameterMetaData.getParameterCount();
        int results = resultColumns == null ? 0 : resultColumns.getColumnCount();
        for (int i = 1; i <= parameters + results; i++) {
            boolean parameter = i <= parameters;
            int c = parameter ? i : i - parameters;
            String name = parameter ? String.valueOf(c) : resultColumns.getColumnLabel(c);
            if (!BaseMetaData.matchesPattern(name, columnPattern)) continue;
            int type = parameter ? parameterMetaData.getParameterType(c) : resultColumns.getColumnType(c);
            int precision = parameter ? parameterMetaData.getPrecision(c) : resultColumns.getPrecision(c);
            int nullable = parameter ? parameterMetaData.isNullable(c) : resultColumns.isNullable(c);
            rows.add(new Object[] {catalog, schema, procedure, name,
                (short) (parameter ? DatabaseMetaData.procedureColumnIn : DatabaseMetaData.procedureColumnResult),
                type, parameter ? parameterMetaData.getParameterTypeName(c) : resultColumns.getColumnTypeName(c),
                precision, precision, (short) (parameter ? parameterMetaData.getScale(c) : resultColumns.getScale(c)),
                (short) 10, (short) nullable, null, null, null, null, null, i,
                nullable == DatabaseMetaData.columnNoNulls ? "NO" : "YES", procedure});
        }
    }
}
