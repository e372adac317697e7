package com.valsalia.storage;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;

import org.junit.Test;

public class DataStoreFactoryTest {

    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * 31 + seed);
        }
        return b;
    }

    /** Writes at an offset, reads the bytes back, and checks that a locked region is refused. */
    private static void roundTrip(DataStore store) throws SQLException {
        byte[] data = bytes(5000, 7);
        store.writeAt(4000, data);
        byte[] back = new byte[5000];
        assertEquals(5000, store.readAt(4000, back));
        assertArrayEquals(data, back);
        assertEquals(9000, store.size());

        DataLock lock = store.lockRegion("owner A", 123, 1, false, 0);
        assertTrue(store.isRegionLocked(123, 1, false));
        try {
            store.lockRegion("owner B", 123, 1, false, 50);
            fail("a held region was locked again");
        } catch (SQLException e) {
            assertEquals(721152, e.getErrorCode());
        }
        DataLock.release(lock);
        DataLock.release(store.lockRegion("owner B", 123, 1, false, 0));
    }

    @Test
    public void opensFileMemoryAndMappedStores() throws Exception {
        OpenOptions options = new OpenOptions();
        File dir = Files.createTempDirectory("store").toFile();

        DataStore file = DataStoreFactory.open(DataStoreFactory.openPath(new File(dir, "t.DB").getPath(), options), 1, 0, options);
        assertTrue(file instanceof RandomAccessFileStore);
        roundTrip(file);
        file.release();

        DataSource mem = DataStoreFactory.openPath("_memory_/job1", options).resolve("t", "DB");
        DataStore m = DataStoreFactory.open(mem, 1, 0x1000, options);
        roundTrip(m);
        byte[] seen = new byte[3];
        DataStoreFactory.open(DataStoreFactory.openPath("_memory_/job1/t.DB", options), 6, 0, options).readAt(4000, seen);
        assertArrayEquals(new byte[] {7, 38, 69}, seen);

        DataSource m2 = new FileSource(new File(dir, "m.DB"), options);
        DataStore buffered = DataStoreFactory.openBuffered(m2, 1, 0x1000, options, 4096);
        assertTrue(buffered instanceof BufferedDataStore);
        roundTrip(buffered);
        buffered.release();
        DataStore mapped = DataStoreFactory.openBuffered(m2, 6, 0x1000, options, 4096);
        assertTrue(mapped instanceof MappedFile);
        byte[] back = new byte[5000];
        assertEquals(5000, mapped.readAt(4000, back));
        assertArrayEquals(bytes(5000, 7), back);
        mapped.release();
    }

    @Test
    public void noBytesPastAStoresEndAreReadBack() throws Exception {
        OpenOptions options = new OpenOptions();
        DataStore memory = DataStoreFactory.open(MemorySource.open(false, "CUT", "DB", options), 1, 0, options);
        memory.writeAt(0, bytes(100, 1));
        memory.truncateAt(10);
        memory.writeAt(50, new byte[] {9});
        byte[] gap = new byte[40];
        assertEquals(40, memory.readAt(10, gap));
        assertArrayEquals(new byte[40], gap);

        File file = new File(Files.createTempDirectory("end").toFile(), "e.DB");
        Files.write(file.toPath(), bytes(100, 1));
        DataStore mapped = DataStoreFactory.openBuffered(new FileSource(file, options), 6, 0x1000, options, 4096);
        assertEquals(-1, mapped.readAt(10000, new byte[3]));
        mapped.release();
    }

    @Test
    public void bulkReadOfAStoreStreamFollowsTheRanges() throws Exception {
        OpenOptions options = new OpenOptions();
        DataStore store = DataStoreFactory.open(MemorySource.open(false, "RNG", "MB", options), 1, 0, options);
        store.writeAt(0, bytes(100, 0));
        RangeMap ranges = new RangeMap();
        ranges.addRange(50, 10);
        ranges.addRange(80, 5);
        byte[] b = new byte[20];
        assertEquals(15, new StoreInputStream(store, ranges).read(b, 0, 20));
        byte[] all = bytes(100, 0);
        for (int i = 0; i < 15; i++) {
            assertEquals(all[i < 10 ? 50 + i : 70 + i], b[i]);
        }
    }
}
