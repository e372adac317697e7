package com.valsalia.sql;

import com.valsalia.global.IntList;

/**
 * Rows found as numbers.
 */
public class IntListResultRows extends ResultRows {
    private final IntList rows;

    public IntListResultRows(String charset, IntList rows, int order) {
        super(charset, order);
        this.rows = rows;
    }

    public int size() {
        return rows.size();
    }

    public Object get(int i) {
        return Integer.valueOf(rows.get(i));
    }
}
