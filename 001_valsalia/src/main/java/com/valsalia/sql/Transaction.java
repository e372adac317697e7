package com.valsalia.sql;

import com.valsalia.global.ObjectVector;

import java.sql.Connection;

/**
 * The transaction of a connection. Tables log the changes of top-level statements (depth 0) here
 * and defer those they lock until the commit; an inserted row whose lock is kept until the end is
 * tracked with its row id. The connection commits or rolls back what was logged.
 */
public class Transaction {
    /**
     * One of the JDBC levels TRANSACTION_READ_UNCOMMITTED (1), READ_COMMITTED (2),
     * REPEATABLE_READ (4) and SERIALIZABLE (8).
     */
    public int isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
    /**
     * Nesting of the running statement; 0 for a statement the connection runs itself.
     */
    public int depth;
    /**
     * 1 while auto-commit is off and changes are logged for commit or rollback, else 0.
     */
    public int mode;

    private final Connection connection;
    private final ObjectVector changes = new ObjectVector();
    private final ObjectVector deferred = new ObjectVector();
    private final ObjectVector inserted = new ObjectVector();

    public Transaction(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Logs a change for the commit or rollback, in the order the changes were made.
     */
    public void logChange(ChangeRecord change) {
        changes.add(change);
    }

    /**
     * Keeps a change whose row the table locked while checking the commit; it is applied when
     * the commit goes ahead.
     */
    public void deferChange(ChangeRecord change) {
        deferred.add(change);
    }

    /**
     * Tracks a committed insert under the row id it was locked with, until the transaction ends.
     */
    public void trackInsert(byte[] lockedRowId, ChangeRecord change) {
        inserted.add(new Object[] {lockedRowId, change});
    }

    /**
     * The logged changes (ChangeRecord), oldest first.
     */
    public ObjectVector getChanges() {
        return changes;
    }

    /**
     * The deferred changes (ChangeRecord), in the order they were deferred.
     */
    public ObjectVector getDeferred() {
        return deferred;
    }

    /**
     * The tracked inserts, each an Object[] of the locked row id and its ChangeRecord.
     */
    public ObjectVector getInserted() {
        return inserted;
    }

    /**
     * Forgets everything logged, at the end of a commit or rollback.
     */
    public void clear() {
        changes.clear();
        deferred.clear();
        inserted.clear();
    }
}
