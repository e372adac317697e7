package com.valsalia.sql;

import java.util.List;

/**
 * Rows found as byte arrays: whole records or row references.
 */
public class RecordListResultRows extends ResultRows {
    private final List<?> rows;

    public RecordListResultRows(String charset, List<?> rows, int order) {
        super(charset, order);
        this.rows = rows;
    }

    public int size() {
        return rows.size();
    }

    public Object get(int i) {
        return rows.get(i);
    }
}
