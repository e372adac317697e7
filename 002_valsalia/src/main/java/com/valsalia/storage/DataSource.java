package com.valsalia.storage;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * A file, a directory, an archive entry or a memory block that stores can be opened on.
 */
public abstract class DataSource {
    protected OpenOptions options;

    private int fileType;

    protected DataSource(OpenOptions options) {
        this.options = options;
    }

    /**
     * 1 for a "_memory_" url; 2 to 5 for a zip (or jar), gzip, tar and bzip2 archive; 0 for any
     * other path.
     */
    public static int getType(String url) {
        String u = url.toUpperCase();
        if (u.startsWith("_MEMORY_")) {
            return 1;
        } else if (u.endsWith(".ZIP") || u.endsWith(".JAR")) {
            return 2;
        } else if (u.endsWith(".GZ") || u.endsWith(".TGZ")) {
            return 3;
        } else if (u.endsWith(".TAR")) {
            return 4;
        } else if (u.endsWith(".BZ2")) {
            return 5;
        }
        return 0;
    }

    /**
     * name with ".ext" appended, unless ext is empty or name already ends with it.
     */
    protected static String withSuffix(String name, String ext) {
        if (ext != null && ext.length() != 0
                && (!name.toUpperCase().endsWith("." + ext.toUpperCase()) || name.length() <= ext.length() + 1)) {
            return name + "." + ext;
        }
        return name;
    }

    public OpenOptions getOptions() {
        return options;
    }

    /** The name with its extension. */
    public abstract String getName();

    /** The full path, unique per source. */
    public abstract String getPath();

    public abstract DataSource getParent();

    public abstract boolean exists();

    public abstract boolean isFile();

    public abstract boolean isDirectory();

    public abstract long length();

    public abstract long lastModified();

    public abstract boolean delete();

    public abstract boolean renameTo(DataSource target);

    /** The child name.ext of this directory. */
    public abstract DataSource resolve(String name, String ext) throws SQLException;

    public abstract String[] listNames() throws SQLException;

    public abstract boolean mkdirs();

    public abstract InputStream getInputStream() throws IOException;

    /** A new empty temporary source beside this one. */
    public abstract DataSource createTempFile(String prefix, String ext) throws SQLException;

    public String getBaseName() {
        String n = getName();
        int i = n.lastIndexOf('.');
        return i < 0 ? n : n.substring(0, i);
    }

    public String getExtension() {
        String n = getName();
        int i = n.lastIndexOf('.');
        return i < 0 ? null : n.substring(i + 1);
    }

    /** The path below the options' root, e.g. "sub/db1.mdb", or the name outside it. */
    public String getCatalogName() {
        DataSource root = options == null ? null : options.root;
        if (root != null && root.contains(this)) {
            return getPath().substring(root.getPath().length() + 1).replace(java.io.File.separatorChar, '/');
        }
        return getName();
    }

    /** The length of the root of path ("/", "C:\\", "_memory_/"), or -1 for a relative path. */
    public static int prefixLength(String path) {
        if (path.startsWith("_memory_/")) {
            return "_memory_/".length();
        } else if (path.startsWith("/") || path.startsWith("\\")) {
            return 1;
        } else if (path.length() > 2 && path.charAt(1) == ':' && (path.charAt(2) == '/' || path.charAt(2) == '\\')) {
            return 3;
        }
        return -1;
    }

    public String getLocation() {
        return getPath();
    }


    /** The name without its archive extensions, e.g. "pack" for "pack.tar.gz". */
    public String getRootName() {
        String n = getName();
        while (getType(n) > 1 && n.lastIndexOf('.') > 0) {
            n = n.substring(0, n.lastIndexOf('.'));
        }
        if (n.toUpperCase().endsWith(".TAR")) {
            n = n.substring(0, n.length() - 4);
        }
        return n;
    }

    public DataSource resolve(String name) throws SQLException {
        return resolve(name, null);
    }

    public DataSource resolveSibling(String name) throws SQLException {
        return getParent().resolve(name, null);
    }

    public DataSource withExtension(String ext) throws SQLException {
        return getParent().resolve(getBaseName(), ext);
    }

    public DataSource withNameAndExtension(String name, String ext) throws SQLException {
        return getParent().resolve(name, ext);
    }

    /** Whether this exists as a file with content that can be opened. */
    public boolean isAvailable() {
        return exists() && isFile();
    }

    public boolean canAccess() {
        return isAvailable();
    }

    public boolean allowsIndexes() {
        return true;
    }

    /** Whether other lies inside this directory. */
    public boolean contains(DataSource other) {
        String p = other == null ? "" : other.getPath();
        int n = getPath().length();
        return p.length() > n && p.startsWith(getPath()) && (p.charAt(n) == '/' || p.charAt(n) == java.io.File.separatorChar);
    }

    public int typeCode() {
        return fileType;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int type) {
        fileType = type;
    }

    public boolean equals(Object o) {
        return o instanceof DataSource && o.getClass() == getClass() && ((DataSource) o).getPath().equals(getPath());
    }

    public int hashCode() {
        return getPath().hashCode();
    }

    public String toString() {
        return getPath();
    }
}
