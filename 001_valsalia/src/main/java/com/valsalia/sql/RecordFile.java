package com.valsalia.sql;

import com.valsalia.engine.RecordSorter;
import com.valsalia.global.StringCodec;
import com.valsalia.storage.OpenOptions;

import java.sql.SQLException;

/**
 * The temporary file of a spilled index: a B-tree (IndexTree) of keys of recordLength bytes, each
 * with its row number. Keys are encoded so that their unsigned byte order is the order of the
 * values.
 */
public class RecordFile {
    public final int recordLength;
    /**
     * 1 keeps equal keys (sort mode 84, IndexTree kind 1), any other value one of each (92).
     */
    public int format = 1;
    private final String name;
    private final OpenOptions options = new OpenOptions();
    private IndexTree tree;

    public RecordFile(String name, int keyLength, OpenOptions options, String tempDir) throws SQLException {
        this.options.tempDir = tempDir;
        this.options.timeout = options.timeout;
        this.name = name.replaceAll("\\W", "_");
        this.recordLength = keyLength;
        reset();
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

    /**
     * Starts the index again as an empty B-tree in a new temporary page file.
     */
    public void reset() throws SQLException {
        close();
        tree = new IndexTree(name, recordLength, (byte) 0, format, false, options);
    }

    public RecordFile writer() {
        return this;
    }

    /**
     * Loads the sorted records of sorter, keys with their row numbers, into the empty tree.
     */
    public void write(RecordSorter sorter) throws SQLException {
        root().bulkLoad(sorter);
    }

    /**
     * The root page of the index, read again from the file.
     */
    public IndexNode root() throws SQLException {
        return new IndexNode(tree);
    }

    public void close() {
        try {
            if (tree != null) tree.release();
        } catch (SQLException ignored) {
            // the temporary file goes at exit
        }
    }
}
