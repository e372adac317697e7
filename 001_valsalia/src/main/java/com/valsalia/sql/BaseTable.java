package com.valsalia.sql;

import com.valsalia.global.ByteUtil;
import com.valsalia.global.LruCache;
import com.valsalia.global.NameMap;
import com.valsalia.global.ObjectVector;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.Column;
import com.valsalia.storage.DataLock;
import com.valsalia.storage.DataSource;
import com.valsalia.storage.LevelLock;
import com.valsalia.storage.OpenOptions;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Map;

/**
 * A table file, shared through its driver's pool by every statement that opens it. It holds the
 * table at a lock level, keeps the rows it has locked for transactions, and refuses changes
 * through a read-only connection. Each driver's table supplies the row lock itself
 * (createRowLock), its pool (getOwner) and the switch of access mode.
 */
public abstract class BaseTable extends LevelLock {
    /** Column and pseudo-column names by position, filled by the driver's table. */
    protected NameMap names;
    /** Recently used column values or keys, as the driver's table keeps them. */
    protected LruCache cache;
    protected final int cacheSize;
    protected final int lockMode;
    /** The row locks transactions hold, by row id: each an Object[] {owner, shared, DataLock}. */
    private final Map<String, ObjectVector> rowLocks = new HashMap<String, ObjectVector>();

    /**
     * @param name the key the table is pooled under
     * @param description the table's name, as messages show it
     */
    protected BaseTable(String name, String description, int lockLevel, int accessMode, int timeout, int cacheSize, int lockMode) throws SQLException {
        super(name, description, lockLevel, timeout, timeout);
        this.accessMode = accessMode;
        this.cacheSize = cacheSize;
        this.lockMode = lockMode;
    }

    public String getTableName() {
        return getDescription();
    }

    /** The pool key of a table: its file, the access mode it is opened in, and its name. */
    protected static String cacheKey(DataSource source, int accessMode, String name) {
        return source.getPath() + (char) accessMode + (name == null ? "" : name);
    }

    public abstract int getColumnCount() throws SQLException;

    /** The definition of a column, by its 0-based position. */
    protected abstract Column getColumn(int index) throws SQLException;

    // The scan a statement walks: column lookup and accessors in the statement's scope, the row
    // ids from before the first row on, the rows of a batch into a FieldBuffer, and their values.

    /** A column's 0-based position, found by its name in the statement's scope; -1 when absent. */
    protected abstract int indexOfColumn(SessionContext scope, String name) throws SQLException;

    /** The accessor of a column in the statement's scope; its definition names and types it. */
    protected abstract TypedColumn createCursor(SessionContext scope, int column, String charset) throws SQLException;

    /** 2 when the name is a pseudo column, whose value is the row number; else 0. */
    protected abstract int checkRecnoColumn(int type, String name, Object[] meta) throws SQLException;

    /** The row id before the first row. */
    protected abstract byte[] getMinRowId();

    /** The row id offset rows from a row id, or a sentinel before the first or past the last. */
    protected abstract byte[] seekRowId(byte[] rowId, int offset) throws SQLException;

    protected abstract int rowNumberOf(byte[] rowId) throws SQLException;

    /**
     * Reads up to length rows from a row id on into the buffer (values or records) and their ids
     * into rowIds; returns the count read, 0 at a sentinel.
     */
    protected abstract int fetchRows(Transaction transaction, byte[] rowId, int length, byte[][] rowIds, FieldBuffer buffer, int mode) throws SQLException;

    /** The value of a column in a fetched row (its buffer values or record). */
    protected abstract Object readField(Object record, Column column, int sequence, String charset) throws SQLException;

    /**
     * How far an index serves a condition of an operator on the named column: 0 not at all, above
     * 0 the optimizer may take it.
     */
    protected int getOptimizeLevel(int operator, String column, Object[] values) throws SQLException {
        return 0;
    }

    /**
     * Encodes an index filter as the index's keys; false when the index can't answer it (it may
     * match nothing), and the rows are scanned.
     */
    protected boolean canUseIndex(int keyIndex, Filter filter, String charset) throws SQLException {
        throw new SQLFeatureNotSupportedException("Table " + getTableName() + " has no index.");
    }

    /** The records of index keyIndex that an encoded filter finds. */
    protected ResultRows queryIndex(int keyIndex, QueryParams phrase, Filter filter, String charset, int includeMeta, String name) throws SQLException {
        throw new SQLFeatureNotSupportedException("Table " + getTableName() + " has no index.");
    }

    /** Locks one row for owner, waiting up to timeout ms; null when the driver takes no lock. */
    protected abstract DataLock createRowLock(Object owner, byte[] rowId, boolean shared, int timeout) throws SQLException;

    /**
     * Locks a row for a transaction and keeps the lock until unlockRow; null when the transaction
     * holds the row already. While another owner holds the row (and not both locks are shared)
     * the call waits, up to timeout ms, then fails.
     */
    protected DataLock lockRow(Object transaction, byte[] rowId, boolean shared, int timeout) throws SQLException {
        checkOpen();
        String key = ByteUtil.toHex(rowId);
        long deadline = System.currentTimeMillis() + Math.max(timeout, 0);
        synchronized (rowLocks) {
            while (conflicts(rowLocks.get(key), transaction, shared)) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0)
                    throw SQLState.SQLException("Failed to lock row " + key + " of table " + getTableName() + " within " + timeout + " msecs.", 721152);
                try {
                    rowLocks.wait(wait);
                } catch (InterruptedException e) {
                    throw SQLState.SQLException("Failed to lock row " + key + " of table " + getTableName() + ".", e, 721152);
                }
            }
            // A transaction that holds the row already takes no second lock: the store's region
            // locks are not reentrant.
            ObjectVector held = rowLocks.get(key);
            for (int i = 0; held != null && i < held.size(); i++) {
                if (((Object[]) held.get(i))[0] == transaction) return null;
            }
            DataLock lock = createRowLock(transaction, rowId, shared, timeout);
            if (lock != null) {
                if (!rowLocks.containsKey(key)) rowLocks.put(key, new ObjectVector(1));
                rowLocks.get(key).add(new Object[]{transaction, shared, lock});
            }
            return lock;
        }
    }

    private static boolean conflicts(ObjectVector held, Object owner, boolean shared) {
        for (int i = 0; held != null && i < held.size(); i++) {
            Object[] h = (Object[]) held.get(i);
            if (h[0] != owner && !(shared && (Boolean) h[1])) return true;
        }
        return false;
    }

    /** Frees a lock lockRow gave; a null lock is nothing to free. */
    protected void unlockRow(byte[] rowId, DataLock lock) throws SQLException {
        if (lock != null) release(rowId, null, lock);
    }

    /** Frees the locks a transaction holds on the row, when its transaction ends. */
    protected void releaseRow(Object transaction, byte[] rowId) throws SQLException {
        release(rowId, transaction, null);
    }

    /** Frees the locks on the row that are lock, or that owner holds. */
    private void release(byte[] rowId, Object owner, DataLock lock) throws SQLException {
        String key = ByteUtil.toHex(rowId);
        ObjectVector freed = new ObjectVector(1);
        synchronized (rowLocks) {
            ObjectVector held = rowLocks.get(key);
            for (int i = held == null ? -1 : held.size() - 1; i >= 0; i--) {
                Object[] h = (Object[]) held.get(i);
                if (h[2] == lock || (owner != null && h[0] == owner)) freed.add(((Object[]) held.remove(i))[2]);
            }
            if (held != null && held.isEmpty()) rowLocks.remove(key);
            rowLocks.notifyAll();
        }
        for (Object f : freed) DataLock.release((DataLock) f);
    }

    /**
     * Before a commit writes anything: locks the change's row where the commit will write it, and
     * defers the change in its transaction so that the lock is freed when the transaction ends.
     * @return false when the change can't be committed
     */
    protected abstract boolean checkCommit(ChangeRecord change) throws SQLException;

    /** Writes a logged change at the commit. */
    protected abstract void commitRow(ChangeRecord change) throws SQLException;

    /**
     * Undoes a logged change: a written one (sender) is restored in the table, a pending one only
     * leaves its statement.
     */
    protected abstract void rollbackRow(ChangeRecord change, boolean sender) throws SQLException;

    /**
     * Adds a row of the values given for the columns at positions; returns its row id. A driver
     * whose tables can't be changed refuses.
     */
    protected byte[] insertRow(Statement2 statement, int[] positions, Object[] values, Object[] generatedKeys, OpenOptions options, String charset) throws SQLException {
        throw SQLState.SQLException("Failed to change table " + getTableName() + ": it is read-only.", 393216);
    }

    /**
     * Sets the columns at positions of a row to the values given; the row as it was goes to the
     * buffer's current slot.
     */
    protected byte[] updateRow(Statement2 statement, byte[] rowId, FieldBuffer buffer, int[] positions, Object[] values, Object[] row, int[] converted, boolean deleteFirst, OpenOptions options, String charset) throws SQLException {
        throw SQLState.SQLException("Failed to change table " + getTableName() + ": it is read-only.", 393216);
    }

    /** Removes a row; false when there is none. */
    protected boolean deleteRow(Statement2 statement, byte[] rowId, boolean delete, OpenOptions options, String charset) throws SQLException {
        throw SQLState.SQLException("Failed to change table " + getTableName() + ": it is read-only.", 393216);
    }

    /** Whether a transaction holds a lock on the row. */
    protected boolean isRowLocked(byte[] rowId) throws SQLException {
        synchronized (rowLocks) {
            return rowLocks.containsKey(ByteUtil.toHex(rowId));
        }
    }

    /** Waits until no other transaction holds the row, by taking a shared lock and freeing it. */
    protected void awaitRow(Object transaction, byte[] rowId, int timeout) throws SQLException {
        unlockRow(rowId, lockRow(transaction, rowId, true, timeout));
    }

    /** A change through a read-only connection is refused. */
    protected void prepareWrite(TransRecord statement) throws SQLException {
        checkOpen();
        if (statement.getTransaction().getConnection().isReadOnly())
            throw SQLState.SQLException("Failed to change table " + getTableName() + " through a read-only connection.", 393216);
    }

    public void close() throws SQLException {
        ObjectVector held = new ObjectVector();
        synchronized (rowLocks) {
            for (ObjectVector locks : rowLocks.values()) held.addAll(locks);
            rowLocks.clear();
            rowLocks.notifyAll();
        }
        for (Object h : held) DataLock.release((DataLock) ((Object[]) h)[2]);
        super.close();
    }
}
