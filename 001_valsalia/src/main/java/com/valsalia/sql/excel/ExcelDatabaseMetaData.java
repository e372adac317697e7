package com.valsalia.sql.excel;

import com.valsalia.global.ObjectList;
import com.valsalia.global.ObjectVector;
import com.valsalia.global.SQLState;
import com.valsalia.global.SlotMap;
import com.valsalia.sql.BaseMetaData;
import com.valsalia.sql.ConversionOptions;
import com.valsalia.sql.FormatContext;
import com.valsalia.sql.SessionContext;
import com.valsalia.sql.Statement2;
import com.valsalia.sql.Transaction;
import com.valsalia.sql.common.ColumnMeta;
import com.valsalia.sql.common.ConnectionInfo;
import com.valsalia.sql.common.SqlTypeNames;
import com.valsalia.storage.DataSource;
import com.valsalia.storage.DataStoreFactory;
import com.valsalia.storage.OpenOptions;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * The Excel connection. Each workbook under the root is a catalog: the .xls files of a folder or
 * an archive, or the one .xls the URL names. Its sheets are the tables, and a sheet's columns take
 * their names from the header row (firstRowHasNames, 1-based, 0 for none) or else their letters.
 */
public class ExcelDatabaseMetaData extends BaseMetaData {
    /** The types a column can take, each with its precision. */
    private static final int[][] types = {{Types.BIT, 1}, {Types.INTEGER, 10}, {Types.BIGINT, 19}, {Types.DOUBLE, 15}, {Types.VARCHAR, 255},
            {Types.LONGVARCHAR, 32767}, {Types.DATE, 10}, {Types.TIME, 8}, {Types.TIMESTAMP, 19}};

    /** The header row, 1-based; 0 when the first row holds data. The property "firstRowHasNames=false" sets 0. */
    protected int firstRowHasNames = 1;
    private final FormatContext typeOptions = new ConversionOptions();
    /** The workbooks whose sheets this connection opened. */
    private final Set<Database> workbooks = new HashSet<Database>();

    public ExcelDatabaseMetaData(OpenOptions options, Properties info, ConnectionInfo driver) throws SQLException {
        super(options, info, driver);
        if (info != null && "false".equalsIgnoreCase(info.getProperty("firstRowHasNames"))) firstRowHasNames = 0;
        initExtensions(options, new String[]{"XLS"});
    }

    protected String getDriverName() {
        return ExcelDriver.getVersionName();
    }

    /** Column names are kept in the case they are written in. */
    protected int getNameCase() {
        return 0;
    }

    /** A sheet is in a workbook: a table named without one in a folder is found nowhere. */
    protected DataSource resolveDatabase(ColumnMeta table) throws SQLException {
        DataSource book = super.resolveDatabase(table);
        if (book.isDirectory()) throw SQLState.SQLException("Failed to find table " + table.getTableName() + " in database " + book.getPath() + ": name its workbook.", 212992);
        return book;
    }

    /**
     * Opens a sheet of a workbook for a statement: its pooled ExcelTable, held at the lock level,
     * with the pseudo columns RECNO() and _rowid_.
     */
    protected SessionContext openTable(Transaction transaction, DataSource database, ColumnMeta table, int mode, int expectedCount, boolean aggregate) throws SQLException {
        ExcelTable sheet = ExcelTable.openTable(getAccessMode(), database, table.getTableName(), this, mode, getOptions());
        workbooks.add(sheet.file);
        Statement2 statement = heldStatement(database, table, mode, sheet);
        return holdStatement(database, table, mode, statement == null ? new ExcelResultSet(transaction, sheet, table, 0, mode, getAccessMode(), getOptions(), expectedCount, true)
                : new ExcelResultSet(statement, table.getTableName(), 0, mode, getAccessMode(), getOptions(), expectedCount, true));
    }

    /** The committed changes reach the workbook files. */
    protected void commitStatement() throws SQLException {
        super.commitStatement();
        for (Database book : workbooks) book.saveState();
    }

    /** What was not committed is undone, and the workbooks are saved. */
    public void close() throws SQLException {
        boolean open = !isClosed();
        super.close();
        if (open) for (Database book : workbooks) book.saveState();
    }

    /** CREATE TABLE: a new sheet with a header row of the column names. */
    protected int updateRows(boolean ifNotExists, ColumnMeta table, ObjectVector columns, int[][] keys) throws SQLException {
        Database book = Database.openDatabase(getAccessMode(), resolveDatabase(table), 1, getOptions());
        try {
            ObjectList definitions = new ObjectList();
            definitions.addAll(columns);
            return book.createTable(ifNotExists, table, definitions, keys, getOptions(), this);
        } finally {
            release(book);
        }
    }

    /** DROP TABLE: the sheet is removed. */
    protected int createTable(boolean ifExists, ColumnMeta table) throws SQLException {
        Database book = Database.openDatabase(getAccessMode(), resolveDatabase(table), 1, getOptions());
        try {
            return book.dropTable(ifExists, table, getAccessMode(), getOptions(), this);
        } finally {
            release(book);
        }
    }

    /** ALTER TABLE: columns added, altered, dropped or renamed in the sheet, or the sheet renamed. */
    protected int updateTable(ColumnMeta table, SlotMap changes) throws SQLException {
        Database book = Database.openDatabase(getAccessMode(), resolveDatabase(table), 1, getOptions());
        try {
            return book.alterTable(table, changes, getOptions(), this);
        } finally {
            release(book);
        }
    }

    /** A changed definition is saved at once. */
    private static void release(Database book) throws SQLException {
        try {
            book.saveState();
        } finally {
            book.unlock(1, -1);
        }
    }

    protected FormatContext getTypeOptions() {
        return typeOptions;
    }

    /** The catalogs: the .xls files of the root folder or archive, or the root workbook itself. */
    private ObjectVector workbookNames() throws SQLException {
        DataSource root = getOptions().root;
        ObjectVector names = new ObjectVector();
        if (!root.isDirectory()) names.add(root.getName());
        else for (String name : root.listNames()) {
            if (name.toUpperCase().endsWith(".XLS")) names.add(name);
        }
        return names;
    }

    private static XlsCompoundFile load(DataSource book, OpenOptions options) throws SQLException {
        XlsCompoundFile file = new XlsCompoundFile();
        file.load(DataStoreFactory.openBuffered(book, 6, 4096, options, 4096), options.charset);
        return file;
    }

    /**
     * Calls back once for each sheet whose name matches, in the workbooks of the catalog (all
     * of them for a null catalog).
     */
    private void forEachSheet(String catalog, String tablePattern, SheetVisitor visitor) throws SQLException {
        catalog = normalizeName(catalog);
        tablePattern = normalizeName(tablePattern);
        DataSource root = getOptions().root;
        for (Object book : workbookNames()) {
            if (catalog != null && !catalog.equalsIgnoreCase((String) book)) continue;
            XlsCompoundFile file = load(root.isDirectory() ? root.resolve((String) book) : root, getOptions());
            try {
                BiffWorkbook workbook = file.getWorkbook();
                for (String sheet : workbook.getSheetNames()) {
                    if (matchesPattern(sheet, tablePattern)) visitor.visit((String) book, sheet, workbook.findSheet(sheet, getCharsetName()));
                }
            } finally {
                file.close();
            }
        }
    }

    private interface SheetVisitor {
        void visit(String catalog, String name, SheetBuffer sheet) throws SQLException;
    }

    protected ObjectVector getCatalogs() throws SQLException {
        ObjectVector rows = new ObjectVector();
        for (Object book : workbookNames()) rows.add(new Object[]{book});
        return rows;
    }

    protected ObjectVector getTableTypes() {
        ObjectVector rows = new ObjectVector(1);
        rows.add(new Object[]{"TABLE"});
        return rows;
    }

    protected ObjectVector getTables(String catalog, String schemaPattern, String tableName, String[] tableTypes, String charset) throws SQLException {
        final ObjectVector rows = new ObjectVector();
        boolean tables = tableTypes == null;
        for (int i = 0; !tables && i < tableTypes.length; i++) tables = "TABLE".equalsIgnoreCase(tableTypes[i]);
        if (tables) forEachSheet(catalog, tableName, (book, name, sheet) -> rows.add(new Object[]{book, null, name, "TABLE", null, null, null, null, null, null}));
        return rows;
    }

    /** A column's type is guessed from its cells; the header row does not count. */
    protected ObjectVector getColumns(String catalog, String schemaPattern, String tableName, final String columnName) throws SQLException {
        final ObjectVector rows = new ObjectVector();
        forEachSheet(catalog, tableName, (book, name, sheet) -> {
            for (int c = 0; c < sheet.getColumnCount(); c++) {
                String column = null;
                Cell header = firstRowHasNames > 0 ? sheet.getCell(firstRowHasNames - 1, c) : null;
                if (header != null && (header.getValue() instanceof String || header.getValue() instanceof java.util.Date)) column = header.getValue().toString();
                if (column == null) column = ColumnLetters.nameOf(c);
                if (!matchesPattern(column, normalizeName(columnName))) continue;
                ColumnDescriptor d = new ColumnDescriptor(c);
                d.setType(Types.VARCHAR);
                d.setPrecision(255);
                sheet.resolveColumnType(d, 0, firstRowHasNames, typeOptions);
                rows.add(new Object[]{book, null, name, column, d.getType(), SqlTypeNames.getName(d.getType(), false), d.getPrecision(), null, d.getScale(), 10,
                        DatabaseMetaData.columnNullable, null, null, null, null, d.getPrecision(), c + 1, "YES", null, null, null, null, "NO", "NO"});
            }
        });
        return rows;
    }

    protected ObjectVector getTypeInfo() {
        ObjectVector rows = new ObjectVector(types.length);
        for (int[] t : types) {
            int type = t[0];
            boolean text = type == Types.VARCHAR || type == Types.LONGVARCHAR;
            rows.add(new Object[]{SqlTypeNames.getName(type, false), type, t[1], text ? "'" : null, text ? "'" : null, null,
                    (short) DatabaseMetaData.typeNullable, text, (short) DatabaseMetaData.typeSearchable, false, false, false, null, (short) 0, (short) 0, null, null, 10});
        }
        return rows;
    }
}
