package com.valsalia.archive;

import com.valsalia.global.SQLState;
import com.valsalia.storage.DataSource;
import com.valsalia.storage.DataStore;
import com.valsalia.storage.DataStoreFactory;
import com.valsalia.storage.FileSource;
import com.valsalia.storage.OpenOptions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;

/**
 * A file or directory inside an archive. Its data is read from a copy extracted by ArchiveReader;
 * the archive itself is never written.
 */
public class ArchiveNode extends DataSource {
    final DataSource parent;
    final ArchiveEntry entry;
    final String entryPath;

    ArchiveNode(DataSource parent, ArchiveEntry entry, String entryPath, String suffix) {
        super(parent.getOptions());
        this.parent = parent;
        this.entry = entry;
        this.entryPath = entryPath;
    }

    /**
     * The archive at url, as a directory of its entries.
     */
    public static DataSource open(int type, String url, Object parent, OpenOptions options) {
        File f = new File(url);
        try {
            f = f.getCanonicalFile();
        } catch (IOException e) {
            // the path is used as given
        }
        return new FileSource(f, options);
    }

    /**
     * Opens a store on the extracted data of the entry.
     */
    public static DataStore openStore(ArchiveNode node, int mode, OpenOptions options) throws SQLException {
        if (node.entry == null) {
            throw SQLState.SQLException("Failed to find " + node.entryPath + " in " + node.parent, 393216);
        }
        return DataStoreFactory.open(node.getData(), mode, 0, options);
    }

    private DataSource getData() throws SQLException {
        return ArchiveReader.getEntryStream(parent, entry.item);
    }

    public String getName() {
        return entryPath.substring(entryPath.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return parent.getPath() + "/" + entryPath;
    }

    public DataSource getParent() {
        return parent;
    }

    public boolean exists() {
        return entry != null || isDirectory();
    }

    public boolean isFile() {
        return entry != null && !isDirectory();
    }

    public boolean isDirectory() {
        try {
            return listNames().length > 0;
        } catch (SQLException e) {
            return false;
        }
    }

    public long length() {
        if (entry == null) {
            return 0;
        } else if (entry.source != null) {
            return entry.source.length();
        }
        return entry.item instanceof ZipEntry ? ((ZipEntry) entry.item).getSize() : 0;
    }

    public long lastModified() {
        return parent.lastModified();
    }

    public boolean delete() {
        return false;
    }

    public boolean renameTo(DataSource target) {
        return false;
    }

    public boolean mkdirs() {
        return false;
    }

    public DataSource resolve(String name, String ext) throws SQLException {
        return ArchiveReader.findEntry(this, name, ext);
    }

    /** The names of the entries directly under this one. */
    public String[] listNames() throws SQLException {
        ArrayList<String> names = new ArrayList<>();
        String prefix = entryPath + "/";
        for (String n : ArchiveReader.listEntries(parent, "/")) {
            if (n.startsWith(prefix) && n.indexOf('/', prefix.length()) < 0) {
                names.add(n.substring(prefix.length()));
            }
        }
        return names.toArray(new String[0]);
    }

    public InputStream getInputStream() throws IOException {
        try {
            return getData().getInputStream();
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public DataSource createTempFile(String prefix, String ext) throws SQLException {
        return DataStoreFactory.createTempSource(prefix, options);
    }
}
