package com.valsalia.storage;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class CompressedFileTest {

    @Test
    public void pooledFileTimesOutWhileHeldAndIsReusedAfterRelease() throws Exception {
        File zip = new File(Files.createTempDirectory("pool").toFile(), "a.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("T1.xls"));
            z.write(new byte[] {1, 2, 3});
        }
        OpenOptions options = new OpenOptions();
        options.timeout = 100;
        DataSource source = new FileSource(zip, options);

        CompressedFile held = CompressedFile.acquire(source);
        assertNotNull(held.handle);
        assertSame(held, CompressedFile.acquire(source));
        CompressedFile.releaseHandle(held, options);
        held.changeLockLevel(6, 1);
        long start = System.currentTimeMillis();
        try {
            CompressedFile.acquire(source);
            fail("a compressed file held alone was handed out again");
        } catch (SQLException e) {
            assertEquals(721152, e.getErrorCode());
            assertTrue(System.currentTimeMillis() - start >= 100);
        }
        held.changeLockLevel(1, 6);
        assertSame(held, CompressedFile.acquire(source));
        CompressedFile.releaseHandle(held, options);
        CompressedFile.releaseHandle(held, options);
        assertFalse(held.isLocked());

        CompressedFile.clearPool();
        assertTrue(held.isClosed());
        assertNull(held.handle);
        assertNotSame(held, CompressedFile.acquire(source));
    }

    @Test
    public void holdingAloneWaitsForTheOtherHolders() throws Exception {
        File zip = new File(Files.createTempDirectory("lvl").toFile(), "b.zip");
        new ZipOutputStream(new FileOutputStream(zip)).close();
        OpenOptions options = new OpenOptions();
        options.timeout = 50;
        CompressedFile file = new CompressedFile("b", new FileSource(zip, options), 1, 4096, options);
        file.acquire(6);
        try {
            file.changeLockLevel(6, 1);
            fail("a resource held twice was held alone");
        } catch (SQLException e) {
            assertEquals(721152, e.getErrorCode());
        }
        file.unlock(6, -1);
        file.changeLockLevel(1, 1);
        file.returnToPool(1, -1);
        assertFalse(file.isLocked());
    }
}
