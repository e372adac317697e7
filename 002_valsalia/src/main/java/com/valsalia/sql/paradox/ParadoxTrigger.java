package com.valsalia.sql.paradox;

import com.valsalia.sql.Statement2;

/**
 * Runs after a table has written a row for a statement: the statement is bound to the table, so
 * that the connection's commit and rollback reach the table through the change the row logs.
 */
final class ParadoxTrigger {
    private ParadoxTrigger() {
    }

    static void fire(Statement2 context, ParadoxTable2 table) {
        if (context.getTable() == null) context.setTable(table);
    }
}
