package com.valsalia.sql;

import com.valsalia.global.ObjectVector;
import com.valsalia.global.SQLState;
import com.valsalia.global.SlotMap;
import com.valsalia.sql.common.Column;
import com.valsalia.sql.common.ColumnMeta;
import com.valsalia.sql.common.ConnectionInfo;
import com.valsalia.sql.common.SqlTypeNames;
import com.valsalia.storage.DataSource;
import com.valsalia.storage.DataStoreFactory;
import com.valsalia.storage.OpenOptions;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The connection of every driver. Each driver's subclass answers the metadata hooks (getTables,
 * getColumns, ...) with rows of Object[] in the column order of java.sql.DatabaseMetaData; the
 * DatabaseMetaData that getMetaData returns hands them out as ResultSets with JDBC's column labels.
 * The hooks keep the JDBC names with other return types, so the connection is not itself the
 * DatabaseMetaData.
 */
public abstract class BaseMetaData implements Connection {
    private static final String TABLES = "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,SELF_REFERENCING_COL_NAME,REF_GENERATION";
    private static final String COLUMNS = "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE,TYPE_NAME,COLUMN_SIZE,BUFFER_LENGTH,DECIMAL_DIGITS,NUM_PREC_RADIX,NULLABLE,REMARKS,COLUMN_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE,IS_AUTOINCREMENT,IS_GENERATEDCOLUMN";
    private static final String COLUMN_PRIVILEGES = "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE";
    private static final String TABLE_PRIVILEGES = "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE";
    private static final String ROW_IDENTIFIERS = "SCOPE,COLUMN_NAME,DATA_TYPE,TYPE_NAME,COLUMN_SIZE,BUFFER_LENGTH,DECIMAL_DIGITS,PSEUDO_COLUMN";
    private static final String PRIMARY_KEYS = "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ,PK_NAME";
    private static final String KEYS = "PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_CAT,FKTABLE_SCHEM,FKTABLE_NAME,FKCOLUMN_NAME,KEY_SEQ,UPDATE_RULE,DELETE_RULE,FK_NAME,PK_NAME,DEFERRABILITY";
    private static final String TYPE_INFO = "TYPE_NAME,DATA_TYPE,PRECISION,LITERAL_PREFIX,LITERAL_SUFFIX,CREATE_PARAMS,NULLABLE,CASE_SENSITIVE,SEARCHABLE,UNSIGNED_ATTRIBUTE,FIXED_PREC_SCALE,AUTO_INCREMENT,LOCAL_TYPE_NAME,MINIMUM_SCALE,MAXIMUM_SCALE,SQL_DATA_TYPE,SQL_DATETIME_SUB,NUM_PREC_RADIX";
    private static final String INDEX_INFO = "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,NON_UNIQUE,INDEX_QUALIFIER,INDEX_NAME,TYPE,ORDINAL_POSITION,COLUMN_NAME,ASC_OR_DESC,CARDINALITY,PAGES,FILTER_CONDITION";
    private static final String PROCEDURES = "PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,RESERVED1,RESERVED2,RESERVED3,REMARKS,PROCEDURE_TYPE,SPECIFIC_NAME";
    private static final String PROCEDURE_COLUMNS = "PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE,DATA_TYPE,TYPE_NAME,PRECISION,LENGTH,SCALE,RADIX,NULLABLE,REMARKS,COLUMN_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,SPECIFIC_NAME";
    private static final String UDTS = "TYPE_CAT,TYPE_SCHEM,TYPE_NAME,CLASS_NAME,DATA_TYPE,REMARKS,BASE_TYPE";
    private static final String SUPER_TYPES = "TYPE_CAT,TYPE_SCHEM,TYPE_NAME,SUPERTYPE_CAT,SUPERTYPE_SCHEM,SUPERTYPE_NAME";
    private static final String SUPER_TABLES = "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,SUPERTABLE_NAME";
    private static final String ATTRIBUTES = "TYPE_CAT,TYPE_SCHEM,TYPE_NAME,ATTR_NAME,DATA_TYPE,ATTR_TYPE_NAME,ATTR_SIZE,DECIMAL_DIGITS,NUM_PREC_RADIX,NULLABLE,REMARKS,ATTR_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE";
    private static final String FUNCTIONS = "FUNCTION_CAT,FUNCTION_SCHEM,FUNCTION_NAME,REMARKS,FUNCTION_TYPE,SPECIFIC_NAME";
    private static final String FUNCTION_COLUMNS = "FUNCTION_CAT,FUNCTION_SCHEM,FUNCTION_NAME,COLUMN_NAME,COLUMN_TYPE,DATA_TYPE,TYPE_NAME,PRECISION,LENGTH,SCALE,RADIX,NULLABLE,REMARKS,CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,SPECIFIC_NAME";
    private static final String PSEUDO_COLUMNS = "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE,COLUMN_SIZE,DECIMAL_DIGITS,NUM_PREC_RADIX,COLUMN_USAGE,REMARKS,CHAR_OCTET_LENGTH,IS_NULLABLE";

    private final OpenOptions options;
    /** This connection's context: its properties fall back to the driver's. */
    protected final ConnectionInfo connectionInfo;
    protected int trimBehavior;
    /** The connection's transaction: its isolation level, auto-commit mode and logged changes. */
    protected Transaction recordUpdater = new Transaction(this);
    /** Extensions of the database files under the root, upper case. */
    private String[] extensions = new String[0];
    private String catalog;
    private String schema;
    private boolean readOnly;
    private boolean closed;
    private int holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
    private int networkTimeout;
    private Map<String, Class<?>> typeMap = new HashMap<String, Class<?>>();
    private final Properties clientInfo = new Properties();
    /** The statement of each table the running transaction opened, by database, table and lock level. */
    private final Map<String, Statement2> statements = new HashMap<String, Statement2>();

    protected BaseMetaData(OpenOptions options, Properties info, ConnectionInfo driver) throws SQLException {
        this.options = options;
        Properties all = new Properties(driver == null ? null : driver.properties);
        if (info != null) all.putAll(info);
        connectionInfo = new ConnectionInfo(all, options.encoding);
        readOnly = options.forceReadOnly;
    }

    /**
     * Opens the root that the options' path names: a folder of database files, one file (then
     * also the default catalog), an archive, or a memory database. A root that does not exist
     * fails the connection.
     */
    public void open(int mode, BaseMetaData owner) throws SQLException {
        options.root = DataStoreFactory.openPath(options.path == null ? "." : options.path, options);
        if (!options.root.exists()) throw SQLState.SQLException("Database " + options.path + " doesn't exist.", 212992);
        // A root that is one database file is the catalog of every table.
        if (options.root.isFile()) options.defaultCatalog = options.root;
    }

    /** Records the extensions of this driver's database files. */
    protected void initExtensions(OpenOptions options, String[] extensions) {
        this.extensions = extensions.clone();
    }

    protected String[] getExtensions() {
        return extensions;
    }

    public OpenOptions getOptions() {
        return options;
    }

    public int getAccessMode() {
        return options.accessMode;
    }

    public String getCharsetName() {
        return options.charset;
    }

    /** Strips the quotes of a quoted or bracketed name; null stays null. */
    protected static String normalizeName(String name) {
        if (name != null && name.length() >= 2) {
            char first = name.charAt(0), last = name.charAt(name.length() - 1);
            if ((first == '"' && last == '"') || (first == '[' && last == ']') || (first == '`' && last == '`')) return name.substring(1, name.length() - 1);
        }
        return name;
    }

    /**
     * Matches a name against a metadata pattern, ignoring case: % stands for any run of
     * characters, _ for one, and \ escapes the next character. A null pattern matches every name.
     */
    protected static boolean matchesPattern(String name, String pattern) {
        if (pattern == null) return true;
        if (name == null) return false;
        return matches(name.toUpperCase(), 0, pattern.toUpperCase(), 0);
    }

    private static boolean matches(String s, int i, String p, int j) {
        for (; j < p.length(); j++) {
            char c = p.charAt(j);
            if (c == '%') {
                for (int k = i; k <= s.length(); k++) {
                    if (matches(s, k, p, j + 1)) return true;
                }
                return false;
            }
            if (c == '\\' && j + 1 < p.length()) c = p.charAt(++j);
            else if (c == '_') c = i < s.length() ? s.charAt(i) : c;
            if (i >= s.length() || s.charAt(i) != c) return false;
            i++;
        }
        return i == s.length();
    }

    /**
     * The folder or file of a catalog under the root; no catalog, ".", or the name of a root that
     * is one database file, is the root itself.
     */
    protected static DataSource resolveCatalog(DataSource root, String catalog) throws SQLException {
        if (catalog == null || catalog.length() == 0 || catalog.equals(".")) return root;
        if (!root.isDirectory() && catalog.equalsIgnoreCase(root.getName())) return root;
        return root.resolve(catalog);
    }

    /**
     * The row that getBestRowIdentifier gives for a table without a primary key: the _rowid_
     * pseudo column, valid while the row stays where it is.
     */
    protected Object[] getDefaultBestRowIdentifier(String catalog, String schema, String table) {
        return new Object[]{(short) DatabaseMetaData.bestRowTemporary, "_rowid_", Types.INTEGER, "INTEGER", 10, 4, (short) 0, (short) DatabaseMetaData.bestRowPseudo};
    }

    /**
     * The statement through which a table of the transaction is opened at a lock level, its names
     * qualified with the catalog and the table reference's schema.
     */
    public static Statement2 createStatement(Transaction transaction, String catalog, ColumnMeta table, int lockLevel, OpenOptions options) {
        return new Statement2(transaction, catalog, table.getSchemaName(), lockLevel);
    }

    /**
     * The database (folder or file) that holds a referenced table: its catalog under the root, or
     * the connection's current catalog (setCatalog) when it names none.
     */
    protected DataSource resolveDatabase(ColumnMeta table) throws SQLException {
        return resolveCatalog(options.root, table.getCatalogName() != null ? table.getCatalogName() : catalog);
    }

    /**
     * Opens a table or view of a database for a statement of the transaction, holding it at the
     * lock level mode. A driver that opens no tables refuses.
     */
    protected SessionContext openTable(Transaction transaction, DataSource database, ColumnMeta table, int mode, int expectedCount, boolean aggregate) throws SQLException {
        throw SQLState.SQLException("Failed to open table " + table + ".", 212992);
    }

    /**
     * The statement the running transaction opened a table through, now holding the file table
     * opened again; null the first time. The statements of a transaction share one per table, so
     * that each sees the rows the others changed.
     */
    protected Statement2 heldStatement(DataSource database, ColumnMeta table, int mode, Object file) {
        Statement2 statement = statements.get(database.getPath() + '/' + table.getTableName() + '/' + mode);
        if (statement != null) statement.setTable(file);
        return statement;
    }

    /** Keeps the statement a table was opened through until the transaction ends (see heldStatement). */
    protected AbstractTable holdStatement(DataSource database, ColumnMeta table, int mode, AbstractTable opened) {
        statements.put(database.getPath() + '/' + table.getTableName() + '/' + mode, opened.getStatement());
        return opened;
    }

    /**
     * CREATE TABLE: a table of the columns (ColumnSpec); keys holds the positions of the primary
     * key and of the unique columns, or null. With ifNotExists an existing table gives 0.
     */
    protected int updateRows(boolean ifNotExists, ColumnMeta table, ObjectVector columns, int[][] keys) throws SQLException {
        throw new SQLFeatureNotSupportedException("CREATE TABLE is not supported.");
    }

    /** DROP TABLE; with ifExists a missing table gives 0. */
    protected int createTable(boolean ifExists, ColumnMeta table) throws SQLException {
        throw new SQLFeatureNotSupportedException("DROP TABLE is not supported.");
    }

    /**
     * ALTER TABLE: changes by kind, 117 columns to add and 121 to alter (ColumnSpec), 74 to drop
     * (names), 119 to rename (String[] {old, new}), 78 the new name of the table (the last entry).
     */
    protected int updateTable(ColumnMeta table, SlotMap changes) throws SQLException {
        throw new SQLFeatureNotSupportedException("ALTER TABLE is not supported.");
    }

    /** CREATE DATABASE: a new database file under the root; with ifNotExists an existing one gives 0. */
    protected int createDatabase(boolean ifNotExists, String database) throws SQLException {
        throw new SQLFeatureNotSupportedException("CREATE DATABASE is not supported.");
    }

    /** DROP INDEX of the named indexes; with ifExists a missing index is passed over. */
    protected int dropIndex(boolean ifExists, ColumnMeta table, String database, ObjectVector names) throws SQLException {
        throw new SQLFeatureNotSupportedException("DROP INDEX is not supported.");
    }

    /** TRUNCATE TABLE; with ifExists a missing table gives 0. */
    protected int truncateTable(boolean ifExists, ColumnMeta table) throws SQLException {
        throw new SQLFeatureNotSupportedException("TRUNCATE TABLE is not supported.");
    }

    /** CREATE INDEX; a driver that keeps no indexes creates none. */
    protected int createIndex(boolean ifNotExists, ColumnMeta table, String database, boolean unique, IndexDefinition[] keys) throws SQLException {
        return 0;
    }

    /**
     * Opens a referenced table for a command of this connection's transaction, at the command's
     * lock level (mode); the DDL commands pass levels above 1, which one holder has alone. The
     * fourth argument is passed as 0 by every caller and read by no table.
     */
    public SessionContext acquireTable(int mode, ColumnMeta table, int expectedCount, int unused, boolean aggregate) throws SQLException {
        checkClosed();
        return openTable(recordUpdater, resolveDatabase(table), table, mode, expectedCount, aggregate);
    }

    /**
     * Adds the getColumns rows (task 1) or getColumnPrivileges rows (task 2) of a table's columns
     * whose names match the pattern. The table is opened as the listing of views opens them
     * (mode 6) and given back at once.
     */
    protected static void collectTableInfo(int task, ObjectVector rows, BaseMetaData metaData, DataSource database, String catalog, String schema, String tableName, String columnPattern) throws SQLException {
        SessionContext opened = metaData.openTable(metaData.recordUpdater, database, new ColumnMeta(catalog, schema, tableName, null), 6, 0, false);
        try {
            if (!(opened instanceof AbstractTable)) return;
            BaseTable table = ((AbstractTable) opened).getTable();
            for (int i = 0; i < table.getColumnCount(); i++) {
                Column c = table.getColumn(i);
                if (!matchesPattern(c.getName(), columnPattern)) continue;
                if (task == 1) {
                    int size = c.getPrecision() > 0 ? c.getPrecision() : c.getSize();
                    String typeName = c.getTypeName() != null ? c.getTypeName() : SqlTypeNames.getName(c.getType(), false);
                    rows.add(new Object[]{catalog, schema, tableName, c.getName(), c.getType(), typeName, size, null, c.getScale(), 10, c.getNullable(), null,
                            c.getDefaultValue(), null, null, c.getSize(), i + 1, c.getNullable() == DatabaseMetaData.columnNoNulls ? "NO" : "YES",
                            null, null, null, null, c.isAutoIncrement() ? "YES" : "NO", "NO"});
                } else {
                    // Files have no grants: the connection's user may read every column, and
                    // change it unless the connection is read-only.
                    for (String privilege : metaData.isReadOnly() ? new String[]{"SELECT"} : new String[]{"SELECT", "INSERT", "UPDATE", "REFERENCES"})
                        rows.add(new Object[]{catalog, schema, tableName, c.getName(), null, metaData.options.user, privilege, "NO"});
                }
            }
        } finally {
            opened.close(-1);
        }
    }

    /**
     * The index rows (kind 3, getIndexInfo's columns) or primary-key rows (kind 4) of a table,
     * through its getIndices; a view has none.
     */
    protected static ObjectVector collectKeyInfo(int kind, boolean unique, BaseMetaData metaData, DataSource database, String catalog, String schema, String tableName) throws SQLException {
        SessionContext opened = metaData.openTable(metaData.recordUpdater, database, new ColumnMeta(catalog, schema, tableName, null), 6, 0, false);
        try {
            return opened instanceof AbstractTable ? ((AbstractTable) opened).getIndices(kind, unique, metaData.getCharsetName()) : new ObjectVector(0);
        } finally {
            opened.close(-1);
        }
    }

    /** The driver's version text, from the driver class's static. */
    protected abstract String getDriverName();

    // Metadata hooks. Each returns Object[] rows in the column order of the DatabaseMetaData
    // method of the same name; a driver that has no such objects keeps the empty default.

    protected ObjectVector getTables(String catalog, String schemaPattern, String tableName, String[] types, String charset) throws SQLException {
        return new ObjectVector(0);
    }

    protected ObjectVector getColumns(String catalog, String schemaPattern, String tableName, String columnName) throws SQLException {
        return new ObjectVector(0);
    }

    protected ObjectVector getColumnPrivileges(String catalog, String schema, String table, String columnName) throws SQLException {
        return new ObjectVector(0);
    }

    protected ObjectVector getCatalogs() throws SQLException {
        return new ObjectVector(0);
    }

    protected ObjectVector getTypeInfo() throws SQLException {
        return new ObjectVector(0);
    }

    protected ObjectVector getTableTypes() throws SQLException {
        return new ObjectVector(0);
    }

    protected ObjectVector getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        return new ObjectVector(0);
    }

    protected ObjectVector getSuperTables(String catalog, String schemaPattern, String tableName) throws SQLException {
        return new ObjectVector(0);
    }

    protected ObjectVector getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        return new ObjectVector(0);
    }

    protected ObjectVector getVersionColumns(String catalog, String schema, String table) throws SQLException {
        return new ObjectVector(0);
    }

    protected ObjectVector getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        return new ObjectVector(0);
    }

    protected ObjectVector getImportedKeys(String catalog, String schema, String table) throws SQLException {
        return new ObjectVector(0);
    }

    protected ObjectVector getExportedKeys(String catalog, String schema, String table) throws SQLException {
        return new ObjectVector(0);
    }

    /** The last three arguments are the type codes, one decimal number each, when given. */
    protected ObjectVector getUDTs(String catalog, String schemaPattern, String typeNamePattern, String type1, String type2, String type3) throws SQLException {
        return new ObjectVector(0);
    }

    protected ObjectVector getSuperTypes(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        return new ObjectVector(0);
    }

    protected ObjectVector getProcedures(String catalog, String schemaPattern, String procedureName) throws SQLException {
        return new ObjectVector(0);
    }

    protected ObjectVector getProcedureColumns(String catalog, String schemaPattern, String procedureName, String columnName) throws SQLException {
        return new ObjectVector(0);
    }

    private void checkClosed() throws SQLException {
        if (closed) throw SQLState.SQLException("The connection is closed.", 393216);
    }

    // java.sql.Connection

    public DatabaseMetaData getMetaData() throws SQLException {
        checkClosed();
        return new MetaData();
    }

    /** Statements run SQL through the engine's parser and executor (Statement2). */
    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException {
        checkClosed();
        return new Statement2(this, null);
    }

    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException {
        checkClosed();
        return new Statement2(this, sql);
    }

    public Statement createStatement() throws SQLException {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
    }

    public Statement createStatement(int type, int concurrency) throws SQLException {
        return createStatement(type, concurrency, holdability);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
    }

    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException {
        return prepareStatement(sql, type, concurrency, holdability);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return prepareStatement(sql);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return prepareStatement(sql);
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return prepareStatement(sql);
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
    }

    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException {
        return prepareCall(sql, type, concurrency, holdability);
    }

    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException {
        checkClosed();
        throw new SQLFeatureNotSupportedException("Stored procedure calls are not supported.");
    }

    public String nativeSQL(String sql) throws SQLException {
        checkClosed();
        return sql;
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        checkClosed();
        if (autoCommit && recordUpdater.mode != 0) commit();
        recordUpdater.mode = autoCommit ? 0 : 1;
    }

    public boolean getAutoCommit() throws SQLException {
        checkClosed();
        return recordUpdater.mode == 0;
    }

    /**
     * Each logged change is first checked by its table, then written. When a write fails, the
     * changes written so far are restored and the rest dropped, and the failure is thrown.
     */
    public void commit() throws SQLException {
        checkClosed();
        if (recordUpdater.mode == 0) throw SQLState.SQLException("Can't commit in auto-commit mode.", 393216);
        commitStatement();
    }

    /** Writes the logged changes: at a commit, and after each statement in auto-commit mode. */
    protected void commitStatement() throws SQLException {
        ObjectVector changes = recordUpdater.getChanges();
        int written = 0;
        try {
            for (Object change : changes) {
                if (!tableOf(change).checkCommit((ChangeRecord) change))
                    throw SQLState.SQLException("Failed to commit a change of table " + tableOf(change).getTableName() + ".", 262144);
            }
            for (; written < changes.size(); written++) {
                tableOf(changes.get(written)).commitRow((ChangeRecord) changes.get(written));
                TableRecords.changed(tableOf(changes.get(written)), (ChangeRecord) changes.get(written));
            }
        } catch (SQLException e) {
            undo(written);
            throw e;
        }
        endTransaction();
    }

    public void rollback() throws SQLException {
        checkClosed();
        if (recordUpdater.mode == 0) throw SQLState.SQLException("Can't roll back in auto-commit mode.", 393216);
        undo(0);
    }

    /** Undoes the logged changes, newest first; the first written ones are restored in their tables. */
    private void undo(int written) throws SQLException {
        ObjectVector changes = recordUpdater.getChanges();
        try {
            for (int i = changes.size() - 1; i >= 0; i--) tableOf(changes.get(i)).rollbackRow((ChangeRecord) changes.get(i), i < written);
        } finally {
            endTransaction();
        }
    }

    /** Frees the row locks the transaction kept and forgets its changes and statements. */
    private void endTransaction() throws SQLException {
        try {
            for (Object change : recordUpdater.getDeferred()) tableOf(change).releaseRow(recordUpdater, ((ChangeRecord) change).rowId);
            for (Object insert : recordUpdater.getInserted()) tableOf(((Object[]) insert)[1]).releaseRow(recordUpdater, (byte[]) ((Object[]) insert)[0]);
        } finally {
            recordUpdater.clear();
            statements.clear();
        }
    }

    private static BaseTable tableOf(Object change) {
        return (BaseTable) ((Statement2) ((ChangeRecord) change).statement).getTable();
    }

    /** Changes not committed are undone. */
    public void close() throws SQLException {
        if (closed) return;
        closed = true;
        undo(0);
    }

    public boolean isClosed() {
        return closed;
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
        checkClosed();
        this.readOnly = readOnly || options.forceReadOnly;
    }

    public boolean isReadOnly() throws SQLException {
        checkClosed();
        return readOnly;
    }

    public void setCatalog(String catalog) throws SQLException {
        checkClosed();
        this.catalog = normalizeName(catalog);
    }

    public String getCatalog() throws SQLException {
        checkClosed();
        return catalog;
    }

    public void setSchema(String schema) throws SQLException {
        checkClosed();
        this.schema = normalizeName(schema);
    }

    public String getSchema() throws SQLException {
        checkClosed();
        return schema;
    }

    public void setTransactionIsolation(int level) throws SQLException {
        checkClosed();
        if (level != TRANSACTION_READ_UNCOMMITTED && level != TRANSACTION_READ_COMMITTED && level != TRANSACTION_REPEATABLE_READ && level != TRANSACTION_SERIALIZABLE)
            throw SQLState.SQLException("Invalid transaction isolation level " + level + ".", 393216);
        recordUpdater.isolationLevel = level;
    }

    public int getTransactionIsolation() throws SQLException {
        checkClosed();
        return recordUpdater.isolationLevel;
    }

    public SQLWarning getWarnings() throws SQLException {
        checkClosed();
        return null;
    }

    public void clearWarnings() throws SQLException {
        checkClosed();
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        checkClosed();
        return typeMap;
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        checkClosed();
        typeMap = map;
    }

    public void setHoldability(int holdability) throws SQLException {
        checkClosed();
        this.holdability = holdability;
    }

    public int getHoldability() throws SQLException {
        checkClosed();
        return holdability;
    }

    public Savepoint setSavepoint() throws SQLException {
        throw new SQLFeatureNotSupportedException("Savepoints are not supported.");
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException("Savepoints are not supported.");
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException("Savepoints are not supported.");
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw new SQLFeatureNotSupportedException("Savepoints are not supported.");
    }

    public Clob createClob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Blob createBlob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public NClob createNClob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public SQLXML createSQLXML() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean isValid(int timeout) throws SQLException {
        if (timeout < 0) throw SQLState.SQLException("The timeout is negative.", 393216);
        return !closed;
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        clientInfo.setProperty(name, value);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        clientInfo.clear();
        clientInfo.putAll(properties);
    }

    public String getClientInfo(String name) throws SQLException {
        checkClosed();
        return clientInfo.getProperty(name);
    }

    public Properties getClientInfo() throws SQLException {
        checkClosed();
        return clientInfo;
    }

    public void abort(Executor executor) throws SQLException {
        close();
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        checkClosed();
        networkTimeout = milliseconds;
    }

    public int getNetworkTimeout() throws SQLException {
        checkClosed();
        return networkTimeout;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        throw SQLState.SQLException("Not a wrapper of " + iface.getName(), 393216);
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }

    /** A ResultSet of metadata rows under the comma-separated labels. */
    private static ResultSet rows(String labels, ObjectVector rows) {
        return new AbstractResultSet(labels.split(","), rows, null) {
        };
    }

    /** The JDBC view of this connection's metadata hooks. */
    private final class MetaData implements DatabaseMetaData {
        public ResultSet getTables(String catalog, String schemaPattern, String tableName, String[] types) throws SQLException {
            return rows(TABLES, BaseMetaData.this.getTables(catalog, schemaPattern, tableName, types, getCharsetName()));
        }

        public ResultSet getColumns(String catalog, String schemaPattern, String tableName, String columnName) throws SQLException {
            return rows(COLUMNS, BaseMetaData.this.getColumns(catalog, schemaPattern, tableName, columnName));
        }

        public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnName) throws SQLException {
            return rows(COLUMN_PRIVILEGES, BaseMetaData.this.getColumnPrivileges(catalog, schema, table, columnName));
        }

        public ResultSet getCatalogs() throws SQLException {
            return rows("TABLE_CAT", BaseMetaData.this.getCatalogs());
        }

        public ResultSet getTypeInfo() throws SQLException {
            return rows(TYPE_INFO, BaseMetaData.this.getTypeInfo());
        }

        public ResultSet getTableTypes() throws SQLException {
            return rows("TABLE_TYPE", BaseMetaData.this.getTableTypes());
        }

        public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
            return rows(INDEX_INFO, BaseMetaData.this.getIndexInfo(catalog, schema, table, unique, approximate));
        }

        public ResultSet getSuperTables(String catalog, String schemaPattern, String tableName) throws SQLException {
            return rows(SUPER_TABLES, BaseMetaData.this.getSuperTables(catalog, schemaPattern, tableName));
        }

        public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
            return rows(ROW_IDENTIFIERS, BaseMetaData.this.getBestRowIdentifier(catalog, schema, table, scope, nullable));
        }

        public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
            return rows(ROW_IDENTIFIERS, BaseMetaData.this.getVersionColumns(catalog, schema, table));
        }

        public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
            return rows(PRIMARY_KEYS, BaseMetaData.this.getPrimaryKeys(catalog, schema, table));
        }

        public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
            return rows(KEYS, BaseMetaData.this.getImportedKeys(catalog, schema, table));
        }

        public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
            return rows(KEYS, BaseMetaData.this.getExportedKeys(catalog, schema, table));
        }

        /** The exported keys of the parent table whose foreign-key table is the one named. */
        public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
            ObjectVector keys = BaseMetaData.this.getExportedKeys(parentCatalog, parentSchema, parentTable);
            ObjectVector result = new ObjectVector(keys.size());
            for (Object k : keys) {
                Object[] row = (Object[]) k;
                if ((foreignCatalog == null || foreignCatalog.equalsIgnoreCase((String) row[4])) && (foreignSchema == null || foreignSchema.equalsIgnoreCase((String) row[5])) && (foreignTable == null || foreignTable.equalsIgnoreCase((String) row[6]))) result.add(row);
            }
            return rows(KEYS, result);
        }

        public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
            String[] t = new String[3];
            for (int i = 0; types != null && i < Math.min(3, types.length); i++) t[i] = String.valueOf(types[i]);
            return rows(UDTS, BaseMetaData.this.getUDTs(catalog, schemaPattern, typeNamePattern, t[0], t[1], t[2]));
        }

        public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
            return rows(SUPER_TYPES, BaseMetaData.this.getSuperTypes(catalog, schemaPattern, typeNamePattern, null));
        }

        public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
            return rows(PROCEDURES, BaseMetaData.this.getProcedures(catalog, schemaPattern, procedureNamePattern));
        }

        public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
            return rows(PROCEDURE_COLUMNS, BaseMetaData.this.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern));
        }

        public ResultSet getSchemas() { return rows("TABLE_SCHEM,TABLE_CATALOG", new ObjectVector(0)); }
        public ResultSet getSchemas(String catalog, String schemaPattern) { return getSchemas(); }
        public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) { return rows(TABLE_PRIVILEGES, new ObjectVector(0)); }
        public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) { return rows(ATTRIBUTES, new ObjectVector(0)); }
        public ResultSet getClientInfoProperties() { return rows("NAME,MAX_LEN,DEFAULT_VALUE,DESCRIPTION", new ObjectVector(0)); }
        public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) { return rows(FUNCTIONS, new ObjectVector(0)); }
        public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) { return rows(FUNCTION_COLUMNS, new ObjectVector(0)); }
        public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) { return rows(PSEUDO_COLUMNS, new ObjectVector(0)); }

        public Connection getConnection() { return BaseMetaData.this; }
        public String getURL() { return options.url; }
        public String getUserName() { return options.user; }
        public boolean isReadOnly() throws SQLException { return BaseMetaData.this.isReadOnly(); }
        public String getDriverName() { return BaseMetaData.this.getDriverName(); }
        public String getDriverVersion() { return BaseMetaData.this.getDriverName(); }
        public String getDatabaseProductName() { return BaseMetaData.this.getDriverName(); }
        public String getDatabaseProductVersion() { return BaseMetaData.this.getDriverName(); }
        /** The version numbers are those of "Version major.minor" in the driver's version text. */
        public int getDriverMajorVersion() { return versionPart(1); }
        public int getDriverMinorVersion() { return versionPart(2); }
        public int getDatabaseMajorVersion() { return versionPart(1); }
        public int getDatabaseMinorVersion() { return versionPart(2); }
        private int versionPart(int group) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)\\.(\\d+)").matcher(BaseMetaData.this.getDriverName());
            return m.find() ? Integer.parseInt(m.group(group)) : 0;
        }
        public int getJDBCMajorVersion() { return 4; }
        public int getJDBCMinorVersion() { return 2; }
        public int getDefaultTransactionIsolation() { return TRANSACTION_READ_COMMITTED; }
        public boolean supportsTransactionIsolationLevel(int level) { return level != TRANSACTION_NONE; }
        public int getResultSetHoldability() { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
        public boolean supportsResultSetHoldability(int holdability) { return true; }
        public boolean supportsResultSetType(int type) { return type != ResultSet.TYPE_SCROLL_SENSITIVE; }
        public boolean supportsResultSetConcurrency(int type, int concurrency) { return supportsResultSetType(type) && concurrency == ResultSet.CONCUR_READ_ONLY; }
        public int getSQLStateType() { return sqlStateSQL; }
        public RowIdLifetime getRowIdLifetime() { return RowIdLifetime.ROWID_UNSUPPORTED; }
        public String getIdentifierQuoteString() { return "\""; }
        public String getSearchStringEscape() { return "\\"; }
        public String getCatalogSeparator() { return "."; }
        public String getSchemaTerm() { return "schema"; }
        public String getProcedureTerm() { return "procedure"; }
        public String getCatalogTerm() { return "catalog"; }
        public String getSQLKeywords() { return ""; }
        public String getNumericFunctions() { return ""; }
        public String getStringFunctions() { return ""; }
        public String getSystemFunctions() { return ""; }
        public String getTimeDateFunctions() { return ""; }
        public String getExtraNameCharacters() { return ""; }
        public boolean usesLocalFiles() { return true; }
        public boolean usesLocalFilePerTable() { return false; }
        public boolean isCatalogAtStart() { return true; }
        public boolean storesMixedCaseIdentifiers() { return true; }
        public boolean storesMixedCaseQuotedIdentifiers() { return true; }
        public boolean supportsMixedCaseIdentifiers() { return false; }
        public boolean supportsMixedCaseQuotedIdentifiers() { return false; }
        public boolean storesUpperCaseIdentifiers() { return false; }
        public boolean storesLowerCaseIdentifiers() { return false; }
        public boolean storesUpperCaseQuotedIdentifiers() { return false; }
        public boolean storesLowerCaseQuotedIdentifiers() { return false; }
        public boolean nullsAreSortedLow() { return true; }
        public boolean nullsAreSortedHigh() { return false; }
        public boolean nullsAreSortedAtStart() { return false; }
        public boolean nullsAreSortedAtEnd() { return false; }
        public boolean nullPlusNonNullIsNull() { return true; }
        public boolean allProceduresAreCallable() { return false; }
        public boolean allTablesAreSelectable() { return true; }
        public boolean supportsTransactions() { return true; }
        public boolean supportsDataManipulationTransactionsOnly() { return true; }
        public boolean supportsDataDefinitionAndDataManipulationTransactions() { return false; }
        public boolean dataDefinitionCausesTransactionCommit() { return false; }
        public boolean dataDefinitionIgnoredInTransactions() { return true; }
        // The SQL engine is not in this build: every grammar feature is reported as missing.
        public boolean supportsAlterTableWithAddColumn() { return false; }
        public boolean supportsAlterTableWithDropColumn() { return false; }
        public boolean supportsColumnAliasing() { return false; }
        public boolean supportsConvert() { return false; }
        public boolean supportsConvert(int fromType, int toType) { return false; }
        public boolean supportsTableCorrelationNames() { return false; }
        public boolean supportsDifferentTableCorrelationNames() { return false; }
        public boolean supportsExpressionsInOrderBy() { return false; }
        public boolean supportsOrderByUnrelated() { return false; }
        public boolean supportsGroupBy() { return false; }
        public boolean supportsGroupByUnrelated() { return false; }
        public boolean supportsGroupByBeyondSelect() { return false; }
        public boolean supportsLikeEscapeClause() { return false; }
        public boolean supportsMultipleResultSets() { return false; }
        public boolean supportsMultipleTransactions() { return true; }
        public boolean supportsNonNullableColumns() { return false; }
        public boolean supportsMinimumSQLGrammar() { return false; }
        public boolean supportsCoreSQLGrammar() { return false; }
        public boolean supportsExtendedSQLGrammar() { return false; }
        public boolean supportsANSI92EntryLevelSQL() { return false; }
        public boolean supportsANSI92IntermediateSQL() { return false; }
        public boolean supportsANSI92FullSQL() { return false; }
        public boolean supportsIntegrityEnhancementFacility() { return false; }
        public boolean supportsOuterJoins() { return false; }
        public boolean supportsFullOuterJoins() { return false; }
        public boolean supportsLimitedOuterJoins() { return false; }
        public boolean supportsSchemasInDataManipulation() { return false; }
        public boolean supportsSchemasInProcedureCalls() { return false; }
        public boolean supportsSchemasInTableDefinitions() { return false; }
        public boolean supportsSchemasInIndexDefinitions() { return false; }
        public boolean supportsSchemasInPrivilegeDefinitions() { return false; }
        public boolean supportsCatalogsInDataManipulation() { return false; }
        public boolean supportsCatalogsInProcedureCalls() { return false; }
        public boolean supportsCatalogsInTableDefinitions() { return false; }
        public boolean supportsCatalogsInIndexDefinitions() { return false; }
        public boolean supportsCatalogsInPrivilegeDefinitions() { return false; }
        public boolean supportsPositionedDelete() { return false; }
        public boolean supportsPositionedUpdate() { return false; }
        public boolean supportsSelectForUpdate() { return false; }
        public boolean supportsStoredProcedures() { return false; }
        public boolean supportsSubqueriesInComparisons() { return false; }
        public boolean supportsSubqueriesInExists() { return false; }
        public boolean supportsSubqueriesInIns() { return false; }
        public boolean supportsSubqueriesInQuantifieds() { return false; }
        public boolean supportsCorrelatedSubqueries() { return false; }
        public boolean supportsUnion() { return false; }
        public boolean supportsUnionAll() { return false; }
        public boolean supportsOpenCursorsAcrossCommit() { return true; }
        public boolean supportsOpenCursorsAcrossRollback() { return true; }
        public boolean supportsOpenStatementsAcrossCommit() { return true; }
        public boolean supportsOpenStatementsAcrossRollback() { return true; }
        public boolean supportsBatchUpdates() { return false; }
        public boolean supportsSavepoints() { return false; }
        public boolean supportsNamedParameters() { return false; }
        public boolean supportsMultipleOpenResults() { return false; }
        public boolean supportsGetGeneratedKeys() { return false; }
        public boolean supportsStatementPooling() { return false; }
        public boolean supportsStoredFunctionsUsingCallSyntax() { return false; }
        public boolean autoCommitFailureClosesAllResultSets() { return false; }
        public boolean generatedKeyAlwaysReturned() { return false; }
        public boolean locatorsUpdateCopy() { return true; }
        public boolean doesMaxRowSizeIncludeBlobs() { return false; }
        public boolean ownUpdatesAreVisible(int type) { return false; }
        public boolean ownDeletesAreVisible(int type) { return false; }
        public boolean ownInsertsAreVisible(int type) { return false; }
        public boolean othersUpdatesAreVisible(int type) { return false; }
        public boolean othersDeletesAreVisible(int type) { return false; }
        public boolean othersInsertsAreVisible(int type) { return false; }
        public boolean updatesAreDetected(int type) { return false; }
        public boolean deletesAreDetected(int type) { return false; }
        public boolean insertsAreDetected(int type) { return false; }
        // Zero: no limit is known.
        public int getMaxBinaryLiteralLength() { return 0; }
        public int getMaxCharLiteralLength() { return 0; }
        public int getMaxColumnNameLength() { return 0; }
        public int getMaxColumnsInGroupBy() { return 0; }
        public int getMaxColumnsInIndex() { return 0; }
        public int getMaxColumnsInOrderBy() { return 0; }
        public int getMaxColumnsInSelect() { return 0; }
        public int getMaxColumnsInTable() { return 0; }
        public int getMaxConnections() { return 0; }
        public int getMaxCursorNameLength() { return 0; }
        public int getMaxIndexLength() { return 0; }
        public int getMaxSchemaNameLength() { return 0; }
        public int getMaxProcedureNameLength() { return 0; }
        public int getMaxCatalogNameLength() { return 0; }
        public int getMaxRowSize() { return 0; }
        public int getMaxStatementLength() { return 0; }
        public int getMaxStatements() { return 0; }
        public int getMaxTableNameLength() { return 0; }
        public int getMaxTablesInSelect() { return 0; }
        public int getMaxUserNameLength() { return 0; }

        public <T> T unwrap(Class<T> iface) throws SQLException {
            if (iface.isInstance(this)) return iface.cast(this);
            throw SQLState.SQLException("Not a wrapper of " + iface.getName(), 393216);
        }

        public boolean isWrapperFor(Class<?> iface) {
            return iface.isInstance(this);
        }
    }
}
