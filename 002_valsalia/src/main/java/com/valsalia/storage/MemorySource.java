package com.valsalia.storage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A source held in memory. Named sources ("_memory_/id" and the files resolved in it) are shared
 * by all connections of this VM; the others are private temporary sources.
 */
public class MemorySource extends DataSource {
    private static final Map<String, MemoryBlocks> named = new HashMap<>();
    private static int tempCount = 0;

    private final String path;
    private final boolean shared;
    private MemoryBlocks blocks;

    private MemorySource(String path, boolean shared, MemoryBlocks blocks, OpenOptions options) {
        super(options);
        this.path = path;
        this.shared = shared;
        this.blocks = blocks;
    }

    /**
     * @param shared true for the source named "_memory_/" + id (with ".ext" if given), false for
     *               a new private source named after id and ext
     */
    public static MemorySource open(boolean shared, String id, String ext, OpenOptions options) {
        String name = withSuffix(id == null ? "" : id, ext);
        if (!shared) {
            synchronized (named) {
                name = withSuffix((id == null ? "" : id) + (++tempCount), ext);
            }
            return new MemorySource("_memory_/" + name, false, new MemoryBlocks(), options);
        }
        return new MemorySource("_memory_/" + name, true, null, options);
    }

    /** The content, made on first use. */
    public MemoryBlocks getBlocks() {
        if (blocks == null) {
            synchronized (named) {
                blocks = named.get(path);
                if (blocks == null) {
                    named.put(path, blocks = new MemoryBlocks());
                }
            }
        }
        return blocks;
    }

    private MemoryBlocks find() {
        if (!shared) {
            return blocks;
        }
        synchronized (named) {
            return named.get(path);
        }
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public DataSource getParent() {
        int i = path.lastIndexOf('/');
        return new MemorySource(path.substring(0, i), shared, null, options);
    }

    public boolean exists() {
        return find() != null || isDirectory();
    }

    public boolean isFile() {
        return find() != null;
    }

    /** A named source without content is a directory: "_memory_/name" always, others while sources are stored under them. */
    public boolean isDirectory() {
        return shared && find() == null && (path.lastIndexOf('/') == "_memory_".length() || listNames().length > 0);
    }

    public long length() {
        MemoryBlocks b = find();
        return b == null ? 0 : b.length();
    }

    public long lastModified() {
        return 0;
    }

    public boolean delete() {
        synchronized (named) {
            blocks = null;
            return named.remove(path) != null;
        }
    }

    public boolean renameTo(DataSource target) {
        if (!(target instanceof MemorySource) || !shared) {
            return false;
        }
        synchronized (named) {
            MemoryBlocks b = named.remove(path);
            if (b == null) {
                return false;
            }
            blocks = null;
            named.put(target.getPath(), b);
            return true;
        }
    }

    public DataSource resolve(String name, String ext) {
        return new MemorySource(path + "/" + withSuffix(name, ext), shared, null, options);
    }

    public String[] listNames() {
        ArrayList<String> names = new ArrayList<>();
        synchronized (named) {
            for (String p : named.keySet()) {
                if (p.startsWith(path + "/") && p.indexOf('/', path.length() + 1) < 0) {
                    names.add(p.substring(path.length() + 1));
                }
            }
        }
        return names.toArray(new String[0]);
    }

    public boolean mkdirs() {
        return true;
    }

    public InputStream getInputStream() {
        MemoryBlocks b = getBlocks();
        byte[] data = new byte[(int) b.length()];
        b.read(0, data, 0, data.length);
        return new ByteArrayInputStream(data);
    }

    public DataSource createTempFile(String prefix, String ext) {
        return open(false, prefix, ext, options);
    }
}
