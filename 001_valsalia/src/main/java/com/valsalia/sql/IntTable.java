package com.valsalia.sql;

import com.valsalia.global.NameMap;

/**
 * The temporary indexes of a source by column: RowHandle's names for NameMap's lookups.
 */
public class IntTable extends NameMap {
    public IntTable(int capacity) {
        super(capacity, true);
    }

    /**
     * The position stored under name, or -1.
     */
    public int find(Object name) {
        return indexOf(name);
    }

    public void add(String name, int position) {
        put(name, position);
    }
}
