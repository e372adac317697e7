package com.valsalia.sql;

import com.valsalia.sql.common.ConnectionInfo;
import com.valsalia.storage.OpenOptions;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Base of the JDBC drivers. The constructor number is the driver kind: each format has a pair,
 * the registered driver N and its embedded variant N+1 (Paradox 7/8, Excel 11/12, Access 13/14).
 * The kind selects the URL prefix and the connection class that connect builds.
 */
public class DriverBase implements Driver {
    private static final ConnectionInfo context = new ConnectionInfo(new Properties(), null);

    /** The driver kind, under the two names the drivers read it by. */
    protected final int driverKind;
    protected final int dbType;

    public DriverBase(int kind) {
        driverKind = kind;
        dbType = kind;
    }

    /**
     * Registers a driver with DriverManager; called from static initializers, so a failure is
     * reported on the error stream instead of thrown.
     */
    public static void register(Driver driver) {
        try {
            DriverManager.registerDriver(driver);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** The driver context shared by every connection of every kind. */
    protected static ConnectionInfo sharedContext() {
        return context;
    }

    protected ConnectionInfo getDriverContext() {
        return context;
    }

    /** The URL prefix of a driver kind, or null for an unknown kind. */
    static String prefixOf(int kind) {
        switch (kind) {
            case 7: case 8: return "jdbc:paradox:";
            case 11: case 12: return "jdbc:excel:";
            case 13: case 14: return "jdbc:access:";
            default: return null;
        }
    }

    private static String connectionClassOf(int kind) {
        switch (kind) {
            case 7: case 8: return "com.valsalia.sql.paradox.ParadoxConnection";
            case 11: case 12: return "com.valsalia.sql.excel.ExcelDatabaseMetaData";
            default: return "com.valsalia.sql.access.AccessDatabaseMetaData";
        }
    }

    public boolean acceptsURL(String url) {
        String prefix = prefixOf(driverKind);
        return url != null && prefix != null && url.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * Opens a connection the way the embedded drivers do, but not embedded: the URL is parsed
     * into options, an empty path is stored as null, a trailing separator is dropped, and the
     * connection class of the driver kind is built and opened.
     */
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        if (info == null) info = new Properties();
        OpenOptions o = UrlParser.parse(driverKind, url, info);
        if (o.path.length() == 0) o.path = null;
        else if (o.path.endsWith("/") || o.path.endsWith("\\")) o.path = o.path.substring(0, o.path.length() - 1);
        BaseMetaData conn;
        try {
            conn = (BaseMetaData) Class.forName(connectionClassOf(driverKind))
                    .getConstructor(OpenOptions.class, Properties.class, ConnectionInfo.class)
                    .newInstance(o, info, getDriverContext());
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof SQLException) throw (SQLException) e.getCause();
            throw new SQLException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new SQLException("No connection class for driver kind " + driverKind, e);
        }
        conn.open(200, conn);
        return conn;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
