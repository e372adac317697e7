package com.valsalia.sql;

import com.valsalia.data.ValueUtil;
import com.valsalia.global.IntList;

import java.util.TreeMap;

/**
 * A temporary index held in memory: sorted values, each with its rows.
 */
public class DirectSink extends ResultSink {
    private final TreeMap<Object, IntList> keys = new TreeMap<Object, IntList>(ValueUtil::compare);

    public DirectSink(Object target) {
        super(target);
    }

    public synchronized void insert(Object value, int row, String encoding) {
        IntList rows = keys.get(value);
        if (rows == null) {
            keys.put(value, rows = new IntList());
        }
        rows.add(row);
    }

    /**
     * The insert of a scan that knows the source's row count; the rows of one value grow as they
     * come, so the count is not needed here.
     */
    public void insert(Object value, int row, String encoding, int rowCount) {
        insert(value, row, encoding);
    }

    public synchronized void delete(Object value, int row, String encoding) {
        IntList rows = keys.get(value);
        if (rows != null) {
            rows.removeValue(row);
            if (rows.size() == 0) {
                keys.remove(value);
            }
        }
    }

    public synchronized int[] getRows(Object value, String encoding) {
        IntList rows = keys.get(value);
        return rows == null ? new int[0] : rows.toArray();
    }

    public synchronized void close() {
        keys.clear();
    }
}
