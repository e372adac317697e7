package com.valsalia.sql;

import com.valsalia.expression.Condition;
import com.valsalia.global.IntList;
import com.valsalia.storage.OpenOptions;

import java.sql.SQLException;

/**
 * A temporary index kept in a temporary file (RecordFile, a B-tree of IndexNode pages) once its
 * keys are too many to hold in memory.
 */
public class SpillSink extends ResultSink {
    public final RecordFile file;
    final OpenOptions options;
    private IndexNode root;

    public SpillSink(String indexName, Object target, int keyLength, OpenOptions options, String tempDir)
            throws SQLException {
        super(target);
        this.options = options;
        this.file = new RecordFile(indexName, keyLength, options, tempDir);
        this.root = file.root();
    }

    /**
     * Takes the B-tree the file now holds as the index.
     */
    public synchronized void commit(String encoding) throws SQLException {
        root = file.root();
    }

    public synchronized void insert(Object value, int row, String encoding) throws SQLException {
        byte[] key = file.encode(value, encoding);
        root.insert(new byte[][] {key, key}, row);
    }

    public synchronized void delete(Object value, int row, String encoding) throws SQLException {
        byte[] key = file.encode(value, encoding);
        root.deleteRecord(new byte[][] {key, key}, row);
    }

    /**
     * The rows under the key of value (34: keys equal to it).
     */
    public synchronized int[] getRows(Object value, String encoding) throws SQLException {
        byte[] key = file.encode(value, encoding);
        IntList rows = new IntList();
        root.scanMatches(rows, new Condition(34, new Object[] {key}), new byte[][] {key, key});
        return rows.toArray();
    }

    public synchronized void close() {
        file.close();
    }
}
