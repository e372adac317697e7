/*
 * Answers JDBC metadata queries and runs DDL for database files kept under the root DataSource of
 * the connection options. Catalog, schema and name arguments first pass through normalizeName. The
 * catalog is then resolved, and collectDatabaseEntries or collectDatabaseNames walk the directory
 * tree for files whose names end in one of the configured extensions. Each matching file is opened
 * through openHandle, its catalog names are read with lookupTables and filtered with
 * matchesPattern, and the rows are returned as Object[] entries in an ObjectVector. Every
 * openHandle is paired with closeHandle in a finally block, and both use the shared static
 * openMode. DDL methods build a file path from a ColumnMeta through buildDatabasePath and
 * resolvePath, then hand the work to the opened AccessDatabase.
 */
package com.valsalia.sql.access;

import com.valsalia.sql.Transaction;
import com.valsalia.storage.DataStore;
import com.valsalia.storage.OpenOptions;
import com.valsalia.storage.DataStoreFactory;
import com.valsalia.storage.DataSource;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.SQLState;
import com.valsalia.global.SlotMap;
import com.valsalia.global.ObjectVector;
import com.valsalia.global.ValueConverter;
import com.valsalia.sql.SessionContext;
import com.valsalia.sql.Statement2;
import com.valsalia.sql.QueryDefinition;
import com.valsalia.sql.BaseMetaData;
import com.valsalia.sql.DbConnection;
import com.valsalia.sql.KeyUtil;
import com.valsalia.sql.IndexDefinition;
import com.valsalia.sql.QueryViews;
import com.valsalia.sql.common.ColumnMeta;
import com.valsalia.sql.common.ConnectionInfo;

import java.io.InputStream;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

/**
 * Supplies file-based metadata and DDL for one connection; most result rows follow the column
 * positions of the matching java.sql.DatabaseMetaData result sets, for example 10 columns for
 * tables and 18 for type info.
 */
public final class AccessDatabaseMetaData extends BaseMetaData {
    /**
     * Kept upper case because the names they are compared with are upper-cased first.
     */
    private static final String[] defaultExtensions = {"MDB", "MDE"};
    /**
     * Order matters. resolvePath tries the entries in order and returns the first one that exists
     * as a file, and createDatabase names new files with entry 0. File names are upper-cased
     * before comparison but these entries are not.
     */
    private String[] extensions = defaultExtensions;
    /**
     * Passed to lookupTables by collectTables, so column and privilege queries cover all four
     * kinds.
     */
    private static final String[] tableTypes = {"TABLE", "SYSTEM TABLE", "VIEW", "LINKED TABLE"};
    /**
     * The single kind requested from fetchTables by every procedure lookup.
     */
    protected static final String[] procedureTypes = {"PROCEDURE"};


    /**
     * Static, so it is shared by every instance; the same value goes to AccessDatabase.open and to
     * returnToPool, so a handle returns to the pool under the mode it was opened with.
     */
    private static int openMode = 6;

    /**
     * A null Properties is accepted and leaves both defaults in place. The extension list is final
     * before initExtensions and the Transaction see it, so both work with the configured order.
     */
    public AccessDatabaseMetaData(OpenOptions options, Properties p, ConnectionInfo driver) throws SQLException {
        super(options, p, driver);
        // Only the property value "false", in any case, changes this; absent or any other value
        // keeps the default.
        trimBehavior = 7;
        if (p != null) {
            String oddbcTrimBehavior = p.getProperty("ODBCTrimBehavior");
            if (oddbcTrimBehavior != null && oddbcTrimBehavior.equalsIgnoreCase("false")) trimBehavior = 0;
            final String otherExtension = p.getProperty("OtherExtension");
            // The new array is built from entries 0 and 1 of the two-entry default, giving three
            // entries with the configured one first; for example "ACCDB" gives
            // {"ACCDB","MDB","MDE"}.
            if (otherExtension != null) {
                // the configured extension is checked before the default ones
                extensions = new String[]{otherExtension, extensions[0], extensions[1]};
            }
        }
        // Runs after the optional extension is added, so it receives the three-entry list when one
        // was configured.
        initExtensions(options, extensions);
        // Created last, once the rest of the constructor's state is in place.
        recordUpdater = new Transaction(this);
    }

    /**
     * Builds a key row for each row from the listed column indices, then sorts the rows by those
     * keys with ObjectVector.sort. String keys are normalized and upper-cased, so the order
     * ignores case while the returned rows keep their original text. With getTables' {3,1,2}, a
     * row {cat,"SUB/a.mdb","orders","TABLE",...} gets the key {"TABLE", normalized "SUB/a.mdb"
     * upper-cased, "ORDERS"}.
     */
    private static final ObjectVector reorderColumns(ObjectVector vo, int[] columns, String charsetName) throws SQLException {
        // Zero or one row needs no sorting, and the same vector is returned.
        if (vo.size() <= 1) return vo;
        final ObjectVector keyRows = new ObjectVector(vo.size());
        for (int row = 0; row < vo.size(); row++) {
            final Object[] objects = (Object[]) vo.get(row);
            final Object[] keys = new Object[columns.length];
            for (int k = 0; k < columns.length; k++) {
                // Non-string values such as numbers are used as keys unchanged.
                keys[k] = objects[columns[k]];
                if (keys[k] instanceof String) keys[k] = normalizeName((String) keys[k]).toUpperCase();
            }
            keyRows.add((Object) keys);
        }
        // The boolean array has one entry per key column, all false; keyRows is parallel to vo,
        // entry for entry.
        return ObjectVector.sort(vo, new boolean[columns.length], keyRows, charsetName);
    }

    /**
     * The driver name comes from AccessDriver's version string.
     */
    protected String getDriverName() {
        return AccessDriver.getVersionString();
    }

    /**
     * Opens one database file and reads the names of all four table kinds. Each name that matches
     * the tableName pattern is handed with the task code to BaseMetaData.collectTableInfo, which
     * appends to rows.
     */
    private static final void collectTables(int task, ObjectVector rows, AccessDatabaseMetaData metaData, DataSource databaseDef, String catalog, String schema, String tableName, String columnName) throws SQLException {
        // Stays null if openHandle throws, and closeHandle skips null, so the finally block is
        // reached safely either way.
        AccessDatabase database = null;
        try {
            database = openHandle(metaData, databaseDef);
            // Names are decoded with the connection charset before pattern matching.
            final CatalogName[] names = database.lookupTables(tableTypes, metaData.getCharsetName());
            for (int i = 0; i < names.length; i++) {
                final String currTableName = names[i].getName(metaData.getCharsetName());
                if (matchesPattern(currTableName, tableName)) BaseMetaData.collectTableInfo(task, rows, metaData, databaseDef, catalog, schema, currTableName, columnName);
            }
        } finally {
            // Runs even when collectTableInfo throws, so the handle always goes back to the pool.
            closeHandle(metaData, database);
        }
    }

    /**
     * Resolves the catalog, lets collectDatabaseEntries find every database file under it whose
     * path matches the schema pattern, then runs collectTables with task 1 on each file and
     * collects the rows into one vector.
     */
    private static final ObjectVector getColumnsInternal(AccessDatabaseMetaData metaData, DataSource databaseDef, String catalog, String schemaPattern, String tableName, String columnName, int openMode, OpenOptions driver) throws SQLException {
        databaseDef = resolveCatalog(databaseDef, catalog);
        final ObjectVector rows = new ObjectVector(40);
        // A null or empty schema pattern becomes "%", which makes the directory walk match every
        // database file.
        if (schemaPattern == null || schemaPattern.length() == 0) schemaPattern = "%";
        final ObjectVector vTableDef = new ObjectVector(10);
        final ObjectVector vCataName = new ObjectVector(10);
        // Fills the two vectors in parallel: file i in vTableDef has its relative path, used as
        // the schema, at position i in vCataName.
        collectDatabaseEntries(metaData, vTableDef, vCataName, null, databaseDef, schemaPattern, driver.accessMode, driver.encoding);
        for (int i = 0; i < vTableDef.size(); i++) {
            // The schema is null when the root itself is a database file.
            collectTables(1, rows, metaData, (DataSource) vTableDef.get(i), catalog, (String) vCataName.get(i), tableName, columnName);
        }
        return rows;
    }

    /**
     * Appends one 10-column table row for each catalog entry of the requested types whose name
     * matches the pattern. Column 3 holds the entry's type name and column 4 holds its name. For a
     * view whose definition opens as a QueryDefinition, column 4 holds the view's SQL text
     * instead.
     */
    private static final void addTablesByType(ObjectVector vo, AccessDatabaseMetaData metaData, DataSource definition, String catalog, String schema, String tableName, String[] tableTypes, String charset) throws SQLException {
        final CatalogName[] names = fetchTables(metaData, definition, tableTypes);
        // A null lookup result adds nothing.
        if (names == null) return;
        for (int i = 0; i < names.length; i++) {
            final String currTableName = names[i].getName(charset);
            if (matchesPattern(currTableName, tableName)) {
                final Object[] row = new Object[10];
                row[0] = catalog;
                row[1] = schema;
                row[2] = currTableName;
                row[3] = names[i].getTypeName();
                // The remarks column defaults to the table name; only views can replace it.
                row[4] = currTableName;
                if ("VIEW".equalsIgnoreCase(names[i].getTypeName())) {
                    try {
                        // The view's database is resolved again from catalog and schema to open
                        // the definition.
                        final DataSource df = resolvePath(metaData, catalog, schema);
                        // openTable can return a table object or a QueryDefinition; only the
                        // latter changes the row.
                        final Object obj = AccessTable2.openTable(metaData.getOptions().accessMode, df, currTableName, 6, metaData.getOptions());
                        if (obj instanceof QueryDefinition) {
                            final QueryDefinition viewTable = (QueryDefinition) obj;
                            // views taking parameters are not listed
                            if (viewTable.selectStatement == null || viewTable.parameterMetaData.getParameterCount() != 0) continue;
                            // For a plain view the SQL text replaces the name in the remarks
                            // column.
                            row[4] = viewTable.sql;
                        }
                    } catch (SQLException e) {
                    }
                }
                // If opening the view throws an SQLException, it is swallowed, and the row is
                // still added with the name in the remarks column.
                row[5] = null;
                row[6] = null;
                row[7] = null;
                row[8] = null;
                row[9] = null;
                vo.add((Object) row);
            }
        }
    }

    /**
     * Fills catalogs and schemas in parallel: entry i of schemas is the path name of the
     * DataSource at entry i of catalogs. A definition that is itself a file gives one entry
     * with a null schema and is not matched against the pattern.
     */
    private static final void collectDatabaseEntries(AccessDatabaseMetaData metaData, ObjectVector catalogs, ObjectVector schemas, String currPath, DataSource definition, String searchPattern, int openMode, String errorHeader) throws SQLException {
        // A root that is a single file gives exactly one entry and stops.
        if (definition.isFile()) {
            catalogs.add(definition);
            schemas.add((Object) null);
            return;
        }
        // A directory contributes its children; anything else contributes only its own name,
        // resolved against itself.
        final String[] entries = definition.isDirectory() ? definition.listNames() : new String[]{definition.getName()};
        for (int i = 0; i < entries.length; i++) {
            final DataSource entryDef = definition.resolve(entries[i]);
            if (entryDef.isDirectory()) {
                // Directory parts are upper-cased and joined with '/': currPath "DATA" and
                // directory "sub" give "DATA/SUB".
                String pathName = entryDef.getName().toUpperCase();
                if (currPath != null) pathName = new StringBuffer().append(currPath).append('/').append(pathName).toString();
                if (matchesPattern(pathName, searchPattern)) {
                }
                // Every subdirectory is searched, whether or not its own path matches the pattern.
                collectDatabaseEntries(metaData, catalogs, schemas, pathName, entryDef, searchPattern, openMode, errorHeader);
            } else if (entryDef.isFile()) {
                // Tries each extension in order; the break after a match keeps a file from being
                // added twice when several extensions would accept it.
                for (int j = 0; j < metaData.extensions.length; j++) {
                    final String extension = metaData.extensions[j];
                    String currPattern = searchPattern;
                    // An empty pattern becomes "%.EXT", and a pattern not already ending in the
                    // extension gets ".EXT" added. For example "SALES" with "MDB" becomes
                    // "SALES.MDB", while "sales.mdb" is left as it is because the test upper-cases
                    // it first.
                    if (currPattern == null || currPattern.length() == 0) currPattern = new StringBuffer().append("%.").append(extension).toString(); else if (!currPattern.toUpperCase().endsWith(extension)) currPattern = new StringBuffer().append(currPattern).append(".").append(extension).toString();
                    // Only the file name is upper-cased for this suffix test, not the extension
                    // entry.
                    if (entryDef.getName().toUpperCase().endsWith(extension)) {
                        String pathName2 = entryDef.getName();
                        // The file part keeps its original case while directory parts were
                        // upper-cased, for example "DATA/SUB/a.mdb".
                        if (currPath != null) pathName2 = new StringBuffer().append(currPath).append('/').append(pathName2).toString();
                        if (matchesPattern(pathName2, currPattern)) {
                            // Both vectors grow together, which keeps them parallel.
                            catalogs.add(entryDef);
                            schemas.add((Object) pathName2);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same walk as getColumnsInternal, but it returns an empty vector when the resolved catalog
     * does not exist, and it builds table rows through addTablesByType instead of column rows.
     */
    private static final ObjectVector listTables(AccessDatabaseMetaData metaData, DataSource definition, String catalog, String schemaPattern, String tableName, String[] tableTypes, String charset) throws SQLException {
        final DataSource databaseDef = resolveCatalog(definition, catalog);
        // Stops early so a missing catalog gives an empty result rather than an error from the
        // walk.
        if (!databaseDef.exists()) return new ObjectVector(0);
        final ObjectVector rows = new ObjectVector(40);
        if (schemaPattern == null || schemaPattern.length() == 0) schemaPattern = "%";
        final ObjectVector vTableDef = new ObjectVector(10);
        final ObjectVector vCataName = new ObjectVector(10);
        // The charset travels in the parameter named errorHeader; collectDatabaseEntries itself
        // does not read that parameter.
        collectDatabaseEntries(metaData, vTableDef, vCataName, null, databaseDef, schemaPattern, metaData.getAccessMode(), charset);
        for (int i = 0; i < vTableDef.size(); i++) {
            // The file's relative path becomes the schema column of every row from that file.
            final String schemaName = (String) vCataName.get(i);
            addTablesByType(rows, metaData, (DataSource) vTableDef.get(i), catalog, schemaName, tableName, tableTypes, charset);
        }
        return rows;
    }

    /**
     * A null or empty table pattern matches everything. The rows are sorted by type, then schema,
     * then name, which are columns 3, 1 and 2 as addTablesByType lays them out.
     */
    protected ObjectVector getTables(String catalog, String schemaPattern, String tableName, String[] types, String charset) throws SQLException {
        catalog = normalizeName(catalog);
        schemaPattern = normalizeName(schemaPattern);
        tableName = normalizeName(tableName);
        if (tableName == null || tableName.length() == 0) tableName = "%";
        final int[] colProjection = {3, 1, 2};
        // getOptions().root is the top of the search; the catalog is resolved beneath it.
        return reorderColumns(listTables(this, getOptions().root, catalog, schemaPattern, tableName, types, charset), colProjection, getCharsetName());
    }

    /**
     * Column rows come from getColumnsInternal and are sorted with keys at indices 1, 2 and 16. A
     * non-null column name is passed on as it is to collectTableInfo.
     */
    protected ObjectVector getColumns(String catalog, String schemaPattern, String tableName, String columnName) throws SQLException {
        catalog = normalizeName(catalog);
        schemaPattern = normalizeName(schemaPattern);
        tableName = normalizeName(tableName);
        if (tableName == null || tableName.length() == 0) tableName = "%";
        final int[] perm = {1, 2, 16};
        // getAccessMode() fills the openMode parameter of getColumnsInternal, which shadows the
        // static field there.
        return reorderColumns(getColumnsInternal(this, getOptions().root, catalog, schemaPattern, tableName, columnName, getAccessMode(), getOptions()), perm, getCharsetName());
    }

    /**
     * Unlike getTables, the schema is used as a path and not as a pattern. resolvePath picks one
     * database, so when the root is a directory and both catalog and schema are null, resolvePath
     * throws. Rows come from collectTableInfo with task 2.
     */
    protected ObjectVector getColumnPrivileges(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        catalog = normalizeName(catalog);
        schemaPattern = normalizeName(schemaPattern);
        tableNamePattern = normalizeName(tableNamePattern);
        final DataSource databaseDef = resolvePath(this, catalog, schemaPattern);
        final ObjectVector rows = new ObjectVector(40);
        collectTables(2, rows, this, databaseDef, catalog, schemaPattern, tableNamePattern, columnNamePattern);
        // Sorted in place by indices 2 and 6 rather than through reorderColumns.
        rows.sortByColumns(new int[]{2, 6}, getCharsetName());
        return rows;
    }

    /**
     * Lists every database file under the root as a one-column row holding its relative path,
     * sorted case-insensitively.
     */
    protected ObjectVector getCatalogs() throws SQLException {
        final ObjectVector rows = new ObjectVector(20);
        // A null currPath marks the top level, so top-level names get no prefix.
        collectDatabaseNames(rows, getOptions().root, null, getAccessMode());
        final ObjectVector result = reorderColumns(rows, new int[]{0}, getCharsetName());

        // With no database files the result is a single placeholder row whose value is a dot
        // inside double quotes.
        if (result.size() == 0) result.add(0, new Object[]{"\".\""});
        return result;
    }

    /**
     * Recursive directory walk. Unlike collectDatabaseEntries, it keeps directory names in their
     * original case, for example "sub/a.mdb". A null root or a null listing adds nothing.
     */
    private void collectDatabaseNames(ObjectVector vo, DataSource databaseDef, String currPath, int openMode) throws SQLException {
        if (databaseDef == null) return;
        final String[] catalogs = databaseDef.listNames();
        if (catalogs != null) {
            for (int i = 0; i < catalogs.length; i++) {
                final DataSource currCatalog = databaseDef.resolve(catalogs[i]);
                if (currCatalog.isDirectory()) {
                    String path = currCatalog.getName();
                    if (currPath != null) path = new StringBuffer().append(currPath).append('/').append(path).toString();
                    // Recursion carries the path built so far so that nested files get their full
                    // relative path.
                    collectDatabaseNames(vo, currCatalog, path, openMode);
                } else if (currCatalog.isFile()) {
                    // The upper-cased extension must equal an entry exactly; a file with no
                    // extension is skipped.
                    if (currCatalog.getExtension() != null && ByteUtil.indexOf((Object[]) extensions, (Object) currCatalog.getExtension().toUpperCase()) >= 0) {
                        String path = currCatalog.getName();
                        if (currPath != null) path = new StringBuffer().append(currPath).append('/').append(path).toString();
                        vo.add((Object) new Object[]{path});
                    }
                }
            }
        }
    }

    /**
     * Builds a fresh vector of fixed rows on every call, in the 18-column layout of
     * DatabaseMetaData.getTypeInfo. The rows come back in the order they are added here, with no
     * sort.
     */
    protected ObjectVector getTypeInfo() throws SQLException {
        final ObjectVector vret = new ObjectVector(14);
        Object[] d;
        // Each block points d at a new 18-element array before filling it, so no row shares
        // storage with another.
        vret.add((Object) (d = new Object[18]));
        d[0] = "BIT";
        d[1] = new Short((short) Types.BIT);
        // Precision 1 for BIT; nullability is the literal 1, the same value as
        // DatabaseMetaData.typeNullable.
        d[2] = Integer.valueOf(1);
        d[3] = null;
        d[4] = null;
        d[5] = null;
        d[6] = Integer.valueOf(1);
        d[7] = Boolean.FALSE;
        d[8] = new Short((short) DatabaseMetaData.typePredBasic);
        d[9] = null;
        d[10] = Boolean.FALSE;
        d[11] = null;
        d[12] = "Bit";
        d[13] = new Short((short) 0);
        d[14] = new Short((short) 0);
        d[15] = null;
        d[16] = null;
        d[17] = null;

        vret.add((Object) (d = new Object[18]));
        d[0] = "BOOLEAN";
        // Same values as BIT apart from the type code, name and local name.
        d[1] = new Short((short) Types.BOOLEAN);
        d[2] = Integer.valueOf(1);
        d[3] = null;
        d[4] = null;
        d[5] = null;
        d[6] = Integer.valueOf(1);
        d[7] = Boolean.FALSE;
        d[8] = new Short((short) DatabaseMetaData.typePredBasic);
        d[9] = null;
        d[10] = Boolean.FALSE;
        d[11] = null;
        d[12] = "Boolean";
        d[13] = new Short((short) 0);
        d[14] = new Short((short) 0);
        d[15] = null;
        d[16] = null;
        d[17] = null;

        vret.add((Object) (d = new Object[18]));
        d[0] = "BLOB";
        d[1] = new Short((short) Types.BLOB);
        d[2] = Integer.valueOf(Integer.MAX_VALUE);
        d[3] = null;
        d[4] = null;
        d[5] = null;
        d[6] = Integer.valueOf(DatabaseMetaData.typeNullable);
        d[7] = Boolean.TRUE;
        // typePredNone marks a type that cannot appear in a WHERE clause; the other large-object
        // types below use it too.
        d[8] = new Short((short) DatabaseMetaData.typePredNone);
        d[9] = null;
        d[10] = Boolean.FALSE;
        d[11] = null;
        d[12] = "Blob";
        d[13] = null;
        d[14] = null;
        d[15] = null;
        d[16] = null;
        d[17] = null;

        vret.add((Object) (d = new Object[18]));
        d[0] = "JAVA_OBJECT";
        d[1] = new Short((short) Types.JAVA_OBJECT);
        d[2] = Integer.valueOf(Integer.MAX_VALUE);
        d[3] = null;
        d[4] = null;
        d[5] = null;
        d[6] = Integer.valueOf(DatabaseMetaData.typeNullable);
        d[7] = Boolean.TRUE;
        d[8] = new Short((short) DatabaseMetaData.typePredNone);
        d[9] = null;
        d[10] = Boolean.FALSE;
        d[11] = null;
        d[12] = "JAVA_OBJECT";
        d[13] = null;
        d[14] = null;
        d[15] = null;
        d[16] = null;
        d[17] = null;

        vret.add((Object) (d = new Object[18]));
        d[0] = "CLOB";
        d[1] = new Short((short) Types.CLOB);
        d[2] = Integer.valueOf(Integer.MAX_VALUE);
        // Character literals are wrapped in single quotes, and this type can be searched with
        // LIKE.
        d[3] = "'";
        d[4] = "'";
        d[5] = null;
        d[6] = Integer.valueOf(DatabaseMetaData.typeNullable);
        d[7] = Boolean.TRUE;
        d[8] = new Short((short) DatabaseMetaData.typeSearchable);
        d[9] = null;
        d[10] = Boolean.FALSE;
        d[11] = null;
        d[12] = "Clob";
        d[13] = null;
        d[14] = null;
        d[15] = null;
        d[16] = null;
        d[17] = null;

        vret.add((Object) (d = new Object[18]));
        d[0] = "LONGVARCHAR";
        d[1] = new Short((short) Types.LONGVARCHAR);
        d[2] = Integer.valueOf(Integer.MAX_VALUE);
        d[3] = "'";
        d[4] = "'";
        d[5] = null;
        d[6] = Integer.valueOf(DatabaseMetaData.typeNullable);
        d[7] = Boolean.TRUE;
        d[8] = new Short((short) DatabaseMetaData.typeSearchable);
        d[9] = null;
        d[10] = Boolean.FALSE;
        d[11] = null;
        d[12] = "LONGVARCHAR";
        d[13] = null;
        d[14] = null;
        d[15] = null;
        d[16] = null;
        d[17] = null;

        vret.add((Object) (d = new Object[18]));
        d[0] = "CHAR";
        d[1] = new Short((short) Types.CHAR);
        // The maximum width is 254, and the create parameter is named "max length".
        d[2] = Integer.valueOf(254);
        d[3] = "'";
        d[4] = "'";
        d[5] = "max length";
        d[6] = Integer.valueOf(DatabaseMetaData.typeNullable);
        d[7] = Boolean.TRUE;
        d[8] = new Short((short) DatabaseMetaData.typeSearchable);
        d[9] = null;
        d[10] = Boolean.FALSE;
        d[11] = null;
        d[12] = "Character column with width n";
        d[13] = null;
        d[14] = null;
        d[15] = null;
        d[16] = null;
        d[17] = null;

        vret.add((Object) (d = new Object[18]));
        d[0] = "VARCHAR";
        d[1] = new Short((short) Types.VARCHAR);
        d[2] = Integer.valueOf(254);
        d[3] = "'";
        d[4] = "'";
        d[5] = "max length";
        d[6] = Integer.valueOf(DatabaseMetaData.typeNullable);
        d[7] = Boolean.TRUE;
        d[8] = new Short((short) DatabaseMetaData.typeSearchable);
        d[9] = null;
        d[10] = Boolean.FALSE;
        d[11] = null;
        d[12] = "Character column with width n";
        d[13] = null;
        d[14] = null;
        d[15] = null;
        d[16] = null;
        d[17] = null;

        vret.add((Object) (d = new Object[18]));
        d[0] = "FLOAT";
        // Reported under the name FLOAT but with the DOUBLE type code and precision 15.
        d[1] = new Short((short) Types.DOUBLE);
        d[2] = Integer.valueOf(15);
        d[3] = null;
        d[4] = null;
        d[5] = null;
        d[6] = Integer.valueOf(DatabaseMetaData.typeNullable);
        d[7] = Boolean.FALSE;
        d[8] = new Short((short) DatabaseMetaData.typePredBasic);
        d[9] = Boolean.FALSE;
        d[10] = Boolean.FALSE;
        d[11] = Boolean.FALSE;
        d[12] = "Double";
        d[13] = null;
        d[14] = null;
        d[15] = null;
        d[16] = null;
        d[17] = null;

        vret.add((Object) (d = new Object[18]));
        d[0] = "NUMERIC";
        d[1] = new Short((short) Types.NUMERIC);
        // Precision 18, with scale allowed from 0 to 18 in columns 13 and 14.
        d[2] = Integer.valueOf(18);
        d[3] = null;
        d[4] = null;
        d[5] = "precision,scale";
        d[6] = Integer.valueOf(DatabaseMetaData.typeNullable);
        d[7] = Boolean.FALSE;
        d[8] = new Short((short) DatabaseMetaData.typePredBasic);
        d[9] = Boolean.FALSE;
        d[10] = Boolean.FALSE;
        d[11] = Boolean.FALSE;
        d[12] = "Numeric column of width n with d decimal places";
        d[13] = new Short((short) 0);
        d[14] = new Short((short) 18);
        d[15] = null;
        d[16] = null;
        d[17] = null;

        vret.add((Object) (d = new Object[18]));
        d[0] = "DECIMAL";
        d[1] = new Short((short) Types.DECIMAL);
        d[2] = Integer.valueOf(18);
        d[3] = null;
        d[4] = null;
        d[5] = "precision,scale";
        d[6] = Integer.valueOf(DatabaseMetaData.typeNullable);
        d[7] = Boolean.FALSE;
        d[8] = new Short((short) DatabaseMetaData.typePredBasic);
        d[9] = Boolean.FALSE;
        d[10] = Boolean.FALSE;
        d[11] = Boolean.FALSE;
        d[12] = "Floating numeric column of  width n with d decimal places";
        d[13] = new Short((short) 0);
        d[14] = new Short((short) 18);
        d[15] = null;
        d[16] = null;
        d[17] = null;

        vret.add((Object) (d = new Object[18]));
        d[0] = "OTHER (Currency)";
        // Uses the type code 1112 outside java.sql.Types. The fixed-precision flag is true and the
        // scale is pinned at 4.
        d[1] = new Short((short) 1112);
        d[2] = Integer.valueOf(15);
        d[3] = null;
        d[4] = null;
        d[5] = null;
        d[6] = Integer.valueOf(DatabaseMetaData.typeNullable);
        d[7] = Boolean.FALSE;
        d[8] = new Short((short) DatabaseMetaData.typePredBasic);
        d[9] = Boolean.FALSE;
        d[10] = Boolean.TRUE;
        d[11] = Boolean.FALSE;
        d[12] = "Currency";
        d[13] = new Short((short) 4);
        d[14] = new Short((short) 4);
        d[15] = null;
        d[16] = null;
        d[17] = null;

        vret.add((Object) (d = new Object[18]));
        d[0] = "INTEGER";
        d[1] = new Short((short) Types.INTEGER);
        d[2] = Integer.valueOf(10);
        d[3] = null;
        d[4] = null;
        d[5] = null;
        d[6] = Integer.valueOf(DatabaseMetaData.typeNullable);
        d[7] = Boolean.FALSE;
        d[8] = new Short((short) DatabaseMetaData.typePredBasic);
        d[9] = Boolean.FALSE;
        d[10] = Boolean.FALSE;
        d[11] = Boolean.FALSE;
        d[12] = "Integer";
        d[13] = new Short((short) 0);
        d[14] = new Short((short) 0);
        d[15] = null;
        d[16] = null;
        d[17] = null;

        vret.add((Object) (d = new Object[18]));
        d[0] = "SMALLINT";
        d[1] = new Short((short) Types.SMALLINT);
        // Reports the same precision of 10 as INTEGER.
        d[2] = Integer.valueOf(10);
        d[3] = null;
        d[4] = null;
        d[5] = null;
        d[6] = Integer.valueOf(DatabaseMetaData.typeNullable);
        d[7] = Boolean.FALSE;
        d[8] = new Short((short) DatabaseMetaData.typePredBasic);
        d[9] = Boolean.FALSE;
        d[10] = Boolean.FALSE;
        d[11] = Boolean.FALSE;
        d[12] = "SMALLINT";
        d[13] = new Short((short) 0);
        d[14] = new Short((short) 0);
        d[15] = null;
        d[16] = null;
        d[17] = null;

        vret.add((Object) (d = new Object[18]));
        d[0] = "DATE";
        d[1] = new Short((short) Types.DATE);
        d[2] = Integer.valueOf(10);
        // Date and timestamp literals are wrapped in braces, the JDBC escape-literal delimiters.
        d[3] = "{";
        d[4] = "}";
        d[5] = null;
        d[6] = Integer.valueOf(DatabaseMetaData.typeNullable);
        d[7] = Boolean.FALSE;
        d[8] = new Short((short) DatabaseMetaData.typePredBasic);
        d[9] = null;
        d[10] = Boolean.FALSE;
        d[11] = null;
        d[12] = "Date";
        d[13] = null;
        d[14] = null;
        d[15] = null;
        d[16] = null;
        d[17] = null;

        vret.add((Object) (d = new Object[18]));
        d[0] = "TIMESTAMP";
        d[1] = new Short((short) Types.TIMESTAMP);
        d[2] = Integer.valueOf(19);
        d[3] = "{";
        d[4] = "}";
        d[5] = null;
        d[6] = Integer.valueOf(DatabaseMetaData.typeNullable);
        d[7] = Boolean.FALSE;
        d[8] = new Short((short) DatabaseMetaData.typePredBasic);
        d[9] = null;
        d[10] = Boolean.FALSE;
        d[11] = null;
        d[12] = "Timestamp";
        d[13] = new Short((short) 0);
        d[14] = new Short((short) 0);
        d[15] = null;
        d[16] = null;
        d[17] = null;

        vret.add((Object) (d = new Object[18]));
        d[0] = "LONGVARBINARY";
        d[1] = new Short((short) Types.LONGVARBINARY);
        d[2] = Integer.valueOf(Integer.MAX_VALUE);
        d[3] = null;
        d[4] = null;
        d[5] = null;
        d[6] = Integer.valueOf(DatabaseMetaData.typeNullable);
        d[7] = Boolean.TRUE;
        d[8] = new Short((short) DatabaseMetaData.typePredNone);
        d[9] = null;
        d[10] = Boolean.FALSE;
        d[11] = null;
        d[12] = "Binary Large Object";
        d[13] = null;
        d[14] = null;
        d[15] = null;
        d[16] = null;
        d[17] = null;

        vret.add((Object) (d = new Object[18]));
        d[0] = "VARBINARY";
        d[1] = new Short((short) Types.VARBINARY);
        d[2] = Integer.valueOf(254);
        d[3] = "'";
        d[4] = "'";
        // Binary types take a create parameter named "prefer length", up to 254.
        d[5] = "prefer length";
        d[6] = Integer.valueOf(DatabaseMetaData.typeNullable);
        d[7] = Boolean.TRUE;
        d[8] = new Short((short) DatabaseMetaData.typeSearchable);
        d[9] = null;
        d[10] = Boolean.FALSE;
        d[11] = null;
        d[12] = "Binary column of width n";
        d[13] = null;
        d[14] = null;
        d[15] = null;
        d[16] = null;
        d[17] = null;

        vret.add((Object) (d = new Object[18]));
        d[0] = "BINARY";
        d[1] = new Short((short) Types.BINARY);
        d[2] = Integer.valueOf(254);
        d[3] = "'";
        d[4] = "'";
        d[5] = "prefer length";
        d[6] = Integer.valueOf(DatabaseMetaData.typeNullable);
        d[7] = Boolean.TRUE;
        d[8] = new Short((short) DatabaseMetaData.typeSearchable);
        d[9] = null;
        d[10] = Boolean.FALSE;
        d[11] = null;
        d[12] = "Binary column of width n";
        d[13] = null;
        d[14] = null;
        d[15] = null;
        d[16] = null;
        d[17] = null;

        vret.add((Object) (d = new Object[18]));
        d[0] = "OTHER (OLE,n)";
        // Uses the type code 1114 outside java.sql.Types, with the same flags and scale 4 as the
        // currency row.
        d[1] = new Short((short) 1114);
        d[2] = Integer.valueOf(15);
        d[3] = null;
        d[4] = null;
        d[5] = null;
        d[6] = Integer.valueOf(DatabaseMetaData.typeNullable);
        d[7] = Boolean.FALSE;
        d[8] = new Short((short) DatabaseMetaData.typePredBasic);
        d[9] = Boolean.FALSE;
        d[10] = Boolean.TRUE;
        d[11] = Boolean.FALSE;
        d[12] = "OLE";
        d[13] = new Short((short) 4);
        d[14] = new Short((short) 4);
        d[15] = null;
        d[16] = null;
        d[17] = null;

        return vret;
    }

    /**
     * Returns four one-column rows in a fixed order. Three type names come from
     * Page.objectTypeName, and "SYSTEM TABLE" is a literal.
     */
    protected ObjectVector getTableTypes() throws SQLException {
        final ObjectVector rs = new ObjectVector(1);
        rs.add((Object) new Object[]{Page.objectTypeName(1)});
        rs.add((Object) new Object[]{"SYSTEM TABLE"});
        rs.add((Object) new Object[]{Page.objectTypeName(6)});
        rs.add((Object) new Object[]{Page.objectTypeName(5)});
        return rs;
    }

    /**
     * Opens the single database named by catalog and schema and asks BaseMetaData.collectKeyInfo
     * for index rows with task 3 and the unique flag. It then sorts the rows by indices 3, 6, 5
     * and 7.
     */
    protected ObjectVector getIndexInfo(String catalog, String other, String table, boolean unique, boolean approximate) throws SQLException {
        catalog = normalizeName(catalog);
        other = normalizeName(other);
        table = normalizeName(table);
        AccessDatabase database = null;
        try {
            final DataSource tempTableDef = resolvePath(this, catalog, other);
            // The handle stays open while collectKeyInfo runs and is released in the finally
            // block.
            database = openHandle(this, tempTableDef);
            final ObjectVector vindex = BaseMetaData.collectKeyInfo(3, unique, this, tempTableDef, catalog, other, table);
            for (int i = 0; i < vindex.size(); i++) {
                final Object[] index = (Object[]) vindex.get(i);
                // The first three columns are overwritten with the normalized arguments, so the
                // result shows the caller's names, including null where none was given.
                index[0] = catalog;
                index[1] = other;
                index[2] = table;
            }
            vindex.sortByColumns(new int[]{3, 6, 5, 7}, getCharsetName());
            return vindex;
        } finally {
            closeHandle(this, database);
        }
    }

    /**
     * Always returns an empty result.
     */
    protected ObjectVector getSuperTables(String DBStr, String paramA, String paramB) throws SQLException {
        return new ObjectVector(0);
    }

    /**
     * Builds best-row rows from the primary key. A table with no primary key gets the base class's
     * default row, or nothing when that is null. Each chosen key column gets an 8-column row:
     * scope, name, column details copied from getColumns, and a pseudo-column flag.
     */
    protected ObjectVector getBestRowIdentifier(String DBStr, String DBsetupStr, String tableName, int scope, boolean nullable) throws SQLException {
        final ObjectVector pkey = getPrimaryKeys(DBStr, DBsetupStr, tableName);
        final ObjectVector vBestRowId = new ObjectVector();
        if (pkey.size() == 0) {
            final Object[] row = getDefaultBestRowIdentifier(DBStr, DBsetupStr, tableName);
            if (row != null) vBestRowId.add((Object) row);
        } else {
            for (int i = 0; i < pkey.size(); i++) {
                final Object[] prow = (Object[]) pkey.get(i);
                // With one or two key columns every one is used; with more, only a column named
                // "_rowid_" is used. A key (A, B, _rowid_) therefore gives one row.
                if (pkey.size() <= 2 || "_rowid_".equals(prow[3])) {
                    final Object[] d = new Object[8];
                    d[1] = prow[3];
                    // "_rowid_" is reported as a temporary pseudo column; any other key column is
                    // reported with transaction scope and as a real column.
                    if ("_rowid_".equals(d[1])) {
                        d[0] = new Short((short) DatabaseMetaData.bestRowTemporary);
                        d[7] = new Short((short) DatabaseMetaData.bestRowPseudo);
                    } else {
                        d[0] = new Short((short) DatabaseMetaData.bestRowTransaction);
                        d[7] = new Short((short) DatabaseMetaData.bestRowNotPseudo);
                    }

                    // The key column name is passed as the column pattern, and a row is added only
                    // when exactly one column comes back.
                    final ObjectVector vcols = getColumns(DBStr, DBsetupStr, tableName, (String) d[1]);
                    if (vcols.size() == 1) {
                        final Object[] vcol = (Object[]) vcols.get(0);
                        // Indices 4 to 8 of the column row fill indices 2 to 6 of the best-row
                        // row.
                        d[2] = vcol[4];
                        d[3] = vcol[5];
                        d[4] = vcol[6];
                        d[5] = vcol[7];
                        d[6] = vcol[8];
                        vBestRowId.add((Object) d);
                    }
                }
            }
        }
        return vBestRowId;
    }

    /**
     * Always returns an empty result.
     */
    protected ObjectVector getVersionColumns(String catalog, String schemaPattern, String tableName) throws SQLException {
        return new ObjectVector(0);
    }

    /**
     * Rows are sorted by column 3, the column name, which getBestRowIdentifier reads.
     */
    protected ObjectVector getPrimaryKeys(String DBStr, String DBsetupStr, String tableName) throws SQLException {
        DBStr = normalizeName(DBStr);
        DBsetupStr = normalizeName(DBsetupStr);
        tableName = normalizeName(tableName);
        AccessDatabase database = null;
        try {
            final DataSource tempTableDef = resolvePath(this, DBStr, DBsetupStr);
            database = openHandle(this, tempTableDef);
            // Uses the same collectKeyInfo as getIndexInfo, with task 4 and the unique flag forced
            // true.
            final ObjectVector pkey = BaseMetaData.collectKeyInfo(4, true, this, tempTableDef, DBStr, DBsetupStr, tableName);
            for (int i = 0; i < pkey.size(); i++) {
                final Object[] key = (Object[]) pkey.get(i);
                // As in getIndexInfo, the first three columns echo the normalized arguments.
                key[0] = DBStr;
                key[1] = DBsetupStr;
                key[2] = tableName;
            }
            pkey.sortByColumns(new int[]{3}, getCharsetName());
            return pkey;
        } finally {
            closeHandle(this, database);
        }
    }

    /**
     * Reads the incoming relations of the named table from the opened database and sorts them by
     * indices 0, 1, 2 and 8.
     */
    protected ObjectVector getImportedKeys(String DBStr, String DBsetupStr, String tableName) throws SQLException {
        DBStr = normalizeName(DBStr);
        DBsetupStr = normalizeName(DBsetupStr);
        tableName = normalizeName(tableName);
        AccessDatabase database = null;
        try {
            database = openHandle(this, resolvePath(this, DBStr, DBsetupStr));
            final ObjectVector pkey = AccessDatabase.getIncomingRelations(DBStr, DBsetupStr, tableName, database, getOptions());
            // Sorting happens before the finally block releases the handle; the rows do not depend
            // on it afterwards.
            pkey.sortByColumns(new int[]{0, 1, 2, 8}, getCharsetName());
            return pkey;
        } finally {
            closeHandle(this, database);
        }
    }

    /**
     * Mirror of getImportedKeys for outgoing relations, sorted by indices 4, 5, 6 and 8.
     */
    protected ObjectVector getExportedKeys(String DB, String setup, String table) throws SQLException {
        DB = normalizeName(DB);
        setup = normalizeName(setup);
        table = normalizeName(table);
        AccessDatabase database = null;
        try {
            database = openHandle(this, resolvePath(this, DB, setup));
            final ObjectVector retvec = AccessDatabase.getOutgoingRelations(DB, setup, table, database, getOptions());
            retvec.sortByColumns(new int[]{4, 5, 6, 8}, getCharsetName());
            return retvec;
        } finally {
            closeHandle(this, database);
        }
    }

    /**
     * Always returns an empty result.
     */
    protected ObjectVector getUDTs(String DB, String setupStr, String paramA, String paramB, String paramC, String paramD) throws SQLException {
        return new ObjectVector(0);
    }

    /**
     * Always returns an empty result.
     */
    protected ObjectVector getSuperTypes(String catalog, String schemaPattern, String typeNamePattern, int[] judgeArray) throws SQLException {
        return new ObjectVector(0);
    }

    /**
     * A null or empty procedure pattern matches all procedures. Rows are sorted by schema and then
     * name, which are indices 1 and 2 as addProcedures builds them.
     */
    protected ObjectVector getProcedures(String DB, String setup, String procedureName) throws SQLException {
        DB = normalizeName(DB);
        setup = normalizeName(setup);
        procedureName = normalizeName(procedureName);
        if (procedureName == null || procedureName.length() == 0) procedureName = "%";
        final int[] perm = {1, 2 };
        return reorderColumns(listProcedures(this, getOptions().root, DB, setup, procedureName, getCharsetName()), perm, getCharsetName());
    }

    /**
     * Same walk as listTables, with procedure rows. The parameter named columnName carries the
     * charset name and is used to decode procedure names.
     */
    private static final ObjectVector listProcedures(AccessDatabaseMetaData metaData, DataSource definition, String catalog, String schemaPattern, String procedureNamePattern, String columnName) throws SQLException {
        final DataSource databaseDef = resolveCatalog(definition, catalog);
        // A missing catalog gives an empty result instead of an error.
        if (!databaseDef.exists()) return new ObjectVector(0);
        final ObjectVector rows = new ObjectVector(40);
        if (schemaPattern == null || schemaPattern.length() == 0) schemaPattern = "%";
        final ObjectVector vTableDef = new ObjectVector(10);
        final ObjectVector vCataName = new ObjectVector(10);
        collectDatabaseEntries(metaData, vTableDef, vCataName, null, databaseDef, schemaPattern, metaData.getAccessMode(), columnName);
        for (int i = 0; i < vTableDef.size(); i++) {
            final String schemaName = (String) vCataName.get(i);
            addProcedures(rows, metaData, (DataSource) vTableDef.get(i), catalog, schemaName, procedureNamePattern, columnName);
        }
        return rows;
    }

    /**
     * For each matching procedure entry that opens as a QueryDefinition, adds an 8-column row.
     * Index 3 holds the parameter count, index 5 holds 1 when there is a select statement and 0
     * otherwise, and index 6 holds the SQL text. Index 7 is 1 or 2, the values of
     * DatabaseMetaData.procedureNoResult and procedureReturnsResult.
     */
    private static final void addProcedures(ObjectVector rows, AccessDatabaseMetaData metaData, DataSource definition, String catalog, String schema, String procedureNamePattern, String columnName) throws SQLException {
        final CatalogName[] procedures = fetchTables(metaData, definition, procedureTypes);
        if (procedures == null) return;
        for (int i = 0; i < procedures.length; i++) {
            final String currProcedureName = procedures[i].getName(columnName);
            if (matchesPattern(currProcedureName, procedureNamePattern)) {
                // An SQLException while opening an entry is swallowed, and that procedure is left
                // out of the result.
                try {
                    final DataSource catalogDef = resolvePath(metaData, catalog, schema);
                    final Object obj = AccessTable2.openTable(metaData.getOptions().accessMode, catalogDef, currProcedureName, 6, metaData.getOptions());
                    if (obj instanceof QueryDefinition) {
                        final QueryDefinition procedure = (QueryDefinition) obj;
                        final Object[] row = new Object[8];
                        row[0] = catalog;
                        row[1] = schema;
                        row[2] = currProcedureName;
                        row[3] = new Short((short) procedure.parameterMetaData.getParameterCount());
                        row[4] = new Short((short) 0);
                        row[5] = new Short((short) (procedure.selectStatement == null ? 0 : 1));
                        row[6] = procedure.sql;
                        row[7] = new Short((short) (procedure.selectStatement == null ? 1 : 2));
                        rows.add((Object) row);
                    }
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * Finds a procedure by exact, case-insensitive name rather than by pattern. The first matching
     * name decides the result: it is returned if it opens as a QueryDefinition; otherwise, or if
     * opening throws, the loop stops and a "doesn't exist" error is thrown.
     */
    protected QueryDefinition getProcedureDefinition(String catalog, String schema, String procedureName) throws SQLException {
        final DataSource databaseDef = resolveCatalog(getOptions().root, catalog);
        if (!databaseDef.exists()) {
            throw SQLState.SQLException(new StringBuffer().append("Database ").append(databaseDef).append(" doesn't exist.")
                    .toString(), 212992);
        }
        // Names are listed from the resolved catalog, but the definition is opened from
        // resolvePath(catalog, schema).
        final CatalogName[] procedures = fetchTables(this, databaseDef, procedureTypes);
        if (procedures == null) {
            throw SQLState.SQLException(new StringBuffer().append("Stored procedure ").append(procedureName)
                    .append(" doesn't exist.").toString(), 212992);
        }
        for (int i = 0; i < procedures.length; i++) {
            final String currProcedureName = procedures[i].getName(getCharsetName());
            if (currProcedureName.equalsIgnoreCase(procedureName)) {
                try {
                    final DataSource catalogDef = resolvePath(this, catalog, schema);
                    final Object obj = AccessTable2.openTable(getOptions().accessMode, catalogDef, currProcedureName, 6, getOptions());
                    if (!(obj instanceof QueryDefinition)) {
                        break;
                    }
                    return (QueryDefinition) obj;
                } catch (SQLException e) {
                    break;
                }
            }
        }
        throw SQLState.SQLException(new StringBuffer().append("Stored procedure ").append(procedureName).append(" doesn't exist.")
                .toString(), 212992);
    }

    /**
     * The column name is normalized after the procedure pattern gets its "%" default; a null
     * column name is passed on as null.
     */
    protected ObjectVector getProcedureColumns(String DB, String setup, String procedureName, String columnName) throws SQLException {
        DB = normalizeName(DB);
        setup = normalizeName(setup);
        procedureName = normalizeName(procedureName);
        if (procedureName == null || procedureName.length() == 0) procedureName = "%";
        columnName = normalizeName(columnName);
        final int[] perm = {1, 2 };
        return reorderColumns(listProcedureColumns(this, getOptions().root, DB, setup, procedureName, columnName, getAccessMode(), getOptions()), perm, getCharsetName());
    }

    /**
     * Walks the database files like listProcedures and lets each matching QueryDefinition append
     * its own column rows through addColumnRows.
     */
    private static final ObjectVector listProcedureColumns(AccessDatabaseMetaData metaData, DataSource definition, String catalog, String schemaPattern, String procedureNamePattern, String columnName, int openMode, OpenOptions driver) throws SQLException {
        final DataSource databaseDef = resolveCatalog(definition, catalog);
        final ObjectVector rows = new ObjectVector(40);
        if (schemaPattern == null || schemaPattern.length() == 0) schemaPattern = "%";

        final ObjectVector vTableDef = new ObjectVector(10);
        final ObjectVector vCataName = new ObjectVector(10);
        collectDatabaseEntries(metaData, vTableDef, vCataName, null, databaseDef, schemaPattern, driver.accessMode, driver.encoding);
        for (int i = 0; i < vTableDef.size(); i++) {
            addProcedureColumns(rows, metaData, (DataSource) vTableDef.get(i), catalog, (String) vCataName.get(i), procedureNamePattern, columnName);
        }
        return rows;
    }

    /**
     * The parameter named tableName is the procedure name pattern; entries that fail to open are
     * skipped silently.
     */
    private static final void addProcedureColumns(ObjectVector rows, AccessDatabaseMetaData metaData, DataSource definition, String catalog, String schema, String tableName, String columnName) throws SQLException {
        final CatalogName[] tables = fetchTables(metaData, definition, procedureTypes);
        if (tables == null) return;
        for (int i = 0; i < tables.length; i++) {
            final String currTableName = tables[i].getName(metaData.getCharsetName());
            if (matchesPattern(currTableName, tableName)) {
                try {
                    final DataSource catalogDef = resolvePath(metaData, catalog, schema);
                    final Object obj = AccessTable2.openTable(metaData.getOptions().accessMode, catalogDef, currTableName, 6, metaData.getOptions());
                    if (obj instanceof QueryDefinition) {
                        final QueryDefinition vn = (QueryDefinition) obj;
                        vn.addColumnRows(rows, catalog, schema, currTableName, columnName);
                    }
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * Opens one database only long enough to read the names of the requested kinds; the returned
     * array is used after the handle is back in the pool. Callers treat a null result as "none".
     */
    private static final CatalogName[] fetchTables(AccessDatabaseMetaData metaData, DataSource definition, String[] procedures) throws SQLException {
        AccessDatabase database = null;
        try {
            database = openHandle(metaData, definition);
            final CatalogName[] tables = database.lookupTables(procedures, metaData.getCharsetName());
            return tables;
        } finally {
            closeHandle(metaData, database);
        }
    }

    /**
     * Every open uses the connection's access mode and options together with the shared static
     * openMode.
     */
    private static final AccessDatabase openHandle(AccessDatabaseMetaData metaData, DataSource definition) throws SQLException {
        Object object = null;
        return AccessDatabase.open(metaData.getAccessMode(), definition, openMode, metaData.getOptions());
    }

    /**
     * Accepts null so finally blocks can call it even when openHandle failed; the handle goes back
     * to the pool with the configured release option.
     */
    private static final void closeHandle(final AccessDatabaseMetaData metaData, final AccessDatabase d) throws SQLException {
        if (d != null) {
            d.returnToPool(openMode, metaData.getOptions().releaseOption);
        }
    }

    /**
     * Given schema "sales" and table "mdb", the table becomes "sales.mdb" and the schema null, so
     * the file is found from the table name. The resolved path must exist or an error is thrown.
     */
    protected DataSource resolveDatabase(ColumnMeta cm) throws SQLException {
        // "schema"."MDB" written as a file name is folded into the table name
        if (cm.getSchemaName() != null && ByteUtil.indexOf((Object[]) extensions, (Object) cm.getTableName().toUpperCase()) >= 0) {
            cm.setTableName(new StringBuffer().append(cm.getSchemaName()).append(".").append(cm.getTableName()).toString());
            cm.setSchemaName(null);
        }
        final DataSource dd = buildDatabasePath(cm);
        if (!dd.exists()) throw SQLState.SQLException(new StringBuffer().append("Database ").append(dd).append(" doesn't exist.").toString(), 212992);
        return dd;
    }

    /**
     * Joins database and pathSetup with '/' and resolves the result under the root. With no path,
     * the root must be a single file; with a path, the root must be a directory. A path containing
     * a dot after its first character is tried first as written. Otherwise each extension is tried
     * in order, and the first existing file is returned.
     */
    protected static final DataSource resolvePath(final AccessDatabaseMetaData metaData, final String database, final String pathSetup) throws SQLException {
        final StringBuffer p = new StringBuffer(64);
        if (database != null) {
            p.append(database);
            p.append('/');
        }
        if (pathSetup != null) {
            p.append(pathSetup);
            p.append('/');
        }
        // Drops the trailing '/', so database "data" and pathSetup "sales" give "data/sales".
        if (p.length() > 0) p.setLength(p.length() - 1);
        final String pathName = p.toString();
        DataSource dd = metaData.getOptions().root;
        if (pathName.length() == 0) {
            if (dd.isDirectory()) {
                throw SQLState.SQLException("Please use \"databasename\".\"tablename\" to assign the operating table", 249856);
            }
        } else {
            if (dd.isFile()) throw SQLState.SQLException("Please assign the operating table name directly", 249856);
            final DataSource root = dd;
            boolean dot_test = true;
            // A dot at index 0 does not count; "sales.mdb" is first resolved with no extension
            // added.
            if (pathName.indexOf('.') > 0) {
                dd = root.resolve(pathName, null);
                if (dd.isFile()) dot_test = false;
            }
            // When the dotted name is not a file, the extensions are still tried and are added
            // onto the dotted name.
            if (dot_test) for (int i = 0; i < metaData.extensions.length; i++) {
                dd = root.resolve(pathName, metaData.extensions[i]);
                if (dd.isFile()) return dd;
            }
        }
        // When no candidate is a file, the last candidate tried is returned, and callers such as
        // resolveDatabase check whether it exists.
        return dd;
    }


    /**
     * openTable yields either a table or a query definition. A table is wrapped in an AccessTable,
     * reusing a held statement when heldStatement returns one, and registered through
     * holdStatement. A query is opened as a view only when it has a select statement and no
     * parameters; otherwise an error calls it a stored procedure.
     */
    protected SessionContext openTable(final Transaction conn, final DataSource dd , final ColumnMeta cm, final int mode, final int expectedCount, final boolean aggregate) throws SQLException {
        Object o = AccessTable2.openTable(getAccessMode(), dd, cm.getTableName(), mode, getOptions());
        if (o instanceof AccessTable2) {
            Statement2 statement = heldStatement(dd, cm, mode, o);
            return holdStatement(dd, cm, mode, statement == null ? new AccessTable(conn, (AccessTable2) o, cm, mode, getAccessMode(), getOptions(), expectedCount, aggregate)
                    : new AccessTable(statement, cm.getTableName(), mode, getAccessMode(), getOptions(), expectedCount, aggregate));
        } else {
            final QueryDefinition viewDef = (QueryDefinition) o;
            if (viewDef.selectStatement == null || viewDef.parameterMetaData.getParameterCount() > 0) throw SQLState.SQLException(new StringBuffer().append(cm.getTableName()).append(" is a stored procedure, not a view").toString(), 147456);
            return QueryViews.open(this, cm, viewDef);
        }
    }

    /**
     * The connection must be a Statement2, and the SQL text takes the place of the table name.
     */
    protected SessionContext openRecordSet(final DbConnection conn, final String sql, final int mode, final int expectedCount, final boolean aggregate) throws SQLException {
        return new AccessTable((Statement2) conn, sql, mode, getAccessMode(), getOptions(), expectedCount, aggregate);
    }

    /**
     * Builds "catalog/schema/" from the ColumnMeta, removes the trailing '/', and resolves it. For
     * example, schema "sales" with current catalog "data" becomes "data/sales" when prefixLength
     * reports -1.
     */
    private DataSource buildDatabasePath(final ColumnMeta cm) throws SQLException {
        final StringBuffer p = new StringBuffer(64);
        if (cm.getCatalogName() != null) {
            p.append(cm.getCatalogName());
            p.append('/');
        }
        if (cm.getSchemaName() != null) {
            p.append(cm.getSchemaName());
            p.append('/');
        }
        // When the connection has a current catalog and DataSource.prefixLength reports -1
        // for the path, the catalog is put in front. The '/' is inserted first and the catalog
        // second, so the result reads catalog, '/', rest.
        if (getCatalog() != null && DataSource.prefixLength(p.toString()) == -1) {
            p.insert(0, '/');
            p.insert(0, getCatalog());
        }
        String pathName = null;
        // An empty buffer leaves pathName null, so resolvePath works from the root alone.
        if (p.length() > 1) {
            p.setLength(p.length() - 1);
            pathName = p.toString();
        }
        return resolvePath(this, pathName, null);
    }

    /**
     * Opens the database named by cmDatabase, passes the rows and options to
     * AccessDatabase.createTable, and returns its count; the handle is released in the finally
     * block.
     */
    protected int updateRows(final boolean sync , final ColumnMeta cmDatabase, final ObjectVector modifyRows, final int[][] options) throws SQLException {
        AccessDatabase d = null;
        try {
            final DataSource dd = buildDatabasePath(cmDatabase);
            d = openHandle(this, dd);
            return d.createTable(sync, cmDatabase, modifyRows, options, getOptions());
        } finally {
            closeHandle(this, d);
        }
    }

    /**
     * Always throws.
     */
    protected int createTableFromStream(boolean replace, ColumnMeta cm, java.io.InputStream in) throws SQLException {
        throw SQLState.SQLException(new StringBuffer().append("Now HXTT Access doesn't support creat table from inputstream."
                ).toString(), 40960);
    }

    /**
     * Opens the database named by cm's catalog and schema, hands over the replace flag and returns
     * the resulting count; the handle always goes back to the pool.
     */
    protected int createTable(boolean replace, ColumnMeta cm) throws SQLException {
        AccessDatabase d = null;
        try {
            final DataSource dd = buildDatabasePath(cm);
            d = openHandle(this, dd);
            return d.dropTable(replace, cm, getAccessMode(), getOptions());
        } finally {
            closeHandle(this, d);
        }
    }

    /**
     * Always throws.
     */
    protected int truncateTable(boolean has , ColumnMeta cm) throws SQLException {
        throw SQLState.SQLException(new StringBuffer().append("Now HXTT Access doesn't support truncate table.").toString(), 40960);
    }

    /**
     * The SlotMap of changes goes to AccessDatabase.alterTable for the table named by cm.
     */
    protected int updateTable(final ColumnMeta cm, final SlotMap updates) throws SQLException {
        AccessDatabase d = null;
        try {
            final DataSource dd = buildDatabasePath(cm);
            d = openHandle(this, dd);
            return d.alterTable(cm, updates, getAccessMode(), getOptions());
        } finally {
            closeHandle(this, d);
        }
    }

    /**
     * Creates "<name>.<extensions[0]>" under the root by copying a bundled template into it, for
     * example "sales" with "MDB" gives "sales.MDB". The file must lie inside the root. An existing
     * non-empty file returns 0 when has is set and raises an error otherwise, while an existing
     * empty file is overwritten. Success returns 1.
     */
    protected int createDatabase(final boolean has, final String database) throws SQLException {
        final String dbstr = normalizeName(database);
        final String fileName = new StringBuffer().append(dbstr).append(".").append(extensions[0]).toString();
        if (fileName != null && fileName.length() > 0) {
            final DataSource dbfile = getOptions().root.resolve(fileName);
            // A name that resolves outside the root skips creation and ends in the invalid-name
            // error.
            if (getOptions().root.contains(dbfile)) {
                if (dbfile.exists() && dbfile.length() > 0L) {
                    if (has) return 0;
                    throw SQLState.SQLException(new StringBuffer().append("Failed to create database ").append(fileName).append(" since it exists.").toString(), 249856);
                }
                try {
                    final DataSource database_dir = dbfile.getParent();
                    // Missing parent directories are created; the SQLException thrown on failure
                    // is caught by the catch below and replaced by the generic failure message.
                    if (!database_dir.exists() && !database_dir.mkdirs()) {
                        throw SQLState.SQLException(new StringBuffer().append("Failed to create directory ").append(database_dir).toString(), 393216);
                    }
                    // Absent, the property defaults to the standard template. Only a value equal,
                    // ignoring case, to the one alternative literal selects the other template
                    // resource.
                    String versionNumber = connectionInfo.properties.getProperty("versionNumber");
                    if (versionNumber == null) versionNumber = "JET4";
                    String uriRes = "JET4";
                    if (versionNumber.equalsIgnoreCase("JET3")) uriRes = "JET3";
                    // the new database is a copy of the bundled empty template
                    final InputStream ia = getClass().getResourceAsStream(uriRes);
                    try {
                    DataStore ra = DataStoreFactory.open(dbfile, 1, getOptions().accessMode, getOptions());
                    try {
                        // The whole template is written starting at offset 0.
                        ra.copyFrom(0L, ia);
                    } finally {
                        // The inner finally releases the store before the outer finally closes the
                        // template stream.
                        ra.release();
                        ra = null;
                    }
                    } finally {
                        ia.close();
                    }
                    return 1;
                } catch (Exception e) {
                    throw SQLState.SQLException(new StringBuffer().append("Failed to create database ").append(fileName).append(".").toString(), 249856);
                }
            }
        }
        throw SQLState.SQLException(new StringBuffer().append("Failed to create database ").append(fileName).append(" since it is an invalid database name.").toString(), 249856);
    }

    /**
     * Steps run in order: open the database, look up the table by name in the table encoding, open
     * its definition, and ask createIndexes to prepare the indexes. A negative result returns 0
     * without going further. Otherwise the shared table is acquired to confirm it is a plain
     * table, and writeIndexes stores the indexes.
     */
    protected int createIndex(boolean has, final ColumnMeta cm, final String database, final boolean unique, final IndexDefinition[] ikv) throws SQLException {
        SessionContext d = null;
        AccessDatabase d2 = null;
        try {
            d2 = openHandle(this, buildDatabasePath(cm));
            final CatalogName dt = d2.findTable(cm.getTableName(), connectionInfo.tableEncoding, false);
            if (dt == null) throw SQLState.SQLException(new StringBuffer().append("Failed to create index in ").append(cm.getTableName()).append(" because it doesn't exists.").toString(), 212992);
            final TableDefinition2 vTable2 = d2.openTable(dt, connectionInfo.tableEncoding);
            if (d2.createIndexes(has, cm, vTable2, ikv, getOptions()) < 0) return 0;
            // Acquiring the shared table is also what lets the finally block close it so that
            // later users reopen it with the new indexes.
            d = acquireTable(3, cm, 1, 0, false);
            if (!(d instanceof AccessTable)) throw SQLState.SQLException("You can't create index for VIEW or LINKED TABLE.", 393216);
            return d2.writeIndexes(has, cm, vTable2, dt, unique, ikv, getOptions());
        } finally {
            KeyUtil.release(d, -1);
            // the shared table predates the new indexes: it is opened anew when next used
            if (d instanceof AccessTable) ((AccessTable) d).getTable().close();
            closeHandle(this, d2);
        }
    }

    /**
     * Acquires the table first and rejects views and linked tables. It then opens the database
     * using the acquired table's own catalog and schema as the ColumnMeta, and lets dropIndexes
     * remove the named indexes.
     */
    protected int dropIndex(boolean has, final ColumnMeta cm, final String database, final ObjectVector indexes) throws SQLException {
        SessionContext d = null;
        AccessDatabase d2 = null;
        try {
            d = acquireTable(4, cm, 1, 0, false);
            if (!(d instanceof AccessTable)) throw SQLState.SQLException("You can't drop index for VIEW or LINKED TABLE.", 393216);
            d2 = openHandle(this, buildDatabasePath(d));
            return d2.dropIndexes(has, cm, indexes, getOptions());
        } finally {
            KeyUtil.release(d, -1);
            // the shared table still holds the dropped indexes: it is opened anew when next used
            if (d instanceof AccessTable) ((AccessTable) d).getTable().close();
            closeHandle(this, d2);
        }
    }

    /**
     * Acquires the table and reindexes it through the open database. Unlike createIndex and
     * dropIndex, it does not close the shared table afterwards.
     */
    protected int addIndex(ColumnMeta cm, final ObjectVector indexes) throws SQLException {
        SessionContext d = null;
        AccessDatabase d2 = null;
        try {
            d = acquireTable(0x86, cm, 3, 0, false);
            if (!(d instanceof AccessTable)) throw SQLState.SQLException("You can't create index for VIEW or LINKED TABLE.", 393216);
            d2 = openHandle(this, buildDatabasePath(d));
            // The open table, its name and the index list go to reindex together, so it works on
            // the same table object the session holds.
            return d2.reindex(((AccessTable) d).getTable(), d.getTableName(), indexes, 3, getAccessMode(), getOptions());
        } finally {
            KeyUtil.release(d, -1);
            closeHandle(this, d2);
        }
    }

    /**
     * Always throws.
     */
    protected int packTable(SessionContext d1) throws SQLException {
        throw SQLState.SQLException(new StringBuffer().append("Now HXTT Access doesn't support pack table.").toString(), 393216);
    }

    protected int dropTable(boolean has, ColumnMeta cm) throws SQLException {
        return 0;
    }
}
