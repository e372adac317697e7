package com.valsalia.storage;

import com.valsalia.archive.ArchiveNode;
import com.valsalia.global.SQLState;

import java.io.File;
import java.sql.SQLException;

/**
 * 生产数据工厂数据
 */
public class DataStoreFactory {

    /**
     * 获取数据，buffersize=2048
     * buffer size is fixed to 2048 bytes for read and write
     */
    public static DataStore open(DataSource source, int flags, int secmode, OpenOptions options) throws SQLException {
        // Every store opened here uses a 2048-byte cache size.
        return openBuffered(source, flags, secmode, options, 2048);
    }

    /**
     * Open the content of a DataSource as a DataStore, wrapped with a cipher
     * or a read buffer where that applies.
     */
    public static DataStore openBuffered(DataSource source, int flags, int secmode, OpenOptions options, int bufferSize) throws SQLException {
        DataStore store = openBase(source, flags, secmode, options, bufferSize);
        if (!(store instanceof MemoryFileStore)) {// memory stores are returned unwrapped
            // A cipher wrapper takes precedence. For an encrypted store, the 0x1000 bit of secmode
            // is not consulted.
            if (CipherDataStore.isEncrypted(store)) {
                try {
                    store = new CipherDataStore(store, options.cipher == null ? null : options.cipher.key);
                } catch (SQLException e) {
                    // If the cipher wrapper cannot be built, the base store is released before the
                    // error propagates.
                    store.release();
                    throw e;
                }
            } else if ((secmode & 0x1000) != 0) {
                // On VM version 14 or later, a MappedFile is returned without a read cache.
                if (SQLState.currentVMVersion >= 14 && store instanceof MappedFile) {
                    return store;
                }
                store = new BufferedDataStore(store, bufferSize);
            }
        }
        return store;
    }

    /**
     * Open the content of a DataSource, wrapped with a cipher
     * or a read-ahead cache where that applies.
     */
    public static DataStore openReadAhead(DataSource source, int mode, int secmode, OpenOptions options, int asize) throws SQLException {
        // Same wrapping rules as openBuffered, except that the 0x1000 bit gives a CachedStream of
        // asize bytes.
        DataStore store = openBase(source, mode, secmode, options, -1);
        if (!(store instanceof MemoryFileStore)) {// memory stores are returned unwrapped
            if (CipherDataStore.isEncrypted(store)) {
                try {
                    store = new CipherDataStore(store, options.cipher == null ? null : options.cipher.key);
                } catch (SQLException e) {
                    store.release();
                    throw e;
                }
            } else if ((secmode & 0x1000) != 0) {
                store = new CachedStream(store, asize);
            }
        }
        return store;
    }

    // factory methods for temporary random accessed store.

    /**
     * 生产临时文件
     * <p/>
     * Create a temporary DataSource, in memory or as a temporary file.
     */
    public static final DataSource createTempSource(String path, OpenOptions options) throws SQLException {
        if (options.isTempInMemory()) {
            return MemorySource.open(false, "MEM", "TMP", options);
        } else {
            return new FileSource(FileSource.createTempFile(path, "TMP",
                                               options.getTempDirectory(), true)
                                  , options);
        }
    }

    /**
     * Opens a temporary store, NOT for buffering!
     */
    public static final DataStore openTemp(String path, OpenOptions options) throws SQLException {
        // Mode 3 maps to "rw" for file stores. secmode 4096 has the 0x1000 bit set, but openBase
        // never wraps, so the store stays unbuffered.
        DataStore store = openBase(createTempSource(path, options), 3, 4096, options, 2048);
        return store;
    }

    // ================ low level constructors ===================
    // 低级构造函数，内部使用
    /**
     * Create a DataStore instance opened on a source, the raw version
     *
     * @see #openBuffered(DataSource, int, int, OpenOptions, int)
     */
    protected static DataStore openBase(DataSource source, int mode, int secmode, OpenOptions options, int bufferSize) throws SQLException {
        // Wrapped sources are unwrapped recursively. Any source not matched above is cast to
        // FileSource, so another type fails with ClassCastException.
        if (source instanceof MemorySource) {
            return new MemoryFileStore(source.getName(), ((MemorySource) source).getBlocks(), mode, options.timeout);
        } else if (source instanceof ArchiveNode) {
            return ArchiveNode.openStore((ArchiveNode) source, mode, options);
        } else if (source instanceof WrappedSource) {
            return openBase(((WrappedSource) source).getWrapped(), mode, secmode, options, bufferSize);
        }
        if ((secmode & 0x1000) != 0 && bufferSize > 0 && mode > 3) {// read-only: mapped in windows of bufferSize bytes
            return new MappedFile(((FileSource) source).getFile(), mode, bufferSize, options.timeout);
        }
        return new RandomAccessFileStore(((FileSource) source).getFile(), mode, options.timeout);
    }

    /**
     * Make source ready to be a db file: writes the cipher label for
     * an encrypted file source, then the contents if there are any.
     * The stores opened here are released before the method returns.
     */
    public static final void initContents(DataSource source, byte[] contents, int secmode, OpenOptions options) throws SQLException {
        // The label goes through the raw store from openBase, at offset 0, before open() below
        // builds any wrapper.
        if (options.cipher != null && source instanceof FileSource) {
            // write the cipher label
            DataStore store = openBase(source, 0, secmode, options, 2048);
            try {
                store.writeAt(0, CipherDataStore.getLabel(options.cipher));
            } finally {
                store.release();
            }
        }
        // write the secondary contents
        DataStore store = open(source, 1, secmode, options);
        try {
            // Null or empty contents write nothing, but the store is still opened and released.
            if (contents != null && contents.length != 0) {
                store.writeAt(0, contents);
            }
        } finally {
            store.release();
        }
        store = null;
    }

    /**
     * Type 1 is a memory url: whatever follows "_memory_" plus one more character becomes the id,
     * so "_memory_/abc" gives "abc" and "_memory_/" gives null. Types 2 to 5 are archives, and
     * anything else is a file path.
     */
    public static DataSource openPath(String url, OpenOptions options) throws SQLException {
        DataSource s;
        int type = DataSource.getType(url);
        switch (type) {
            case 1:
                String id = null;
                if (url.length() > "_memory_".length() + 1) {
                    id = url.substring("_memory_".length() + 1);
                }
                s = MemorySource.open(true, id, null, options);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                s = ArchiveNode.open(type, url, null, options);
                break;
            default:
                File f = new File(url);
                try {
                    // If canonicalisation fails, the path is used as given.
                    f = f.getCanonicalFile();
                } catch (Exception e) {
                    ;
                }
                s = new FileSource(f, options);
                break;
        }
        return s;
    }
}
