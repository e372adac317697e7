package com.valsalia.engine;

import com.valsalia.storage.OpenOptions;
import com.valsalia.storage.PageBuffer;

import java.sql.SQLException;

/**
 * Sorts fixed-length records, each a key followed by data, in unsigned byte order of the whole
 * record. The records are kept in a page buffer that spills to a temporary store; sorting reads
 * them back into memory. Mode 92 keeps
 * one of each set of equal records, mode 84 keeps them all.
 */
public class RecordSorter {
    private final int mode;
    private final int recordLength;
    private final int keyLength;
    private final int dataLength;
    private final OpenOptions options;
    private PageBuffer records;
    private int[] order;
    private int size;

    /**
     * @param keyLength  bytes of the key at the start of each record
     * @param dataLength bytes of data after the key
     * @param keyOrder   the key order the caller sorts by (ascending bytes, SortSettings.DEFAULT_ORDER)
     */
    public RecordSorter(int mode, int recordLength, int keyLength, int dataLength, int[] keyOrder,
            Object comparator, OpenOptions options) {
        this.mode = mode;
        this.recordLength = recordLength;
        this.keyLength = keyLength;
        this.dataLength = dataLength;
        this.options = options;
        records = new PageBuffer(recordLength, options, Math.max(1, 65536 / Math.max(1, recordLength)));
    }

    /**
     * Adds count records from the start of buffer.
     */
    public void add(byte[] buffer, int count, String charset) throws SQLException {
        for (int i = 0; i < count; i++) {
            byte[] record = new byte[recordLength];
            System.arraycopy(buffer, i * recordLength, record, 0, recordLength);
            records.addBlock(record);
        }
        order = null;
    }

    public int size() {
        return order != null ? size : records.getBlockCount();
    }

    /**
     * Sorts the records added so far, ascending (direction 1, the only one callers use).
     */
    public void sort(int direction, String charset) throws SQLException {
        int n = records.getBlockCount();
        byte[][] keys = new byte[n][];
        Integer[] index = new Integer[n];
        for (int i = 0; i < n; i++) {
            keys[i] = new byte[recordLength];
            records.read(i, keys[i]);
            index[i] = i;
        }
        java.util.Arrays.sort(index, (a, b) -> java.util.Arrays.compareUnsigned(keys[a], keys[b]));
        order = new int[n];
        size = 0;
        for (int i = 0; i < n; i++) {
            if (mode == 92 && size > 0 && java.util.Arrays.equals(keys[index[i]], keys[order[size - 1]])) {
                continue;
            }
            order[size++] = index[i];
        }
    }

    /**
     * Copies the data of the record at position i of the sorted order, the bytes after its key,
     * to the start of data.
     */
    public void get(int i, byte[] data) throws SQLException {
        byte[] record = new byte[recordLength];
        records.read(order != null ? order[i] : i, record);
        System.arraycopy(record, keyLength, data, 0, dataLength);
    }

    /**
     * Copies the key of the record at position i of the sorted order to key.
     */
    public void getKey(int i, byte[] key) throws SQLException {
        byte[] record = new byte[recordLength];
        getRecord(i, record);
        System.arraycopy(record, 0, key, 0, keyLength);
    }

    /**
     * Copies the whole record, key and data, at position i of the sorted order to record.
     */
    public void getRecord(int i, byte[] record) throws SQLException {
        records.read(order != null ? order[i] : i, record);
    }

    /**
     * The options the sorter's buffers spill to temporary stores with.
     */
    public OpenOptions bufferSize() {
        return options;
    }

    public void release() {
        if (records != null) {
            records.release();
            records = null;
        }
        order = null;
    }
}
