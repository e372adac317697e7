package com.valsalia.sql;

import com.valsalia.engine.Operators;
import com.valsalia.expression.ColumnExpression;
import com.valsalia.expression.Condition;
import com.valsalia.global.ObjectList;
import com.valsalia.global.ObjectVector;
import com.valsalia.global.SQLState;
import com.valsalia.global.SlotMap;
import com.valsalia.global.ValueConverter;
import com.valsalia.global.VectorList;
import com.valsalia.sql.common.ColumnMeta;
import com.valsalia.storage.OpenOptions;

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
 * A parsed SQL statement, and its run: a SELECT scans one table through its file table (WHERE,
 * GROUP BY with count(*) and HAVING, DISTINCT and ORDER BY) into a result set; INSERT, UPDATE and
 * DELETE change rows through the file table; the others go to the connection's hooks.
 */
class SqlCommand {
    static final int SELECT = 1, INSERT = 2, UPDATE = 3, DELETE = 4, CREATE_TABLE = 5, CREATE_INDEX = 6,
            DROP_TABLE = 7, DROP_INDEX = 8, ALTER_TABLE = 9, TRUNCATE_TABLE = 10, CREATE_DATABASE = 11;
    /**
     * Operator codes of the expression nodes beside the comparisons of Operators (28-34): the
     * logical operators, the null tests, the functions, a '?' parameter (its operands are its
     * 0-based number).
     */
    static final int AND = 10, OR = 11, NOT = 12, IS_NULL = 13, NOT_NULL = 14, LOWER = 15, COUNT = 16,
            DATE = 17, PARAMETER = 18, SUM = 20;
    /** Rows read from a table at a time. */
    private static final int BATCH = 64;

    int kind;
    ColumnMeta table;
    boolean distinct;
    /** The SELECT list, null for *, each item's text as the column label, and its AS names. */
    Object[] select;
    String[] labels;
    String[] aliases;
    /** TOP n [PERCENT]: the rows kept, 0 for all. */
    double top;
    boolean topPercent;
    /** The table's alias in FROM, or null. */
    String alias;
    /** The tables joined to the first: {kind (0 a comma, 1 INNER, 2 LEFT, 3 RIGHT), ColumnMeta, alias, ON}. */
    Object[] joins;
    /** SELECT ... UNION [ALL] SELECT ...: the second SELECT. */
    SqlCommand union;
    boolean unionAll;
    Object where;
    Object[] groupBy;
    Object having;
    Object[] orderBy;
    boolean[] descending;
    /** INSERT and UPDATE columns, CREATE INDEX and DROP INDEX names. */
    String[] columns;
    /** INSERT and UPDATE values, CREATE TABLE ColumnSpecs, CREATE INDEX IndexDefinitions. */
    Object[] values;
    SqlCommand query;
    boolean unique;
    /** IF EXISTS of DROP, IF NOT EXISTS of CREATE TABLE and CREATE DATABASE (whose name is the table's). */
    boolean ifExists;
    /** CREATE INDEX ... of "t": the table the index names belong to. */
    String indexTable;
    /** CREATE TABLE: the positions of the PRIMARY KEY columns and of the UNIQUE ones. */
    int[][] keys;
    /**
     * ALTER TABLE and RENAME TABLE: lists of changes by their code (117 add, 121 alter, 74 drop,
     * 119 rename a column, 78 rename the table).
     */
    SlotMap changes;
    int parameterCount;

    /** Adds a change of ALTER TABLE to the list of its code. */
    void change(int code, Object item) {
        if (changes == null) changes = new SlotMap(5);
        if (changes.get(code) == null) changes.put(code, new ObjectList());
        ((ObjectList) changes.get(code)).add(item);
    }

    /** Runs a SELECT on a connection with the values of its parameters. */
    AbstractResultSet executeQuery(BaseMetaData connection, Object[] parameters, int maxRows, Statement statement) throws SQLException {
        if (kind != SELECT) throw SQLState.SQLException("The statement is not a query.", 139264);
        String charset = connection.getCharsetName();
        ColumnMeta ref = table;
        SessionContext opened = connection.acquireTable(1, ref, 0, 0, true);
        List<SessionContext> others = new ArrayList<SessionContext>();
        try {
            Scan scan = new Scan(opened, alias, parameters, charset);
            for (Object j : joins == null ? new Object[0] : joins) {
                Object[] join = (Object[]) j;
                others.add(connection.acquireTable(1, (ColumnMeta) join[1], 0, 0, false));
                scan.join(new Scan(others.get(others.size() - 1), (String) join[2], parameters, charset), (Integer) join[0], join[3]);
            }
            Object[] items = select;
            String[] names = labels;
            if (items == null) {
                List<String> all = new ArrayList<String>(Arrays.asList(scan.bindAll()));
                List<Object> columns = new ArrayList<Object>();
                for (String name : all) columns.add(new ColumnExpression(name));
                for (Scan other : scan.joined) {
                    for (String name : other.bindAll()) {
                        all.add(name);
                        columns.add(new ColumnExpression((other.alias != null ? other.alias : other.source.getTableName()) + '.' + name));
                    }
                }
                names = all.toArray(new String[all.size()]);
                items = columns.toArray();
            } else {
                names = names.clone();
                for (int i = 0; i < items.length; i++) {
                    if (items[i] instanceof ColumnExpression) names[i] = scan.resolve(items[i]).toString();
                    if (aliases[i] != null) names[i] = aliases[i];
                }
            }
            for (Object[] join : scan.joins) scan.resolve(join[1]);
            scan.resolve(where);
            scan.resolve(having);
            if (groupBy != null) for (Object g : groupBy) scan.resolve(g);
            if (orderBy != null) for (Object o : orderBy) scan.resolve(o);
            for (Object item : items) scan.resolve(item);
            AbstractResultSet result = scan.run(this, items, names, union == null ? maxRows : 0, statement);
            if (union == null) return result;
            // UNION: the second SELECT's rows follow, and without ALL each row is kept once
            ObjectVector rows = new ObjectVector();
            Map<List<Object>, Boolean> seen = new HashMap<List<Object>, Boolean>();
            for (List<?> part : Arrays.asList(result.rows, union.executeQuery(connection, parameters, 0, null).rows)) {
                for (Object row : part) {
                    if (unionAll || seen.put(Arrays.asList((Object[]) row), Boolean.TRUE) == null) rows.add(row);
                }
            }
            if (maxRows > 0 && rows.size() > maxRows) rows.subList(maxRows, rows.size()).clear();
            return new AbstractResultSet(result.labels, rows, statement) {
            };
        } finally {
            for (SessionContext other : others) other.close(-1);
            opened.close(-1);
        }
    }

    /**
     * Runs a statement other than SELECT: INSERT, UPDATE and DELETE through the table's file
     * table, the others through the connection's hooks. In auto-commit mode the changes are
     * committed at once.
     */
    int executeUpdate(BaseMetaData connection, Object[] parameters) throws SQLException {
        ColumnMeta ref = table;
        int count;
        switch (kind) {
            case INSERT:
            case UPDATE:
            case DELETE:
                count = change(connection, ref, parameters, connection.getCharsetName());
                break;
            case CREATE_TABLE: {
                ObjectVector specs = new ObjectVector();
                specs.addAll(Arrays.asList(values));
                count = connection.updateRows(ifExists, ref, specs, keys);
                break;
            }
            case DROP_TABLE:
                count = connection.createTable(ifExists, ref);
                break;
            case ALTER_TABLE:
                count = connection.updateTable(ref, changes);
                break;
            case CREATE_INDEX:
                count = connection.createIndex(false, ref, indexTable, unique, (IndexDefinition[]) values);
                break;
            case DROP_INDEX: {
                ObjectVector names = new ObjectVector();
                names.addAll(Arrays.asList(columns));
                count = connection.dropIndex(ifExists, ref, null, names);
                break;
            }
            case CREATE_DATABASE:
                count = connection.createDatabase(ifExists, table.getTableName());
                break;
            default:
                count = connection.truncateTable(ifExists, ref);
        }
        if (connection.getAutoCommit()) connection.commitStatement();
        return count;
    }

    /** INSERT, UPDATE or DELETE of rows of a table; returns the number of rows changed. */
    private int change(BaseMetaData connection, ColumnMeta ref, Object[] parameters, String charset) throws SQLException {
        // the rows of INSERT ... SELECT are read before the table they go into is opened
        List<?> inserted = query == null ? null : query.executeQuery(connection, parameters, 0, null).rows;
        SessionContext opened = connection.acquireTable(1, ref, 0, 0, false);
        try {
            if (!(opened instanceof AbstractTable) || joins != null) throw new SQLFeatureNotSupportedException("Changes of view " + ref + " or of joined tables are not supported.");
            Scan scan = new Scan((AbstractTable) opened, alias, parameters, charset);
            BaseTable file = scan.table;
            TableRecords.changed(file);
            Statement2 statement = scan.opened.getStatement();
            OpenOptions options = connection.getOptions();
            int width = kind == DELETE || inserted != null && inserted.isEmpty() ? 0 : columns != null ? columns.length
                    : inserted != null ? ((Object[]) inserted.get(0)).length : values.length;
            int[] positions = new int[width];
            for (int i = 0; i < positions.length; i++) {
                positions[i] = columns == null ? i : file.indexOfColumn(opened, columns[i]);
                if (positions[i] < 0) throw SQLState.SQLException("Column " + columns[i] + " doesn't exist in table " + opened.getTableName() + ".", 213249);
            }
            if (kind == INSERT) {
                if (inserted == null) {
                    Object[] row = new Object[values.length];
                    for (int i = 0; i < row.length; i++) row[i] = scan.evaluate(values[i], null);
                    inserted = Arrays.asList(new Object[][]{row});
                }
                for (Object row : inserted) {
                    if (((Object[]) row).length != positions.length || positions.length > file.getColumnCount())
                        throw SQLState.SQLException("The INSERT gives " + ((Object[]) row).length + " values for " + (columns == null ? file.getColumnCount() : columns.length)
                                + " columns of table " + opened.getTableName() + ".", 139264);
                }
                for (Object row : inserted) file.insertRow(statement, positions, (Object[]) row, null, options, charset);
                return inserted.size();
            }
            scan.resolve(where);
            if (kind == UPDATE) for (Object v : values) scan.resolve(v);
            List<byte[]> rowIds = new ArrayList<byte[]>();
            List<Object[]> rows = scan.read(where, rowIds);
            for (int r = 0; r < rows.size(); r++) {
                if (kind == DELETE) file.deleteRow(statement, rowIds.get(r), true, options, charset);
                else {
                    Object[] updates = new Object[values.length];
                    for (int i = 0; i < updates.length; i++) updates[i] = scan.evaluate(values[i], rows.get(r));
                    file.updateRow(statement, rowIds.get(r), new FieldBuffer(1, file.getColumnCount(), 0), positions, updates, null, null, false, options, charset);
                }
                // a change of a row the statement inserted and holds back goes into that insert
                statement.joinInsert();
            }
            return rows.size();
        } finally {
            opened.close(-1);
        }
    }

    /**
     * One statement's walk over a table, or over the rows of a view: the columns it reads, bound
     * by name to slots of a row.
     */
    private static final class Scan {
        final SessionContext source;
        /** The table and its file table; null for a view. */
        final AbstractTable opened;
        final BaseTable table;
        /** A view's rows, each with a value for each of its columns in order; null for a table. */
        final List<?> viewRows;
        final Object[] parameters;
        final String charset;
        final Map<String, Integer> slots = new HashMap<String, Integer>();
        /**
         * The accessor of each slot; null for a pseudo column, which reads the row's number
         * counted from the first row of data.
         */
        final List<TypedColumn> columns = new ArrayList<TypedColumn>();
        final List<String> names = new ArrayList<String>();
        /** The table's alias in FROM, or null; its columns may be qualified with it or the table's name. */
        final String alias;
        /** The rows of the group being evaluated, for count() and sum(). */
        List<Object[]> group;
        /** The joined tables, their {kind, ON}, and their columns this scan's expressions name: {table, slot there}. */
        final List<Scan> joined = new ArrayList<Scan>();
        final List<Object[]> joins = new ArrayList<Object[]>();
        final Map<String, int[]> joinedSlots = new HashMap<String, int[]>();
        /** Where each joined table's slots start in a joined row. */
        int[] offsets;

        Scan(SessionContext source, String alias, Object[] parameters, String charset) throws SQLException {
            this.source = source;
            this.alias = alias;
            this.opened = source instanceof AbstractTable ? (AbstractTable) source : null;
            this.table = opened == null ? null : opened.getTable();
            this.viewRows = source instanceof QueryViews.View ? ((QueryViews.View) source).rows : null;
            if (opened == null && viewRows == null) throw new SQLFeatureNotSupportedException("Queries of " + source + " are not supported.");
            if (viewRows != null) for (String label : ((QueryViews.View) source).labels) bind(label, null);
            this.parameters = parameters;
            this.charset = charset;
        }

        void join(Scan other, int kind, Object on) {
            joined.add(other);
            joins.add(new Object[]{kind, on});
        }

        /** Whether a column name or qualifier is this table's. */
        boolean has(String qualifier, String name) throws SQLException {
            if (qualifier != null) return qualifier.equalsIgnoreCase(alias) || qualifier.equalsIgnoreCase(source.getTableName());
            return slots.containsKey(name.toUpperCase()) || table != null && table.indexOfColumn(opened, name) >= 0;
        }

        /** Binds every column, for *; returns their names. */
        String[] bindAll() throws SQLException {
            if (viewRows != null) return names.toArray(new String[names.size()]);
            String[] all = new String[table.getColumnCount()];
            for (int i = 0; i < all.length; i++) {
                TypedColumn c = table.createCursor(opened, i, charset);
                all[i] = c.definition.getName();
                bind(all[i], c);
            }
            return all;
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
                int dot = name.indexOf('.');
                String qualifier = dot > 0 ? name.substring(0, dot) : null;
                if (qualifier != null && (qualifier.equalsIgnoreCase(alias) || qualifier.equalsIgnoreCase(source.getTableName()))) {
                    // T.c names column c of table (or alias) T
                    ((ColumnExpression) e).setColumnName(name = name.substring(dot + 1));
                }
                for (int j = 0; j < joined.size() && !slots.containsKey(name.toUpperCase()); j++) {
                    // a column of a joined table: named with its qualifier, or not one of this table's
                    Scan other = joined.get(j);
                    boolean qualified = name.indexOf('.') > 0;
                    String plain = qualified ? name.substring(dot + 1) : name;
                    if (qualified ? other.has(qualifier, plain) : !has(null, name) && other.has(null, name)) {
                        Object label = other.resolve(new ColumnExpression(plain));
                        joinedSlots.put(name.toUpperCase(), new int[]{j, other.slots.get(plain.toUpperCase())});
                        return label;
                    }
                }
                if (!slots.containsKey(name.toUpperCase())) {
                    int column = table == null ? -1 : table.indexOfColumn(opened, name);
                    if (column >= 0) {
                        TypedColumn accessor = table.createCursor(opened, column, charset);
                        bind(name, accessor);
                        return accessor.definition.getName();
                    }
                    if (table == null || table.checkRecnoColumn(0, name, null) != 2)
                        throw SQLState.SQLException("Column " + name + " doesn't exist in table " + source.getTableName() + ".", 213249);
                    bind(name, null);
                }
                int slot = slots.get(name.toUpperCase());
                return columns.get(slot) == null ? names.get(slot) : columns.get(slot).definition.getName();
            }
            return null;
        }

        /**
         * The records an index finds for the WHERE: the table's optimizer takes the comparisons
         * of a column with a value that the WHERE's ANDs join and gives back, for an index that
         * serves them, a condition of operator 2 with the index's filter. Null when no index
         * serves; the caller still tests the whole WHERE on each record.
         */
        private List<Object> lookup(Object where) throws SQLException {
            VectorList conditions = new VectorList(), phrases = new VectorList();
            split(where, conditions, phrases);
            if (conditions.isEmpty()) return null;
            opened.optimizeExpressions(0, conditions, phrases, 0);
            for (int i = 0; i < conditions.size(); i++) {
                Condition c = (Condition) conditions.get(i);
                if (c.operator != 2 || !(c.operands instanceof Filter)) continue;
                // the index row names the index the filter is for
                int index = table.names.indexOf(((IndexRow) phrases.get(i)).keyNames[0]);
                if (index < 0 || !table.canUseIndex(index, (Filter) c.operands, charset)) return null;
                List<Object> records = new ArrayList<Object>();
                ResultRows found = table.queryIndex(index, new QueryParams(), (Filter) c.operands, charset, 0, charset);
                for (int r = 0; r < found.size(); r++) records.add(found.get(r));
                return records;
            }
            // a column = value on a table with no index of its own: its temporary index (RowHandle)
            for (int i = 0; i < conditions.size() && opened.getIndices(3, false, charset).isEmpty(); i++) {
                Condition c = (Condition) conditions.get(i);
                IndexRow phrase = (IndexRow) phrases.get(i);
                int side = phrase.keyNames[0] != null ? 0 : 1;
                if (c.operator == 34) return TableRecords.find(opened, phrase.keyColumns[side][1], side == 0 ? c.rightChild : c.leftChild, charset);
            }
            return null;
        }

        /**
         * Adds each comparison of a table column with a value or parameter that the ANDs of e
         * join, with its IndexRow: per side the column's path {table 0, column} (a value's is
         * {-1}), the column's optimize level as its flag, and its name.
         */
        private void split(Object e, VectorList conditions, VectorList phrases) throws SQLException {
            if (!(e instanceof Condition)) return;
            Condition c = (Condition) e;
            if (c.operator == AND) {
                split(c.leftChild, conditions, phrases);
                split(c.rightChild, conditions, phrases);
                return;
            }
            if (c.operator < 28 || c.operator > 34 || c.operator == 32 || c.operator == 33) return;
            Object[] sides = {c.leftChild, c.rightChild};
            IndexRow phrase = new IndexRow(new int[2][], new int[2], new String[2], new int[]{0});
            for (int j = 0; j < 2; j++) {
                if (sides[j] instanceof ColumnExpression) {
                    phrase.keyNames[j] = ((ColumnExpression) sides[j]).getColumnName();
                    phrase.keyColumns[j] = new int[]{0, table.indexOfColumn(opened, phrase.keyNames[j])};
                    if (phrase.keyColumns[j][1] < 0 || sides[1 - j] instanceof ColumnExpression) return;
                    phrase.keyFlags[j] = table.getOptimizeLevel(c.operator, phrase.keyNames[j], null);
                } else {
                    if (sides[j] instanceof Condition && ((Condition) sides[j]).operator != PARAMETER) return;
                    sides[j] = evaluate(sides[j], null);
                    phrase.keyColumns[j] = new int[]{-1};
                    if (sides[j] == null) return;
                }
            }
            if (phrase.keyNames[0] == null && phrase.keyNames[1] == null) return;
            conditions.add(new Condition(c.operator, sides[0], sides[1]));
            phrases.add(phrase);
        }

        /**
         * Reads every row of the table into slot values, and keeps those WHERE accepts (and
         * their row ids, when asked for).
         */
        List<Object[]> read(Object where, List<byte[]> ids) throws SQLException {
            if (joined.isEmpty()) return scan(where, ids);
            offsets = new int[joined.size()];
            int width = columns.size();
            for (int j = 0; j < offsets.length; j++) {
                offsets[j] = width;
                width += joined.get(j).columns.size();
            }
            List<Object[]> rows = new ArrayList<Object[]>();
            for (Object[] row : scan(null, null)) rows.add(Arrays.copyOf(row, width));
            for (int j = 0; j < offsets.length; j++) {
                // each row so far with each row of the next table that ON accepts; LEFT keeps a
                // row without a match, RIGHT a row of the joined table without one
                int kind = (Integer) joins.get(j)[0];
                Object on = joins.get(j)[1];
                List<Object[]> right = joined.get(j).scan(null, null), next = new ArrayList<Object[]>();
                boolean[] used = new boolean[right.size()];
                for (Object[] left : rows) {
                    boolean matched = false;
                    for (int r = 0; r < right.size(); r++) {
                        Object[] row = left.clone();
                        System.arraycopy(right.get(r), 0, row, offsets[j], right.get(r).length);
                        if (on != null && !Boolean.TRUE.equals(evaluate(on, row))) continue;
                        next.add(row);
                        matched = used[r] = true;
                    }
                    if (!matched && kind == 2) next.add(left);
                }
                for (int r = 0; r < right.size(); r++) {
                    if (used[r] || kind != 3) continue;
                    Object[] row = new Object[width];
                    System.arraycopy(right.get(r), 0, row, offsets[j], right.get(r).length);
                    next.add(row);
                }
                rows = next;
            }
            List<Object[]> kept = new ArrayList<Object[]>();
            for (Object[] row : rows) {
                if (where == null || Boolean.TRUE.equals(evaluate(where, row))) kept.add(row);
            }
            return kept;
        }

        /** A column's value in a record; text a table reads as char[] (Access) is a String. */
        private Object value(Object record, TypedColumn column) throws SQLException {
            return TableRecords.asText(table.readField(record, column.definition, 0, charset), column.definition, charset);
        }

        /** The rows of this table alone (see read). */
        private List<Object[]> scan(Object where, List<byte[]> ids) throws SQLException {
            List<Object[]> rows = new ArrayList<Object[]>();
            if (viewRows != null) {
                for (Object row : viewRows) {
                    if (where == null || Boolean.TRUE.equals(evaluate(where, (Object[]) row))) rows.add((Object[]) row);
                }
                return rows;
            }
            Statement2 statement = opened.getStatement();
            // a temporary index holds the stored rows only, not those the statement holds back
            List<Object> records = ids == null && where != null && !columns.contains(null) && !statement.hasChanges() ? lookup(where) : null;
            if (records != null) {
                for (Object record : records) {
                    Object[] row = new Object[columns.size()];
                    for (int k = 0; k < row.length; k++) row[k] = value(record, columns.get(k));
                    if (Boolean.TRUE.equals(evaluate(where, row))) rows.add(row);
                }
                return rows;
            }
            FieldBuffer buffer = new FieldBuffer(BATCH, table.getColumnCount(), 0);
            byte[][] rowIds = new byte[BATCH][];
            Transaction transaction = statement.getTransaction();
            byte[] rowId = table.seekRowId(table.getMinRowId(), 1 + opened.getHeaderRows());
            for (int n; (n = table.fetchRows(transaction, rowId, BATCH, rowIds, buffer, 0)) > 0; rowId = table.seekRowId(rowIds[n - 1], 1)) {
                for (int r = 0; r < n; r++) {
                    // a row as the statement changed it; a row without a record (a deleted row
                    // of a sheet, or one the statement deletes) is no row
                    Object record = statement.mergeRecord(rowIds[r], buffer.records[r].length > 0 ? buffer.records[r] : buffer.values[r]);
                    if (record != null) add(rows, ids, where, record, rowIds[r]);
                }
            }
            // the rows the statement inserted and holds back until the commit, under their pending ids
            for (RowChange insert : statement.getInserts()) {
                add(rows, null, where, insert.newRow, null);
                if (ids != null && ids.size() < rows.size()) ids.add(insert.rowId);
            }
            return rows;
        }

        /** Adds a row read from a record (or values) when WHERE accepts it; a held-back row has no number. */
        private void add(List<Object[]> rows, List<byte[]> ids, Object where, Object record, byte[] rowId) throws SQLException {
            Object[] row = new Object[columns.size()];
            int number = rowId == null || !columns.contains(null) ? 0 : table.rowNumberOf(rowId);
            for (int k = 0; k < row.length; k++) {
                TypedColumn c = columns.get(k);
                row[k] = c == null ? (number > 0 ? (Object) (number - opened.getHeaderRows()) : null) : value(record, c);
            }
            if (where != null && !Boolean.TRUE.equals(evaluate(where, row))) return;
            rows.add(row);
            if (ids != null) ids.add(rowId.clone());
        }

        @SuppressWarnings("unchecked")
        AbstractResultSet run(SqlCommand c, Object[] items, String[] labels, int maxRows, Statement statement) throws SQLException {
            List<Object[]> rows = read(c.where, null);
            boolean aggregate = c.groupBy != null || c.having != null || aggregates(items);
            // groups in the order their first row came, each with its rows
            Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<List<Object>, List<Object[]>>();
            if (aggregate && c.groupBy == null) groups.put(new ArrayList<Object>(), rows);
            for (Object[] row : aggregate && c.groupBy != null ? rows : new ArrayList<Object[]>()) {
                Object[] key = new Object[c.groupBy.length];
                for (int i = 0; i < key.length; i++) key[i] = evaluate(c.groupBy[i], row);
                if (!groups.containsKey(Arrays.asList(key))) groups.put(Arrays.asList(key), new ArrayList<Object[]>());
                groups.get(Arrays.asList(key)).add(row);
            }
            ObjectVector result = new ObjectVector(), keys = new ObjectVector();
            Map<List<Object>, Boolean> seen = new HashMap<List<Object>, Boolean>();
            for (Object g : aggregate ? new ArrayList<Object>(groups.values()) : new ArrayList<Object>(rows)) {
                group = aggregate ? (List<Object[]>) g : Arrays.<Object[]>asList((Object[]) g);
                Object[] row = group.isEmpty() ? new Object[offsets == null ? columns.size() : offsets[offsets.length - 1] + joined.get(offsets.length - 1).columns.size()] : group.get(0);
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
            int kept = c.top <= 0 ? result.size() : c.topPercent ? (int) Math.ceil(result.size() * c.top / 100) : (int) c.top;
            if (maxRows > 0) kept = Math.min(kept, maxRows);
            if (result.size() > kept) result.subList(kept, result.size()).clear();
            return new AbstractResultSet(labels, result, statement) {
            };
        }

        private static boolean aggregates(Object[] items) {
            for (Object item : items) {
                if (item instanceof Condition && (((Condition) item).operator == COUNT || ((Condition) item).operator == SUM)) return true;
            }
            return false;
        }

        /** The value of an expression over a row of slot values; a test gives Boolean or null. */
        Object evaluate(Object e, Object[] row) throws SQLException {
            if (e instanceof ColumnExpression) {
                String name = ((ColumnExpression) e).getColumnName().toUpperCase();
                int[] other = joinedSlots.get(name);
                return row[other == null ? slots.get(name) : offsets[other[0]] + other[1]];
            }
            if (!(e instanceof Condition)) return e;
            Condition c = (Condition) e;
            switch (c.operator) {
                case PARAMETER:
                    return parameters[(Integer) c.operands];
                case COUNT:
                case SUM: {
                    // over the rows of the group: count(*), the non-null values, or their sum
                    int count = 0;
                    java.math.BigDecimal sum = null;
                    for (Object[] member : group) {
                        Object v = c.leftChild == null ? Boolean.TRUE : evaluate(c.leftChild, member);
                        if (v == null) continue;
                        count++;
                        if (c.operator == SUM) sum = ValueConverter.toBigDecimal(v, charset).add(sum == null ? java.math.BigDecimal.ZERO : sum);
                    }
                    if (c.operator == COUNT) return count;
                    return sum == null ? null : sum.scale() <= 0 ? (Object) sum.longValue() : (Object) sum.doubleValue();
                }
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
