package com.valsalia.sql;

import com.valsalia.expression.ColumnExpression;
import com.valsalia.expression.Condition;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectVector;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.ColumnMeta;

import java.sql.JDBCType;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Reads the drivers' SQL into a SqlCommand: a tokenizer and a recursive-descent parser. Names are
 * plain, "quoted" or [bracketed]; a table is qualified as "catalog/schema".table or
 * "catalog".table. Expressions are expression.Condition trees with the engine's operator codes
 * (Operators for the comparisons, SqlCommand for the rest), ColumnExpression leaves for columns
 * and plain values for literals.
 */
class SqlParser {
    private static final int WORD = 1, NAME = 2, STRING = 3, NUMBER = 4, SYMBOL = 5, END = 6;

    private final String sql;
    private int pos;
    private int type;
    private String text;
    private int start;
    private int parameters;

    private SqlParser(String sql) throws SQLException {
        this.sql = sql;
        next();
    }

    /** Parses one statement, with an optional trailing ';'. */
    static SqlCommand parse(String sql) throws SQLException {
        if (sql == null) throw SQLState.SQLException("No SQL statement was given.", 139264);
        SqlParser p = new SqlParser(sql);
        SqlCommand c = p.statement();
        p.accept(";");
        if (p.type != END) throw p.error();
        c.parameterCount = p.parameters;
        return c;
    }

    // tokenizer

    private void next() throws SQLException {
        while (pos < sql.length() && Character.isWhitespace(sql.charAt(pos))) pos++;
        start = pos;
        if (pos >= sql.length()) {
            type = END;
            text = "";
            return;
        }
        char c = sql.charAt(pos);
        if (c == '"' || c == '[' || c == '`' || c == '\'') {
            char close = c == '[' ? ']' : c;
            StringBuilder b = new StringBuilder();
            for (pos++; ; pos++) {
                if (pos >= sql.length()) throw error();
                char d = sql.charAt(pos);
                if (d == close) {
                    if (pos + 1 < sql.length() && sql.charAt(pos + 1) == close && c != '[') pos++;
                    else break;
                }
                b.append(d);
            }
            pos++;
            type = c == '\'' ? STRING : NAME;
            text = b.toString();
        } else if (Character.isDigit(c) || (c == '.' && pos + 1 < sql.length() && Character.isDigit(sql.charAt(pos + 1)))) {
            while (pos < sql.length() && (Character.isDigit(sql.charAt(pos)) || sql.charAt(pos) == '.')) pos++;
            type = NUMBER;
            text = sql.substring(start, pos);
        } else if (Character.isLetter(c) || c == '_') {
            while (pos < sql.length() && (Character.isLetterOrDigit(sql.charAt(pos)) || sql.charAt(pos) == '_' || sql.charAt(pos) == '$')) pos++;
            type = WORD;
            text = sql.substring(start, pos);
        } else {
            String two = sql.substring(pos, Math.min(pos + 2, sql.length()));
            pos += two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") ? 2 : 1;
            type = SYMBOL;
            text = sql.substring(start, pos);
        }
    }

    private SQLException error() {
        String near = type == END ? "the end" : "'" + sql.substring(start, Math.min(sql.length(), start + 20)) + "'";
        return SQLState.SQLException("Syntax error near " + near + " at position " + (start + 1) + " of SQL statement: " + sql, 139264);
    }

    private boolean is(String word) {
        return (type == WORD || type == SYMBOL) && text.equalsIgnoreCase(word);
    }

    private boolean accept(String word) throws SQLException {
        if (!is(word)) return false;
        next();
        return true;
    }

    private void expect(String word) throws SQLException {
        if (!accept(word)) throw error();
    }

    /** A name: a word or a quoted or bracketed name. */
    private String name() throws SQLException {
        if (type != WORD && type != NAME) throw error();
        String name = text;
        next();
        return name;
    }

    /** A table: name, "catalog".name or "catalog/schema".name. */
    private ColumnMeta table() throws SQLException {
        String first = name();
        if (!accept(".")) return new ColumnMeta(null, null, first, null);
        String table = name();
        int slash = first.indexOf('/');
        return slash < 0 ? new ColumnMeta(first, null, table, null)
                : new ColumnMeta(first.substring(0, slash), first.substring(slash + 1), table, null);
    }

    private String[] names() throws SQLException {
        ObjectVector list = new ObjectVector();
        do list.add(name()); while (accept(","));
        return list.toArray(new String[list.size()]);
    }

    // statements

    private SqlCommand statement() throws SQLException {
        SqlCommand c = new SqlCommand();
        if (is("select")) return select(c);
        if (accept("insert")) {
            c.kind = SqlCommand.INSERT;
            expect("into");
            c.table = table();
            if (accept("(")) {
                c.columns = names();
                expect(")");
            }
            if (accept("values")) {
                expect("(");
                c.values = expressions();
                expect(")");
            } else if (is("select")) {
                c.query = select(new SqlCommand());
            } else throw error();
        } else if (accept("update")) {
            c.kind = SqlCommand.UPDATE;
            c.table = table();
            expect("set");
            ObjectVector columns = new ObjectVector(), values = new ObjectVector();
            do {
                columns.add(name());
                expect("=");
                values.add(or());
            } while (accept(","));
            c.columns = columns.toArray(new String[columns.size()]);
            c.values = values.toArray();
            if (accept("where")) c.where = or();
        } else if (accept("delete")) {
            c.kind = SqlCommand.DELETE;
            expect("from");
            c.table = table();
            if (accept("where")) c.where = or();
        } else if (accept("create")) {
            if (accept("database")) {
                c.kind = SqlCommand.CREATE_DATABASE;
                if (accept("if")) {
                    expect("not");
                    expect("exists");
                    c.ifExists = true;
                }
                c.table = new ColumnMeta(null, null, name(), null);
            } else if (accept("table")) {
                c.kind = SqlCommand.CREATE_TABLE;
                if (accept("if")) {
                    expect("not");
                    expect("exists");
                    c.ifExists = true;
                }
                c.table = table();
                expect("(");
                ObjectVector columns = new ObjectVector();
                IntList primaryKey = new IntList(), unique = new IntList();
                do {
                    columns.add(columnSpec(columns.size(), primaryKey, unique));
                } while (accept(","));
                expect(")");
                c.values = columns.toArray();
                if (primaryKey.size() + unique.size() > 0) c.keys = new int[][]{primaryKey.toArray(), unique.toArray()};
            } else {
                c.kind = SqlCommand.CREATE_INDEX;
                c.unique = accept("unique");
                expect("index");
                c.columns = names();
                if (accept("of")) c.indexTable = name();
                expect("on");
                c.table = table();
                expect("(");
                ObjectVector keys = new ObjectVector(), all = new ObjectVector();
                int n = 0;
                do {
                    ObjectVector parts = new ObjectVector();
                    do parts.add(new ColumnExpression(name())); while (accept("+"));
                    all.addAll(parts);
                    Object key = parts.size() == 1 ? parts.get(0) : parts.toArray();
                    int keyType = accept("primary") ? 3 : accept("unique") ? 2 : c.unique ? 2 : 1;
                    if (keyType == 3) expect("key");
                    IndexDefinition d = new IndexDefinition(n < c.columns.length ? c.columns[n] : null, key, keyType);
                    d.descending = accept("desc");
                    if (!d.descending) accept("asc");
                    keys.add(d);
                    n++;
                } while (accept(","));
                expect(")");
                // one name over several keys is one index on their columns, in the order written
                if (c.columns.length == 1 && keys.size() > 1) {
                    ((IndexDefinition) keys.get(0)).expression = all.toArray();
                    keys.subList(1, keys.size()).clear();
                }
                c.values = keys.toArray(new IndexDefinition[keys.size()]);
            }
        } else if (accept("drop") || is("truncate")) {
            if (accept("truncate")) {
                expect("table");
                c.kind = SqlCommand.TRUNCATE_TABLE;
            } else if (accept("table")) {
                c.kind = SqlCommand.DROP_TABLE;
            } else {
                expect("index");
                c.kind = SqlCommand.DROP_INDEX;
            }
            if (accept("if")) {
                expect("exists");
                c.ifExists = true;
            }
            if (c.kind == SqlCommand.DROP_INDEX) {
                c.columns = names();
                expect("on");
            }
            c.table = table();
        } else if (accept("alter")) {
            c.kind = SqlCommand.ALTER_TABLE;
            expect("table");
            c.table = table();
            alter(c);
        } else if (accept("rename")) {
            c.kind = SqlCommand.ALTER_TABLE;
            expect("table");
            c.table = table();
            expect("to");
            c.change(78, name());
        } else throw error();
        return c;
    }

    private SqlCommand select(SqlCommand c) throws SQLException {
        c.kind = SqlCommand.SELECT;
        expect("select");
        c.distinct = accept("distinct");
        if (accept("top")) {
            try {
                c.top = Double.parseDouble(number());
            } catch (NumberFormatException e) {
                throw error();
            }
            c.topPercent = accept("percent");
        }
        if (!accept("*")) {
            ObjectVector items = new ObjectVector(), labels = new ObjectVector(), aliases = new ObjectVector();
            do {
                int from = start;
                items.add(or());
                labels.add(sql.substring(from, start).trim());
                aliases.add(accept("as") ? name() : null);
            } while (accept(","));
            c.select = items.toArray();
            c.labels = labels.toArray(new String[labels.size()]);
            c.aliases = aliases.toArray(new String[aliases.size()]);
        }
        expect("from");
        from(c);
        if (accept("where")) c.where = or();
        if (accept("group")) {
            expect("by");
            c.groupBy = expressions();
        }
        if (accept("having")) c.having = or();
        if (accept("order")) {
            expect("by");
            ObjectVector keys = new ObjectVector();
            ObjectVector desc = new ObjectVector();
            do {
                keys.add(or());
                boolean descending = accept("desc");
                if (!descending) accept("asc");
                desc.add(descending);
            } while (accept(","));
            c.orderBy = keys.toArray();
            c.descending = new boolean[desc.size()];
            for (int i = 0; i < desc.size(); i++) c.descending[i] = (Boolean) desc.get(i);
        }
        if (accept("union")) {
            c.unionAll = accept("all");
            c.union = select(new SqlCommand());
        }
        return c;
    }

    /**
     * The FROM list: the first table with its alias, then each joined table as {kind (0 a comma,
     * 1 INNER, 2 LEFT, 3 RIGHT JOIN), ColumnMeta, alias, ON condition}; parentheses only group
     * joins from the left.
     */
    private void from(SqlCommand c) throws SQLException {
        int open = 0;
        while (accept("(")) open++;
        c.table = table();
        c.alias = alias();
        ObjectVector joins = new ObjectVector();
        while (true) {
            while (open > 0 && accept(")")) open--;
            int kind = accept(",") ? 0 : accept("inner") ? 1 : accept("left") ? 2 : accept("right") ? 3 : is("join") ? 1 : -1;
            if (kind < 0) break;
            if (kind > 0) {
                accept("outer");
                expect("join");
            }
            while (accept("(")) open++;
            ColumnMeta table = table();
            String alias = alias();
            Object on = null;
            if (kind > 0) {
                expect("on");
                on = or();
            }
            joins.add(new Object[]{kind, table, alias, on});
        }
        if (open > 0) throw error();
        if (!joins.isEmpty()) c.joins = joins.toArray();
    }

    private String alias() throws SQLException {
        return accept("as") || type == NAME || type == WORD && !isKeyword() ? name() : null;
    }

    /** A word that ends a FROM item rather than naming its alias. */
    private boolean isKeyword() {
        for (String word : new String[]{"where", "group", "having", "order", "union", "inner", "left", "right", "join", "on", "outer"}) {
            if (is(word)) return true;
        }
        return false;
    }

    /**
     * A column of CREATE TABLE or ALTER TABLE: its name, type name, size and constraints; a
     * PRIMARY KEY or UNIQUE column's position goes into primaryKey or unique.
     */
    private ColumnSpec columnSpec(int position, IntList primaryKey, IntList unique) throws SQLException {
        ColumnSpec spec = new ColumnSpec();
        spec.setName(name());
        spec.setTypeName(name());
        try {
            String typeName = spec.getTypeName().toUpperCase(Locale.ROOT);
            spec.setType(JDBCType.valueOf(typeName.equals("INT") ? "INTEGER" : typeName).getVendorTypeNumber());
        } catch (IllegalArgumentException e) {
            throw SQLState.SQLException("Unknown data type " + spec.getTypeName() + " of column " + spec.getName() + ".", 139264);
        }
        if (accept("(")) {
            try {
                spec.setSize(Integer.parseInt(number()));
                if (accept(",")) spec.setScale(Integer.parseInt(number()));
            } catch (NumberFormatException e) {
                throw error();
            }
            expect(")");
        }
        while (type == WORD) {
            if (accept("not")) {
                expect("null");
                spec.setNullable(0);
            } else if (accept("primary")) {
                expect("key");
                spec.setNullable(0);
                primaryKey.add(position);
            } else if (accept("unique")) {
                spec.setUnique(true);
                unique.add(position);
            } else if (accept("default")) {
                spec.setValue(primary());
            } else if (!accept("null")) throw error();
        }
        return spec;
    }

    private String number() throws SQLException {
        if (type != NUMBER) throw error();
        String n = text;
        next();
        return n;
    }

    /**
     * ALTER TABLE t ADD|ALTER|DROP [COLUMN] ..., RENAME [COLUMN] a TO b, RENAME TO n: the changes
     * by the codes the tables' alterTable reads (117 add, 121 alter, 74 drop, 119 rename a
     * column, 78 rename the table).
     */
    private void alter(SqlCommand c) throws SQLException {
        IntList ignored = new IntList();
        do {
            if (accept("add")) {
                accept("column");
                c.change(117, columnSpec(0, ignored, ignored));
            } else if (accept("alter") || accept("modify")) {
                accept("column");
                c.change(121, columnSpec(0, ignored, ignored));
            } else if (accept("drop")) {
                accept("column");
                c.change(74, name());
            } else if (accept("rename")) {
                if (accept("to")) {
                    c.change(78, name());
                    continue;
                }
                accept("column");
                String from = name();
                expect("to");
                c.change(119, new String[]{from, name()});
            } else throw error();
        } while (accept(","));
    }

    // expressions

    private Object[] expressions() throws SQLException {
        ObjectVector list = new ObjectVector();
        do list.add(or()); while (accept(","));
        return list.toArray();
    }

    private Object or() throws SQLException {
        Object left = and();
        while (accept("or")) left = new Condition(SqlCommand.OR, left, and());
        return left;
    }

    private Object and() throws SQLException {
        Object left = not();
        while (accept("and")) left = new Condition(SqlCommand.AND, left, not());
        return left;
    }

    private Object not() throws SQLException {
        if (accept("not")) return new Condition(SqlCommand.NOT, not(), null);
        Object left = primary();
        if (accept("is")) {
            boolean negated = accept("not");
            expect("null");
            return new Condition(negated ? SqlCommand.NOT_NULL : SqlCommand.IS_NULL, left, null);
        }
        int op = is("=") ? 34 : is("<>") || is("!=") ? 33 : is("<") ? 29 : is(">") ? 28 : is("<=") ? 31 : is(">=") ? 30 : 0;
        if (op == 0) return left;
        next();
        return new Condition(op, left, primary());
    }

    private Object primary() throws SQLException {
        Object value;
        if (type == STRING) {
            value = text;
        } else if (type == NUMBER) {
            try {
                value = text.indexOf('.') >= 0 ? (Object) Double.valueOf(text) : (Object) Long.valueOf(text);
                if (value instanceof Long && (Long) value == ((Long) value).intValue()) value = ((Long) value).intValue();
            } catch (NumberFormatException e) {
                throw error();
            }
        } else if (accept("?")) {
            return new Condition(SqlCommand.PARAMETER, parameters++);
        } else if (accept("-")) {
            Object v = primary();
            if (v instanceof Integer) return -(Integer) v;
            if (v instanceof Long) return -(Long) v;
            if (v instanceof Double) return -(Double) v;
            throw error();
        } else if (accept("(")) {
            value = or();
            expect(")");
            return value;
        } else if (type == NAME) {
            String name = name();
            return new ColumnExpression(accept(".") ? name + '.' + name() : name);
        } else if (type == WORD) {
            String word = name();
            if (word.equalsIgnoreCase("null")) return null;
            if (word.equalsIgnoreCase("true") || word.equalsIgnoreCase("false")) return Boolean.valueOf(word);
            if (accept(".")) return new ColumnExpression(word + '.' + name());
            if (!accept("(")) return new ColumnExpression(word);
            if (word.equalsIgnoreCase("count")) {
                value = new Condition(SqlCommand.COUNT, accept("*") ? null : or(), null);
            } else if (word.equalsIgnoreCase("sum")) {
                value = new Condition(SqlCommand.SUM, or(), null);
            } else if (word.equalsIgnoreCase("lower")) {
                value = new Condition(SqlCommand.LOWER, or(), null);
            } else if (word.equalsIgnoreCase("date")) {
                value = new Condition(SqlCommand.DATE, null);
            } else {
                // a pseudo column such as RECNO()
                value = new ColumnExpression(word + "()");
            }
            expect(")");
            return value;
        } else throw error();
        next();
        return value;
    }
}
