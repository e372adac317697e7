package com.valsalia.sql;

import com.valsalia.global.ByteUtil;
import com.valsalia.global.LruCache;
import com.valsalia.global.NameMap;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.Column;
import com.valsalia.storage.DataLock;
import com.valsalia.storage.DataSource;
import com.valsalia.storage.LevelLock;

import java.sql.SQLException;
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
    private final Map<String, DataLock> rowLocks = new HashMap<String, DataLock>();

    /**
     * @param name the key the table is pooled under
     * @param description the table's name, as messages show it
     */
    protected BaseTable(String name, String description, int lockLevel, int accessMode, int timeout, int cacheSize, int lockMode) throws SQLException {
        super(name, description, timeout, lockLevel, timeout);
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

    /** Locks one row for owner, waiting up to timeout ms; null when the driver takes no lock. */
    protected abstract DataLock createRowLock(Object owner, byte[] rowId, boolean shared, int timeout) throws SQLException;

    /** Locks a row for a transaction and keeps the lock until unlockRow. */
    protected DataLock lockRow(Object transaction, byte[] rowId, boolean shared, int timeout) throws SQLException {
        checkOpen();
        DataLock lock = createRowLock(transaction, rowId, shared, timeout);
        if (lock != null) {
            synchronized (rowLocks) {
                rowLocks.put(ByteUtil.toHex(rowId), lock);
            }
        }
        return lock;
    }

    /** Frees a lock lockRow gave; a null lock is nothing to free. */
    protected void unlockRow(byte[] rowId, DataLock lock) throws SQLException {
        if (lock == null) return;
        synchronized (rowLocks) {
            rowLocks.remove(ByteUtil.toHex(rowId));
        }
        DataLock.release(lock);
    }

    /** Frees the lock this table holds on the row for a transaction, if it holds one. */
    protected void unlockRow(byte[] rowId) throws SQLException {
        DataLock lock;
        synchronized (rowLocks) {
            lock = rowLocks.remove(ByteUtil.toHex(rowId));
        }
        DataLock.release(lock);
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

    /** Whether this table holds a row lock on the row. */
    protected boolean isRowLocked(byte[] rowId) throws SQLException {
        synchronized (rowLocks) {
            return rowLocks.containsKey(ByteUtil.toHex(rowId));
        }
    }

    /** Waits until no other transaction holds the row, by taking a shared lock and freeing it. */
    protected void awaitRow(Object transaction, byte[] rowId, int timeout) throws SQLException {
        checkOpen();
        DataLock.release(createRowLock(transaction, rowId, true, timeout));
    }

    /** A change through a read-only connection is refused. */
    protected void prepareWrite(TransRecord statement) throws SQLException {
        checkOpen();
        if (statement.getTransaction().getConnection().isReadOnly())
            throw SQLState.SQLException("Failed to change table " + getTableName() + " through a read-only connection.", 393216);
    }

    public void close() throws SQLException {
        synchronized (rowLocks) {
            for (DataLock lock : rowLocks.values()) DataLock.release(lock);
            rowLocks.clear();
        }
        super.close();
    }
}
