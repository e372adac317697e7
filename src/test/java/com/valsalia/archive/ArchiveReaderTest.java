package com.valsalia.archive;

import static org.junit.Assert.*;

import com.valsalia.storage.DataSource;
import com.valsalia.storage.DataStore;
import com.valsalia.storage.DataStoreFactory;
import com.valsalia.storage.OpenOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.bzip2.CBZip2OutputStream;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.junit.Test;

/** Archives made here with java.util.zip and Ant's tar and bzip2 classes. */
public class ArchiveReaderTest {
    private final byte[] table = new byte[10000];
    private final OpenOptions options = new OpenOptions();

    public ArchiveReaderTest() {
        for (int i = 0; i < table.length; i++) {
            table[i] = (byte) (i * 7 + i / 256);
        }
    }

    private byte[] zip(String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("other.txt"));
            z.write(new byte[] {1, 2, 3});
            z.putNextEntry(new ZipEntry(name));
            z.write(table);
        }
        return out.toByteArray();
    }

    private void tar(OutputStream out, String name) throws Exception {
        try (TarOutputStream t = new TarOutputStream(out)) {
            TarEntry e = new TarEntry(name);
            e.setSize(table.length);
            t.putNextEntry(e);
            t.write(table);
            t.closeEntry();
        }
    }

    private byte[] readAll(DataSource entry) throws Exception {
        DataStore store = DataStoreFactory.open(entry, 6, 0, options);
        byte[] b = new byte[(int) store.size()];
        assertEquals(b.length, store.readAt(0, b));
        store.release();
        return b;
    }

    @Test
    public void listsAndReadsEntriesOfEachArchiveKind() throws Exception {
        File dir = Files.createTempDirectory("arc").toFile();
        Files.write(new File(dir, "book.zip").toPath(), zip("T1.xls"));
        try (OutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(dir, "T1.xls.gz")))) {
            gz.write(table);
        }
        try (OutputStream bz = new FileOutputStream(new File(dir, "T1.xls.bz2"))) {
            bz.write(new byte[] {'B', 'Z'});
            try (OutputStream b = new CBZip2OutputStream(bz)) {
                b.write(table);
            }
        }
        tar(new FileOutputStream(new File(dir, "book.tar")), "T1.xls");
        tar(new GZIPOutputStream(new FileOutputStream(new File(dir, "book.tar.gz"))), "T1.xls");

        for (String name : new String[] {"book.zip", "T1.xls.gz", "T1.xls.bz2", "book.tar", "book.tar.gz"}) {
            DataSource archive = DataStoreFactory.openPath(new File(dir, name).getPath(), options);
            String[] names = archive.listNames();
            assertTrue(name + " lists " + Arrays.toString(names), Arrays.asList(names).contains("T1.xls"));
            // a name under the archive's root name finds the entry too
            DataSource entry = archive.resolve(name.equals("book.tar") ? "book/T1" : "T1", "xls");
            assertTrue(name, entry.isFile());
            assertArrayEquals(name, table, readAll(entry));
            assertArrayEquals("second read of " + name, table, readAll(entry));
        }
        // the temporary copies of the entries are not held open
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                Path target = Files.isSymbolicLink(fd) ? Files.readSymbolicLink(fd) : fd;
                assertFalse(target.toString(), target.getFileName().toString().startsWith("UNZ"));
            }
        }
    }

    @Test
    public void readsAZipHeldInAnotherSource() throws Exception {
        DataSource mem = DataStoreFactory.openPath("_memory_/arc", options).resolve("inner", "zip");
        DataStore store = DataStoreFactory.open(mem, 1, 0, options);
        store.writeAt(0, zip("T1.xls"));
        store.release();
        assertArrayEquals(table, readAll(ArchiveReader.findEntry(mem, "T1", "xls")));
    }
}
