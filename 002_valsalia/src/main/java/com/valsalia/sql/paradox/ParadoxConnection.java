package com.valsalia.sql.paradox;

import com.valsalia.global.ObjectVector;
import com.valsalia.global.SQLState;
import com.valsalia.global.SlotMap;
import com.valsalia.global.VectorList;
import com.valsalia.sql.BaseMetaData;
import com.valsalia.sql.IndexDefinition;
import com.valsalia.sql.SessionContext;
import com.valsalia.sql.Transaction;
import com.valsalia.sql.common.ColumnMeta;
import com.valsalia.sql.common.ConnectionInfo;
import com.valsalia.storage.DataSource;
import com.valsalia.storage.OpenOptions;

import java.sql.SQLException;
import java.util.Properties;

/**
 * The connection of the Paradox driver: the root is a folder of .DB tables, and a catalog is a
 * folder under it. Opening the connection registers the process in the folder's PDOXUSRS.NET,
 * which every connection on that folder shares.
 */
public class ParadoxConnection extends BaseMetaData {
    private static final String[] extensions = {"DB"};
    /** The registration in PDOXUSRS.NET, kept while the connection is open. */
    private UserNetFile userNetFile;

    public ParadoxConnection(OpenOptions options, Properties info, ConnectionInfo driver) throws SQLException {
        super(options, info, driver);
        initExtensions(options, extensions);
        // rows are locked by the one lock type the tables know (ParadoxTable2.regionStart)
        if (options.lockMode == 0) options.lockMode = 4096;
    }

    public void open(int mode, BaseMetaData owner) throws SQLException {
        super.open(mode, owner);
        if (getOptions().root.isDirectory()) userNetFile = UserNetFile.open(getOptions(), getOptions().root);
    }

    public void close() throws SQLException {
        super.close();
        userNetFile = null;
    }

    protected String getDriverName() {
        return ParadoxDriver.getVersion();
    }

    /** The .DB files of a catalog whose base names match the pattern, sorted by name. */
    protected ObjectVector getTables(String catalog, String schemaPattern, String tableName, String[] types, String charset) throws SQLException {
        catalog = normalizeName(catalog);
        tableName = normalizeName(tableName);
        ObjectVector rows = new ObjectVector();
        boolean tables = types == null;
        for (int i = 0; types != null && i < types.length; i++) tables |= "TABLE".equalsIgnoreCase(types[i]);
        DataSource database = resolveCatalog(getOptions().root, catalog);
        String[] names = tables && database.isDirectory() ? database.listNames() : null;
        for (int i = 0; names != null && i < names.length; i++) {
            DataSource file = database.resolve(names[i]);
            if (file.isFile() && extensions[0].equalsIgnoreCase(file.getExtension()) && matchesPattern(file.getBaseName(), tableName))
                rows.add(new Object[]{catalog, null, file.getBaseName(), "TABLE", null, null, null, null, null, null});
        }
        rows.sortByColumns(new int[]{2}, getCharsetName());
        return rows;
    }

    protected ObjectVector getTableTypes() throws SQLException {
        ObjectVector rows = new ObjectVector(1);
        rows.add(new Object[]{"TABLE"});
        return rows;
    }

    protected ObjectVector getColumns(String catalog, String schemaPattern, String tableName, String columnName) throws SQLException {
        ObjectVector tables = getTables(catalog, schemaPattern, tableName, null, null);
        ObjectVector rows = new ObjectVector();
        for (int i = 0; i < tables.size(); i++) {
            Object[] table = (Object[]) tables.get(i);
            collectTableInfo(1, rows, this, resolveCatalog(getOptions().root, (String) table[0]), (String) table[0], null, (String) table[2], normalizeName(columnName));
        }
        return rows;
    }

    /** The rows of the table's secondary indexes, sorted by NON_UNIQUE, TYPE, INDEX_NAME and ORDINAL_POSITION. */
    protected ObjectVector getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        return keyInfo(3, unique, catalog, schema, table, new int[]{3, 6, 5, 7});
    }

    /** The primary key's columns, sorted by COLUMN_NAME. */
    protected ObjectVector getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        return keyInfo(4, true, catalog, schema, table, new int[]{3});
    }

    private ObjectVector keyInfo(int kind, boolean unique, String catalog, String schema, String table, int[] order) throws SQLException {
        catalog = normalizeName(catalog);
        table = normalizeName(table);
        ObjectVector rows = collectKeyInfo(kind, unique, this, resolveCatalog(getOptions().root, catalog), catalog, schema, table);
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = (Object[]) rows.get(i);
            row[0] = catalog;
            row[1] = schema;
            row[2] = table;
        }
        rows.sortByColumns(order, getCharsetName());
        return rows;
    }

    /** The .DB file of a referenced table. */
    private DataSource tableFile(ColumnMeta table) throws SQLException {
        return resolveDatabase(table).resolve(normalizeName(table.getTableName()), extensions[0]);
    }

    /**
     * CREATE TABLE: a Paradox 7 table (file version 12) of 2048-byte blocks, with its .MB file
     * when it has memo or blob columns, its primary index on the leading key columns (keys[0])
     * and a secondary index for each unique column (keys[1]).
     */
    protected int updateRows(boolean ifNotExists, ColumnMeta table, ObjectVector columns, int[][] keys) throws SQLException {
        VectorList specs = new VectorList(columns.size());
        specs.addAll(columns);
        return ParadoxTable2.createTable(ifNotExists, tableFile(table), specs, keys, (byte) 12, 2048, getAccessMode(), getOptions());
    }

    /** DROP TABLE: the table with its .MB and index files. */
    protected int createTable(boolean ifExists, ColumnMeta table) throws SQLException {
        return ParadoxTable.dropTable(ifExists, tableFile(table), getAccessMode(), getOptions());
    }

    protected int updateTable(ColumnMeta table, SlotMap changes) throws SQLException {
        return ParadoxTable.alterTable(tableFile(table), changes, getAccessMode(), getAccessMode(), getOptions());
    }

    /**
     * CREATE INDEX: the index files in the table's block size, filled from its records. Paradox
     * needs the primary key named in the same statement (a PRIMARY KEY part); an existing primary
     * index named so is kept.
     */
    protected int createIndex(boolean ifNotExists, ColumnMeta table, String database, boolean unique, IndexDefinition[] keys) throws SQLException {
        ParadoxTable opened = (ParadoxTable) acquireTable(1, table, 1, 0, true);
        try {
            ParadoxTable2 file = opened.getTableFile();
            return ParadoxIndexHelper.createIndex(true, file, table.getTableName(), database, unique, keys, file.getTableInfo().blockSize, getAccessMode(), getOptions(), getCharsetName());
        } finally {
            opened.close(-1);
        }
    }

    /** TRUNCATE TABLE: the records, memo values and index entries go, the files stay. */
    protected int truncateTable(boolean ifExists, ColumnMeta table) throws SQLException {
        return ParadoxTable.truncateTable(ifExists, tableFile(table), getAccessMode(), getOptions());
    }

    /**
     * DROP INDEX: each index named by its file (the .Xnn of a secondary index with its .Ynn, or
     * the .PX); no names drop them all.
     */
    protected int dropIndex(boolean ifExists, ColumnMeta table, String database, ObjectVector names) throws SQLException {
        int dropped = 0;
        for (int i = 0; i < (names == null ? 1 : names.size()); i++)
            dropped += ParadoxTable2.dropIndex(tableFile(table), ifExists, names == null ? null : (String) names.get(i), null, getAccessMode(), getOptions());
        return dropped;
    }

    /**
     * A table is the .DB file of its name in the database folder; it is opened writable, with its
     * indexes, so that any change of a statement keeps the index files in step.
     */
    protected SessionContext openTable(Transaction transaction, DataSource database, ColumnMeta table, int mode, int expectedCount, boolean aggregate) throws SQLException {
        DataSource file = database.resolve(normalizeName(table.getTableName()), extensions[0]);
        if (!file.isFile()) throw SQLState.SQLException("Table " + table + " doesn't exist.", 212992);
        return new ParadoxTable(transaction, file, table, mode, getAccessMode(), getOptions(), expectedCount, true);
    }
}
