package com.valsalia.sql;

import com.valsalia.global.IntList;
import com.valsalia.storage.OpenOptions;

import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * A temporary index kept in a temporary file (RecordFile) once its keys are too many to hold in
 * memory. Rows inserted and deleted after the file was written are kept beside it, by key.
 */
public class SpillSink extends ResultSink {
    public final RecordFile file;
    final OpenOptions options;
    private int committed;
    private final HashMap<ByteBuffer, IntList> added = new HashMap<ByteBuffer, IntList>();
    private final HashMap<ByteBuffer, IntList> removed = new HashMap<ByteBuffer, IntList>();

    public SpillSink(String indexName, Object target, int keyLength, OpenOptions options, String tempDir)
            throws SQLException {
        super(target);
        this.options = options;
        this.file = new RecordFile(indexName, keyLength, options, tempDir);
    }

    /**
     * Takes the records now in the file as the index.
     */
    public synchronized void commit(String encoding) throws SQLException {
        committed = file.count();
        added.clear();
        removed.clear();
    }

    public synchronized void insert(Object value, int row, String encoding) throws SQLException {
        ByteBuffer key = ByteBuffer.wrap(file.encode(value, encoding));
        if (!take(removed, key, row)) {
            put(added, key, row);
        }
    }

    public synchronized void delete(Object value, int row, String encoding) throws SQLException {
        ByteBuffer key = ByteBuffer.wrap(file.encode(value, encoding));
        if (!take(added, key, row)) {
            put(removed, key, row);
        }
    }

    public synchronized int[] getRows(Object value, String encoding) throws SQLException {
        byte[] key = file.encode(value, encoding);
        IntList rows = new IntList();
        file.collect(key, committed, rows);
        IntList gone = removed.get(ByteBuffer.wrap(key));
        for (int i = 0; gone != null && i < gone.size(); i++) {
            rows.removeValue(gone.get(i));
        }
        IntList more = added.get(ByteBuffer.wrap(key));
        for (int i = 0; more != null && i < more.size(); i++) {
            rows.add(more.get(i));
        }
        return rows.toArray();
    }

    public synchronized void close() {
        file.close();
        committed = 0;
    }

    private static void put(HashMap<ByteBuffer, IntList> map, ByteBuffer key, int row) {
        IntList rows = map.get(key);
        if (rows == null) {
            map.put(key, rows = new IntList());
        }
        rows.add(row);
    }

    private static boolean take(HashMap<ByteBuffer, IntList> map, ByteBuffer key, int row) {
        IntList rows = map.get(key);
        if (rows == null || rows.indexOf(row) < 0) {
            return false;
        }
        rows.removeValue(row);
        return true;
    }
}
