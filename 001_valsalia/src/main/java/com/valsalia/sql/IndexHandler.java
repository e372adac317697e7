package com.valsalia.sql;

import com.valsalia.sql.common.Column;

import java.sql.SQLException;

/**
 * Row accessor over a file table: values are read from the record it is on.
 */
public class IndexHandler implements ColumnContainer {
    final BaseTable table;
    private Object record;

    public IndexHandler(BaseTable table) {
        this.table = table;
    }

    public void setRecord(Object record) {
        this.record = record;
    }

    public Object readColumn(Column column, String encoding) throws SQLException {
        return record == null ? null : table.readField(record, column, 0, encoding);
    }
}
