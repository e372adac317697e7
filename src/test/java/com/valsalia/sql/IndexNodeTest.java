package com.valsalia.sql;

import com.valsalia.expression.Condition;
import com.valsalia.global.ByteCodec;
import com.valsalia.global.IntList;
import com.valsalia.storage.OpenOptions;
import org.junit.Test;

import java.sql.SQLException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * B-tree pages (IndexNode) in an IndexTree's page file: enough keys to split leaves and grow an
 * internal root, looked up, scanned and deleted again.
 */
public class IndexNodeTest {

    private static byte[][] keys(int value) {
        byte[] key = new byte[8];
        ByteCodec.writeIntReversed(value, key, 4, 4);
        return new byte[][] {key, key};
    }

    @Test
    public void keysInsertedAreFoundScannedAndDeleted() throws SQLException {
        IndexTree tree = new IndexTree("K", 8, (byte) 0, 0, false, new OpenOptions());
        IndexNode root = new IndexNode(tree);
        int n = 3000;
        for (int i = 0; i < n; i++) {
            int value = (i * 7919) % n;
            assertTrue(root.insert(keys(value), value + 1));
        }
        for (int value = 0; value < n; value += 37) {
            assertEquals(value + 1, root.findRecordId(keys(value)));
        }
        IntList all = new IntList();
        root.scanMatches(all, new Condition(84, null), new byte[][] {new byte[8], new byte[8]});
        assertEquals(n, all.size());
        for (int i = 0; i < n; i++) {
            assertEquals("in key order", i + 1, all.get(i));
        }
        for (int value = 0; value < n; value += 2) {
            assertTrue(root.deleteRecord(keys(value), value + 1));
        }
        assertEquals(0, root.findRecordId(keys(100)));
        assertEquals(102, root.findRecordId(keys(101)));
        assertEquals(n / 2, root.getRecordIds().size());
    }

    @Test
    public void aKeyIsFoundAtOnceAlsoWhenItsInsertSplitsTheRoot() throws SQLException {
        // a 2048-byte root leaf fills at about 500 of these keys: at the count that fills it, the
        // next key at its end, or one at its middle, splits the root
        for (int count = 490; count < 530; count++) {
            IndexNode root = new IndexNode(new IndexTree("K", 8, (byte) 0, 0, false, new OpenOptions()));
            for (int value = 0; value < 2 * count; value += 2) {
                assertTrue(root.insert(keys(value), value + 1));
                assertEquals(value + 1, root.findRecordId(keys(value)));
            }
            int middle = 2 * (count / 2) - 1;
            assertTrue(root.insert(keys(middle), middle + 1));
            assertEquals(middle + 1, root.findRecordId(keys(middle)));
        }
    }
}
