package com.valsalia.data;

import com.valsalia.engine.RecordSorter;
import com.valsalia.storage.OpenOptions;

import java.sql.SQLException;

/**
 * RowHandle's names for a RecordSorter that collects the records of a spilled index.
 */
public class RecordBuilder extends RecordSorter {
    public RecordBuilder(int mode, int recordLength, int keyLength, int dataLength, int[] keyOrder,
            Object comparator, OpenOptions options) {
        super(mode, recordLength, keyLength, dataLength, keyOrder, comparator, options);
    }

    public void append(byte[] buffer, int count, String charset) throws SQLException {
        add(buffer, count, charset);
    }

    public void flush(int direction, String charset) throws SQLException {
        sort(direction, charset);
    }

    public int count() {
        return size();
    }
}
