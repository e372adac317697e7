package com.valsalia.sql.paradox;

import static org.junit.Assert.*;

import com.valsalia.global.ArrayObjectList;
import com.valsalia.sql.ColumnSpec;
import com.valsalia.storage.DataSource;
import com.valsalia.storage.DataStore;
import com.valsalia.storage.DataStoreFactory;
import com.valsalia.storage.FileSource;
import com.valsalia.storage.OpenOptions;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The fixtures TYPES.DB, TYPES.MB and TYPES.PX were made with pxlib 0.6.8 (Debian pxlib-dev) by a
 * small C program: PX_create_file with the 13 fields ID long, NAME alpha 20, SHORTV short, NUM
 * number, MONEY currency, DEC BCD (2 decimals), FLAG logical, DAY date, TIM time, TS timestamp,
 * CNT autoincrement, NOTE memo 11 and DATA blob 10, numprimkeys 1, codepage 1252, blob file
 * TYPES.MB; three records put with PX_put_data_* and PX_put_record (ID 10, 20, 30; NOTE "short
 * memo", 5000 bytes of "abc...z" repeated, null; DATA {1,2,3} in the first record only); then
 * PX_write_primary_index into a file created as pxfFileTypPrimIndex with ID and three shorts.
 */
public class ParadoxFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final OpenOptions options = new OpenOptions();

    private FileSource fixture(String name) throws Exception {
        File f = tmp.newFile(name);
        Files.copy(getClass().getResourceAsStream("/paradox/" + name), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new FileSource(f, options);
    }

    private static byte[] record(ParadoxHeader h, DataStore store, int row) throws SQLException {
        byte[] rec = new byte[h.recordSize];
        h.readFromBlock(1, 6 + row * h.recordSize, rec, store);
        return rec;
    }

    private static Object memo(ParadoxHeader h, LobStore lobs, byte[] rec, int field) throws SQLException {
        ParadoxColumn c = h.fields[field];
        BlobHeader b = new BlobHeader();
        b.readFrom(rec, c.length, c.getSize());
        return lobs.readBlob(c, b.kind, b.offset, b.length, "Cp1252");
    }

    @Test
    public void readsHeaderFieldsAndMemos() throws Exception {
        DataStore store = DataStoreFactory.open(fixture("TYPES.DB"), 3, 0, options);
        ParadoxHeader h = new ParadoxHeader();
        h.readHeader(store);
        assertEquals(13, h.fields.length);
        assertEquals(101, h.recordSize);
        assertEquals(1, h.primaryKeyFieldCount);
        assertEquals(1252, h.codePage);
        int[] types = {Types.INTEGER, Types.VARCHAR, Types.SMALLINT, Types.DOUBLE, 1112, Types.NUMERIC, Types.BIT,
            Types.DATE, Types.TIME, Types.TIMESTAMP, Types.INTEGER, Types.LONGVARCHAR, Types.LONGVARBINARY};
        for (int i = 0; i < types.length; i++)
            assertEquals(h.fields[i].getDefaultString(), types[i], h.fields[i].getType());
        assertEquals("DEC", h.fields[5].getDefaultString());
        assertEquals(2, h.fields[5].getScale());
        assertTrue(h.fields[10].isAutoIncrement());
        assertEquals(91, h.fields[12].length);

        LobStore lobs = new LobStore(0, fixture("TYPES.MB"), 3, 0, options);
        assertEquals("short memo", new String((byte[]) memo(h, lobs, record(h, store, 0), 11), "Cp1252"));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) memo(h, lobs, record(h, store, 0), 12));
        Clob big = (Clob) memo(h, lobs, record(h, store, 1), 11);
        assertEquals(5000, big.length());
        assertEquals("abcdefghijklmnopqrstuvwxyzabcd", big.getSubString(1, 30));
        assertEquals("klmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefgh", big.getSubString(4951, 50));
        lobs.close();
        store.release();
    }

    @Test
    public void writtenMemoReadsBack() throws Exception {
        DataStore store = DataStoreFactory.open(fixture("TYPES.DB"), 3, 0, options);
        ParadoxHeader h = new ParadoxHeader();
        h.readHeader(store);
        LobStore lobs = new LobStore(0, fixture("TYPES.MB"), 3, 0, options);
        byte[] value = new byte[300];
        for (int i = 0; i < value.length; i++)
            value[i] = (byte) ('A' + i % 7);
        BlobHeader b = new BlobHeader();
        b.length = value.length;
        b.index = 5;
        lobs.writeBlob(b, value, 1000);
        assertEquals(0xFF, b.kind);
        assertEquals(0, b.offset % 4096);
        byte[] rec = record(h, store, 2);
        b.writeTo(rec, h.fields[11].length, h.fields[11].getSize());
        assertArrayEquals(value, (byte[]) memo(h, lobs, rec, 11));
        lobs.close();
        store.release();
    }

    @Test
    public void encryptedTableIsRefused() throws Exception {
        DataStore store = DataStoreFactory.open(fixture("TYPES.DB"), 3, 0, options);
        store.writeAt(0x5c, new byte[]{1, 2, 3, 4});
        try {
            new ParadoxHeader().readHeader(store);
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage().contains("evaluation"));
        } finally {
            store.release();
        }
    }

    @Test
    public void shortHeaderKeepsItsCodePage() throws Exception {
        for (String cs : new String[]{"Cp1251", "Cp863", "Cp1252"}) {
            ArrayObjectList columns = new ArrayObjectList();
            ColumnSpec id = new ColumnSpec(Types.INTEGER, 4, 0, null);
            id.setName("ID");
            columns.add(id);
            ParadoxHeader h = new ParadoxHeader();
            // version 4: a 0x58-byte header, whose code page comes back from the sort order id
            h.initFromColumns(columns, 0, ParadoxHeader.TYPE_TWO, (byte) 4, 0, "T\0\0\0".getBytes(), "T".getBytes(), null, cs);
            DataStore store = DataStoreFactory.open(new FileSource(tmp.newFile(), options), 3, 0, options);
            h.writeHeader(store);
            ParadoxHeader back = new ParadoxHeader();
            back.readHeader(store);
            assertEquals(cs, Integer.parseInt(cs.substring(2)), back.codePage);
            assertEquals("ID", back.fields[0].getDefaultString());
            store.release();
        }
    }

    @Test
    public void userIsRegisteredOncePerDirectory() throws Exception {
        File dir = tmp.newFolder();
        UserNetFile first = UserNetFile.open(options, new FileSource(dir, options));
        // another source object for the same directory
        UserNetFile second = UserNetFile.open(options, new FileSource(dir, options));
        assertSame(first, second);
        byte[] net = Files.readAllBytes(new File(dir, "PDOXUSRS.NET").toPath());
        assertEquals(0x32D6, net.length);
        assertEquals(1, net[4]);
        first.close();
    }
}
