package com.valsalia.sql;

import com.valsalia.sql.common.Column;

/**
 * A column as a CREATE TABLE or ALTER TABLE statement defines it, before a driver maps it onto
 * its own field type.
 */
public class ColumnSpec extends Column {
    public ColumnSpec() {
    }

    public ColumnSpec(int type, int size, int scale, Object defaultValue) {
        setType(type);
        setSize(size);
        setScale(scale);
        setValue(defaultValue);
    }

    /**
     * The name in a connection's name case: 0 as written, 1 upper case, 2 lower case.
     */
    public String getName(int nameCase) {
        String name = getName();
        return name == null || nameCase == 0 ? name : nameCase == 1 ? name.toUpperCase() : name.toLowerCase();
    }
}
