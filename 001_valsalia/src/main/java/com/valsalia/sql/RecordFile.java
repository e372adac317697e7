package com.valsalia.sql;

import com.valsalia.engine.RecordSorter;
import com.valsalia.global.ByteCodec;
import com.valsalia.global.IntList;
import com.valsalia.global.StringCodec;
import com.valsalia.storage.DataStore;
import com.valsalia.storage.DataStoreFactory;
import com.valsalia.storage.OpenOptions;

import java.sql.SQLException;

/**
 * The temporary file of a spilled index: fixed-length records, each a key of recordLength bytes
 * followed by a 4-byte row number, sorted by key. Keys are encoded so that their unsigned byte
 * order is the order of the values.
 */
public class RecordFile {
    public final int recordLength;
    /**
     * 1 keeps every record of equal keys (sort mode 84), any other value one of each (92).
     */
    public int format = 1;
    private final DataStore store;

    public RecordFile(String name, int keyLength, OpenOptions options, String tempDir) throws SQLException {
        OpenOptions temp = new OpenOptions();
        temp.tempDir = tempDir;
        temp.timeout = options.timeout;
        this.recordLength = keyLength;
        this.store = DataStoreFactory.openTemp(name.replaceAll("\\W", "_"), temp);
    }

    /**
     * The key of value: numbers (as doubles from 8 bytes up) and dates with their sign bit turned,
     * most significant byte first; text in encoding and bytes cut or zero-padded; null all zeros.
     */
    public byte[] encode(Object value, String encoding) {
        byte[] key = new byte[recordLength];
        if (value instanceof Boolean) {
            value = ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof Number || value instanceof java.util.Date) {
            long bits;
            if (value instanceof java.util.Date) {
                bits = ((java.util.Date) value).getTime() ^ Long.MIN_VALUE;
            } else if (recordLength >= 8) {
                bits = Double.doubleToLongBits(((Number) value).doubleValue() + 0.0);
                bits = bits < 0 ? ~bits : bits ^ Long.MIN_VALUE;
            } else {
                bits = ((Number) value).longValue() ^ (1L << (recordLength * 8 - 1));
            }
            for (int i = Math.min(recordLength, 8) - 1; i >= 0; i--, bits >>>= 8) {
                key[i] = (byte) bits;
            }
        } else if (value != null) {
            byte[] b = value instanceof byte[] ? (byte[]) value : StringCodec.encode(value.toString(), encoding);
            System.arraycopy(b, 0, key, 0, Math.min(b.length, recordLength));
        }
        return key;
    }

    public void reset() throws SQLException {
        store.truncateAt(0);
    }

    public RecordFile writer() {
        return this;
    }

    /**
     * Writes the sorted records of sorter from the start of the file.
     */
    public void write(RecordSorter sorter) throws SQLException {
        byte[] record = new byte[recordLength + 4];
        for (int i = 0; i < sorter.size(); i++) {
            sorter.getRecord(i, record);
            store.writeAt((long) i * record.length, record);
        }
    }

    public int count() throws SQLException {
        return (int) (store.size() / (recordLength + 4));
    }

    /**
     * Adds to rows the row numbers of the first count records whose key equals key.
     */
    public void collect(byte[] key, int count, IntList rows) throws SQLException {
        byte[] record = new byte[recordLength + 4];
        int lo = 0;
        int hi = count;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            store.readAt((long) mid * record.length, record);
            if (com.valsalia.global.ByteUtil.compare(record, 0, recordLength, key, 0, recordLength) < 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        for (int i = lo; i < count; i++) {
            store.readAt((long) i * record.length, record);
            if (com.valsalia.global.ByteUtil.compare(record, 0, recordLength, key, 0, recordLength) != 0) {
                break;
            }
            rows.add(ByteCodec.readInt(record, recordLength, 4));
        }
    }

    public void close() {
        try {
            store.release();
        } catch (SQLException ignored) {
            // the temporary file goes at exit
        }
    }
}
