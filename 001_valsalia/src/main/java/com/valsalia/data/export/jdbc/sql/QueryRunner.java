package com.valsalia.data.export.jdbc.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs queries over a JDBC connection and closes what they opened.
 */
public final class QueryRunner {

    private QueryRunner() {
    }

    /** The result keeps its statement open until close(rs, true). */
    public static ResultSet executeQuery(Connection con, String sql) throws SQLException {
        Statement st = con.createStatement();
        try {
            return st.executeQuery(sql);
        } catch (SQLException e) {
            closeQuietly(st);
            throw e;
        }
    }

    /** Binds the values to the query's parameters in order, as strings. */
    public static ResultSet executePrepared(Connection con, String sql, String[] values)
            throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            for (int i = 0; i < values.length; i++)
                ps.setString(i + 1, values[i]);
            return ps.executeQuery();
        } catch (SQLException e) {
            closeQuietly(ps);
            throw e;
        }
    }

    private static void closeQuietly(Statement st) {
        try {
            st.close();
        } catch (SQLException e) {
        }
    }

    /** Hands every row of the query to the handler, then closes the result and its statement. */
    public static void forEachRow(Connection con, String sql, RowHandler handler) throws SQLException {
        ResultSet rs = executeQuery(con, sql);
        try {
            while (rs.next())
                handler.handleRow(rs);
        } finally {
            close(rs, true);
        }
    }

    /** Closes the result, and its statement too when alsoStatement is set; errors are ignored. */
    public static void close(ResultSet rs, boolean alsoStatement) {
        if (rs == null)
            return;
        try {
            Statement st = alsoStatement ? rs.getStatement() : null;
            rs.close();
            if (st != null)
                st.close();
        } catch (SQLException e) {
        }
    }
}
