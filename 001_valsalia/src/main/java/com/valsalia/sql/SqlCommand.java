package com.valsalia.sql;

import com.valsalia.engine.Operators;
import com.valsalia.expression.ColumnExpression;
import com.valsalia.expression.Condition;
import com.valsalia.global.ObjectVector;
import com.valsalia.global.SQLState;
import com.valsalia.global.ValueConverter;
import com.valsalia.sql.common.ColumnMeta;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed SQL statement, and the run of a SELECT: a scan of one table through its file table,
 * WHERE, GROUP BY with count(*) and HAVING, DISTINCT and ORDER BY, into a result set.
 */
class SqlCommand {
    static final int SELECT = 1, INSERT = 2, UPDATE = 3, DELETE = 4, CREATE_TABLE = 5, CREATE_INDEX = 6,
            DROP_TABLE = 7, DROP_INDEX = 8, ALTER_TABLE = 9, RENAME_TABLE = 10;
    /**
     * Operator codes of the expression nodes beside the comparisons of Operators (28-34): the
     * logical operators, the null tests, the functions, a '?' parameter (its operands are its
     * 0-based number) and the '+' of a composite index key.
     */
    static final int AND = 10, OR = 11, NOT = 12, IS_NULL = 13, NOT_NULL = 14, LOWER = 15, COUNT = 16,
            DATE = 17, PARAMETER = 18, PLUS = 19;
    /** Rows read from a table at a time. */
    private static final int BATCH = 64;

    int kind;
    ColumnMeta table;
    boolean distinct;
    /** The SELECT list, null for *, and each item's text as the column label. */
    Object[] select;
    String[] labels;
    Object where;
    Object[] groupBy;
    Object having;
    Object[] orderBy;
    boolean[] descending;
    /** INSERT and UPDATE columns, CREATE INDEX and DROP INDEX names. */
    String[] columns;
    /**
     * INSERT and UPDATE values, CREATE TABLE ColumnSpecs, CREATE INDEX IndexDefinitions, ALTER
     * TABLE changes ({"ADD"|"ALTER", ColumnSpec}, {"DROP", name}, {"RENAME", {old, new}}).
     */
    Object[] values;
    SqlCommand query;
    boolean unique;
    boolean ifExists;
    /** CREATE INDEX ... of "t": the table the index names belong to. */
    String indexTable;
    /** RENAME TABLE and ALTER TABLE ... RENAME TO: the new name. */
    String newName;
    int parameterCount;

    /** Runs a SELECT on a connection with the values of its parameters. */
    AbstractResultSet executeQuery(BaseMetaData connection, Object[] parameters, int maxRows, Statement statement) throws SQLException {
        if (kind != SELECT) throw SQLState.SQLException("The statement is not a query.", 139264);
        String charset = connection.getCharsetName();
        // a table its statement names without a catalog is in the connection's catalog
        ColumnMeta ref = table.getCatalogName() != null || connection.getCatalog() == null ? table
                : new ColumnMeta(connection.getCatalog(), table.getSchemaName(), table.getTableName(), null);
        SessionContext opened = connection.acquireTable(1, ref, 0, 0, false);
        try {
            if (!(opened instanceof AbstractTable)) throw new SQLFeatureNotSupportedException("Queries of view " + ref + " are not supported.");
            Scan scan = new Scan((AbstractTable) opened, parameters, charset);
            Object[] items = select;
            String[] names = labels;
            if (items == null) {
                int n = scan.table.getColumnCount();
                items = new Object[n];
                names = new String[n];
                for (int i = 0; i < n; i++) {
                    TypedColumn c = scan.table.createCursor(opened, i, charset);
                    names[i] = c.definition.getName();
                    items[i] = new ColumnExpression(names[i]);
                    scan.bind(names[i], c);
                }
            } else {
                names = names.clone();
                for (int i = 0; i < items.length; i++) {
                    if (items[i] instanceof ColumnExpression) names[i] = scan.resolve(items[i]).toString();
                }
            }
            scan.resolve(where);
            scan.resolve(having);
            if (groupBy != null) for (Object g : groupBy) scan.resolve(g);
            if (orderBy != null) for (Object o : orderBy) scan.resolve(o);
            for (Object item : items) scan.resolve(item);
            return scan.run(this, items, names, maxRows, statement);
        } finally {
            opened.close(-1);
        }
    }

    /**
     * Runs a statement other than SELECT. They are parsed, but the connections do not yet hold
     * the hooks that change tables and their definitions.
     */
    int executeUpdate(BaseMetaData connection, Object[] parameters) throws SQLException {
        String[] kinds = {"SELECT", "INSERT", "UPDATE", "DELETE", "CREATE TABLE", "CREATE INDEX", "DROP TABLE", "DROP INDEX", "ALTER TABLE", "RENAME TABLE"};
        throw new SQLFeatureNotSupportedException(kinds[kind - 1] + " statements are not supported yet.");
    }

    /** One SELECT's walk over a table: the columns it reads, bound by name to slots of a row. */
    private static final class Scan {
        final AbstractTable opened;
        final BaseTable table;
        final Object[] parameters;
        final String charset;
        final Map<String, Integer> slots = new HashMap<String, Integer>();
        /**
         * The accessor of each slot; null for a pseudo column, which reads the row's number
         * counted from the first row of data.
         */
        final List<TypedColumn> columns = new ArrayList<TypedColumn>();
        final List<String> names = new ArrayList<String>();
        /** The row count of the group being evaluated, for count(*). */
        int count;

        Scan(AbstractTable opened, Object[] parameters, String charset) throws SQLException {
            this.opened = opened;
            this.table = opened.getTable();
            this.parameters = parameters;
            this.charset = charset;
        }

        void bind(String name, TypedColumn accessor) {
            slots.put(name.toUpperCase(), columns.size());
            columns.add(accessor);
            names.add(name);
        }

        /** Binds the columns an expression names; a name the table lacks is an error. */
        Object resolve(Object e) throws SQLException {
            if (e instanceof Condition) {
                Condition c = (Condition) e;
                resolve(c.leftChild);
                resolve(c.rightChild);
            } else if (e instanceof ColumnExpression) {
                String name = ((ColumnExpression) e).getColumnName();
                if (!slots.containsKey(name.toUpperCase())) {
                    int column = table.indexOfColumn(opened, name);
                    if (column >= 0) {
                        TypedColumn accessor = table.createCursor(opened, column, charset);
                        bind(name, accessor);
                        return accessor.definition.getName();
                    }
                    if (table.checkRecnoColumn(0, name, null) != 2)
                        throw SQLState.SQLException("Column " + name + " doesn't exist in table " + opened.getTableName() + ".", 213249);
                    bind(name, null);
                }
                int slot = slots.get(name.toUpperCase());
                return columns.get(slot) == null ? names.get(slot) : columns.get(slot).definition.getName();
            }
            return null;
        }

        /** Reads every row of the table into slot values, and keeps those WHERE accepts. */
        List<Object[]> read(Object where) throws SQLException {
            List<Object[]> rows = new ArrayList<Object[]>();
            FieldBuffer buffer = new FieldBuffer(BATCH, table.getColumnCount(), 0);
            byte[][] rowIds = new byte[BATCH][];
            Transaction transaction = opened.getStatement().getTransaction();
            byte[] rowId = table.seekRowId(table.getMinRowId(), 1 + opened.getHeaderRows());
            for (int n; (n = table.fetchRows(transaction, rowId, BATCH, rowIds, buffer, 0)) > 0; rowId = table.seekRowId(rowIds[n - 1], 1)) {
                for (int r = 0; r < n; r++) {
                    Object[] row = new Object[columns.size()];
                    for (int k = 0; k < row.length; k++) {
                        TypedColumn c = columns.get(k);
                        row[k] = c == null ? (Object) (table.rowNumberOf(rowIds[r]) - opened.getHeaderRows()) : table.readField(buffer.records[r].length > 0 ? buffer.records[r] : buffer.values[r], c.definition, k, charset);
                    }
                    if (where == null || Boolean.TRUE.equals(evaluate(where, row))) rows.add(row);
                }
            }
            return rows;
        }

        AbstractResultSet run(SqlCommand c, Object[] items, String[] labels, int maxRows, Statement statement) throws SQLException {
            List<Object[]> rows = read(c.where);
            boolean aggregate = c.groupBy != null || c.having != null || counts(items);
            // groups in the order their first row came, each with its first row and its size
            Map<List<Object>, Object[]> groups = new LinkedHashMap<List<Object>, Object[]>();
            if (aggregate) {
                if (c.groupBy == null) groups.put(new ArrayList<Object>(), new Object[]{rows.isEmpty() ? new Object[columns.size()] : rows.get(0), rows.size()});
                for (Object[] row : c.groupBy == null ? new ArrayList<Object[]>() : rows) {
                    Object[] key = new Object[c.groupBy.length];
                    for (int i = 0; i < key.length; i++) key[i] = evaluate(c.groupBy[i], row);
                    Object[] group = groups.get(Arrays.asList(key));
                    if (group == null) groups.put(Arrays.asList(key), new Object[]{row, 1});
                    else group[1] = (Integer) group[1] + 1;
                }
            }
            ObjectVector result = new ObjectVector(), keys = new ObjectVector();
            Map<List<Object>, Boolean> seen = new HashMap<List<Object>, Boolean>();
            for (Object g : aggregate ? new ArrayList<Object>(groups.values()) : new ArrayList<Object>(rows)) {
                Object[] row = aggregate ? (Object[]) ((Object[]) g)[0] : (Object[]) g;
                count = aggregate ? (Integer) ((Object[]) g)[1] : 1;
                if (c.having != null && !Boolean.TRUE.equals(evaluate(c.having, row))) continue;
                Object[] out = new Object[items.length];
                for (int i = 0; i < out.length; i++) out[i] = evaluate(items[i], row);
                if (c.distinct && seen.put(Arrays.asList(out), Boolean.TRUE) != null) continue;
                result.add(out);
                if (c.orderBy != null) {
                    Object[] key = new Object[c.orderBy.length];
                    for (int i = 0; i < key.length; i++) key[i] = evaluate(c.orderBy[i], row);
                    keys.add(key);
                }
            }
            if (c.orderBy != null) ObjectVector.sort(result, c.descending, keys, charset);
            if (maxRows > 0 && result.size() > maxRows) result.subList(maxRows, result.size()).clear();
            return new AbstractResultSet(labels, result, statement) {
            };
        }

        private static boolean counts(Object[] items) {
            for (Object item : items) {
                if (item instanceof Condition && ((Condition) item).operator == COUNT) return true;
            }
            return false;
        }

        /** The value of an expression over a row of slot values; a test gives Boolean or null. */
        Object evaluate(Object e, Object[] row) throws SQLException {
            if (e instanceof ColumnExpression) return row[slots.get(((ColumnExpression) e).getColumnName().toUpperCase())];
            if (!(e instanceof Condition)) return e;
            Condition c = (Condition) e;
            switch (c.operator) {
                case PARAMETER:
                    return parameters[(Integer) c.operands];
                case COUNT:
                    return count;
                case DATE:
                    return java.sql.Date.valueOf(java.time.LocalDate.now());
                case LOWER: {
                    Object v = evaluate(c.leftChild, row);
                    return v == null ? null : ValueConverter.toText(v, charset).toLowerCase();
                }
                case IS_NULL:
                case NOT_NULL:
                    return (evaluate(c.leftChild, row) == null) == (c.operator == IS_NULL);
                case NOT: {
                    Object v = evaluate(c.leftChild, row);
                    return v == null ? null : !ValueConverter.toBoolean(v);
                }
                case AND:
                case OR: {
                    Object a = evaluate(c.leftChild, row);
                    // the first operand decides alone when it is false for AND, true for OR
                    if (a != null && ValueConverter.toBoolean(a) == (c.operator == OR)) return a;
                    Object b = evaluate(c.rightChild, row);
                    if (b != null && ValueConverter.toBoolean(b) == (c.operator == OR)) return b;
                    return a == null || b == null ? null : a;
                }
                default:
                    return Operators.evaluate(c.operator, evaluate(c.leftChild, row), evaluate(c.rightChild, row), 0, charset);
            }
        }
    }
}
