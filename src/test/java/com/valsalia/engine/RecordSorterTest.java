package com.valsalia.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valsalia.storage.OpenOptions;
import java.util.Arrays;
import java.util.Random;
import org.junit.Test;

public class RecordSorterTest {
    /** More records than the in-memory pages hold, so they spill to a temporary store. */
    @Test
    public void sortsSpilledRecordsDropsDuplicatesInMode92AndGivesTheirData() throws Exception {
        int n = 2000, length = 100;
        byte[][] expected = new byte[n][length];
        Random random = new Random(1);
        for (byte[] r : expected) random.nextBytes(r);
        expected[7] = expected[3].clone();

        RecordSorter all = new RecordSorter(84, length, 4, length - 4, null, null, new OpenOptions());
        RecordSorter distinct = new RecordSorter(92, length, 4, length - 4, null, null, new OpenOptions());
        for (byte[] r : expected) {
            all.add(r, 1, null);
            distinct.add(r, 1, null);
        }
        all.sort(1, null);
        distinct.sort(1, null);
        assertEquals(n, all.size());
        assertEquals(n - 1, distinct.size());

        Arrays.sort(expected, Arrays::compareUnsigned);
        byte[] data = new byte[length - 4];
        for (int i = 0; i < n; i++) {
            all.get(i, data);
            assertArrayEquals(Arrays.copyOfRange(expected[i], 4, length), data);
        }
        all.release();
        distinct.release();
    }
}
