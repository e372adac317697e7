package com.valsalia.sql.paradox;

import static org.junit.Assert.*;

import com.valsalia.sql.MultiKeyFilter;
import com.valsalia.sql.ResultRows;
import com.valsalia.storage.FileSource;
import com.valsalia.storage.OpenOptions;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tables of ParadoxFileTest's pxlib fixtures (TYPES.DB with its primary index TYPES.PX), read and
 * changed through ParadoxIndex as the table file opens them.
 */
public class ParadoxIndexTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final OpenOptions options = new OpenOptions();

    private FileSource fixture(String name) throws Exception {
        File f = new File(tmp.getRoot(), name);
        if (!f.exists())
            Files.copy(getClass().getResourceAsStream("/paradox/" + name), f.toPath());
        return new FileSource(f, options);
    }

    private ParadoxIndex table(boolean withIndex) throws Exception {
        ParadoxIndex data = new ParadoxIndex(fixture("TYPES.DB"));
        data.open(null, 3, 0, options);
        if (withIndex) {
            FileSource px = fixture("TYPES.PX");
            px.setFileType(1);
            new ParadoxIndex(px).open(data, 3, 0, options);
        }
        return data;
    }

    private static Object[] column(ParadoxIndex data, int c) throws Exception {
        byte[][] rows = new byte[data.header.modifiedTime][];
        int n = data.readRecordsInto(data.getRecordAt(ParadoxIndex.ZERO_LINK, 1), null, rows.length, rows, 0);
        Object[] values = new Object[n];
        for (int i = 0; i < n; i++) {
            Object v = ParadoxIndex.readField(rows[i], 0, data.header.fields[c], 0, "Cp1252");
            values[i] = v instanceof byte[] ? new String((byte[]) v, "Cp1252") : v;
        }
        return values;
    }

    private static byte[] row(ParadoxIndex data, int id, String name) throws Exception {
        byte[] r = new byte[data.header.recordSize];
        ParadoxIndex.writeField(r, 0, data.header.fields[0], id, "Cp1252");
        ParadoxIndex.writeField(r, 0, data.header.fields[1], name, "Cp1252");
        ParadoxIndex.writeField(r, 0, data.header.fields[5], new java.math.BigDecimal("-7.25"), "Cp1252");
        ParadoxIndex.writeField(r, 0, data.header.fields[7], java.sql.Date.valueOf("1999-12-31"), "Cp1252");
        return r;
    }

    @Test
    public void readsEveryRecordAndValue() throws Exception {
        ParadoxIndex data = table(false);
        Object[][] expected = {{10, 20, 30}, {"alpha", "beta", "gamma"}, {(short) -5, (short) -4, (short) -3},
            {3.25, 6.5, 9.75}, {new BigDecimal("19.990000"), new BigDecimal("20.990000"), new BigDecimal("21.990000")},
            {new BigDecimal("123.45"), new BigDecimal("-12.34"), new BigDecimal("0.50")}, {false, true, false},
            {Date.valueOf("2020-02-29"), Date.valueOf("2020-02-28"), Date.valueOf("2020-02-27")},
            {new Time(49530000), new Time(49530001), new Time(49530002)},
            {new Timestamp(1625400000000L), new Timestamp(1625400001000L), new Timestamp(1625400002000L)},
            {1, 2, 3}};
        for (int c = 0; c < expected.length; c++)
            assertArrayEquals(data.header.fields[c].getDefaultString(), expected[c], column(data, c));
        data.release();
    }

    @Test
    public void insertsAndDeletesThroughThePrimaryIndex() throws Exception {
        ParadoxIndex data = table(true);
        data.readRecord(row(data, 25, "delta"), null);
        data.readRecord(row(data, 5, "epsilon"), null);
        data.release();
        data = table(true);
        assertArrayEquals(new Object[]{5, 10, 20, 25, 30}, column(data, 0));
        assertArrayEquals(new Object[]{"epsilon", "alpha", "beta", "delta", "gamma"}, column(data, 1));
        byte[] twenty = data.getRecordAt(ParadoxIndex.ZERO_LINK, 3);
        byte[] changed = row(data, 10, "ten");
        assertNotNull(data.updateByKey(data.getRecordAt(ParadoxIndex.ZERO_LINK, 2), changed));
        assertNotNull(data.getRecord(twenty));
        data.release();
        data = table(true);
        assertArrayEquals(new Object[]{5, 10, 25, 30}, column(data, 0));
        assertEquals("ten", column(data, 1)[1]);
        data.release();

    }

    @Test
    public void findsKeysThroughThePrimaryIndex() throws Exception {
        ParadoxIndex data = table(true);
        MultiKeyFilter from20 = new MultiKeyFilter(new int[]{30}, new int[]{0}, new Object[]{20});
        assertTrue(data.fillRecords(from20, "Cp1252"));
        ResultRows rows = data.query(null, from20, "Cp1252");
        assertEquals(2, rows.size());
        assertEquals(20, ParadoxIndex.readField((byte[]) rows.get(0), 0, data.header.fields[0], 0, "Cp1252"));
        MultiKeyFilter ga = new MultiKeyFilter(new int[]{34}, new int[]{1}, new Object[]{"ga"});
        assertTrue(data.fillRecords(ga, "Cp1252"));
        rows = data.query(null, ga, "Cp1252");
        assertEquals(1, rows.size());
        assertEquals(30, ParadoxIndex.readField((byte[]) rows.get(0), 0, data.header.fields[0], 0, "Cp1252"));
        data.release();
    }

    @Test
    public void splitsFullBlocksInKeyOrder() throws Exception {
        ParadoxIndex data = table(true);
        // 30 records fill a 3 KB block
        for (int i = 0; i < 60; i++)
            data.readRecord(row(data, 1000 - 7 * i, "s" + i), null);
        data.release();
        data = table(true);
        Object[] ids = column(data, 0);
        assertEquals(63, ids.length);
        for (int i = 1; i < ids.length; i++)
            assertTrue((Integer) ids[i - 1] < (Integer) ids[i]);
        assertTrue(data.header.fileBlocks > 1);
        data.release();
    }

    @Test
    public void emptiedBlocksAreReused() throws Exception {
        ParadoxIndex data = table(true);
        for (int i = 0; i < 60; i++)
            data.readRecord(row(data, 100 + i, "r" + i), null);
        int blocks = data.header.fileBlocks;
        // the second block (records 31 to 60) empties and goes to the free list, then a split takes it back
        for (int i = 0; i < 30; i++)
            assertNotNull(data.getRecord(data.getRecordAt(ParadoxIndex.ZERO_LINK, 31)));
        assertEquals(33, data.header.modifiedTime);
        for (int i = 0; i < 30; i++)
            data.readRecord(row(data, 200 + i, "t" + i), null);
        data.release();
        data = table(true);
        assertEquals(blocks, data.header.fileBlocks);
        Object[] ids = column(data, 0);
        assertEquals(63, ids.length);
        assertEquals(229, ids[62]);
        data.release();
    }

    @Test
    public void appendsToATableWithoutIndex() throws Exception {
        ParadoxIndex data = table(false);
        for (int i = 0; i < 40; i++)
            data.readRecord(row(data, 100 + i, "n" + i), null);
        data.release();
        data = table(false);
        Object[] ids = column(data, 0);
        assertEquals(43, ids.length);
        assertEquals(139, ids[42]);
        assertEquals(new BigDecimal("-7.25"), column(data, 5)[42]);
        assertEquals(Date.valueOf("1999-12-31"), column(data, 7)[3]);
        data.release();
    }
}
