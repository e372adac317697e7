package com.valsalia.storage;

import com.valsalia.archive.ArchiveReader;
import com.valsalia.global.SQLState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * A source on a file or a directory of the file system.
 */
public class FileSource extends DataSource {
    private final File file;

    public FileSource(File file, OpenOptions options) {
        super(options);
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * Creates an empty file named prefix...ext in dir.
     */
    public static File createTempFile(String prefix, String ext, File dir, boolean deleteOnExit) throws SQLException {
        try {
            dir.mkdirs();
            File f = File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, "." + ext, dir);
            if (deleteOnExit) {
                f.deleteOnExit();
            }
            return f;
        } catch (IOException e) {
            throw SQLState.SQLException(null, e, 393216);
        }
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        return file.getPath();
    }

    public DataSource getParent() {
        File p = file.getAbsoluteFile().getParentFile();
        return p == null ? null : new FileSource(p, options);
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isFile() {
        return file.isFile();
    }

    /** A directory, or an archive whose entries are resolved as its children. */
    public boolean isDirectory() {
        return file.isDirectory() || getType(getName()) > 1 && file.isFile();
    }

    public long length() {
        return file.length();
    }

    public long lastModified() {
        return file.lastModified();
    }

    public boolean delete() {
        return file.delete();
    }

    public boolean renameTo(DataSource target) {
        return target instanceof FileSource && file.renameTo(((FileSource) target).file);
    }

    public DataSource resolve(String name, String ext) throws SQLException {
        if (getType(getName()) > 1) {
            return ArchiveReader.findEntry(this, name, ext);
        }
        return new FileSource(new File(file, withSuffix(name, ext)), options);
    }

    public String[] listNames() throws SQLException {
        if (getType(getName()) > 1) {
            return ArchiveReader.listEntries(this, "/");
        }
        String[] names = file.list();
        return names == null ? new String[0] : names;
    }

    public boolean mkdirs() {
        return file.mkdirs();
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public DataSource createTempFile(String prefix, String ext) throws SQLException {
        return new FileSource(createTempFile(prefix, ext, file.getAbsoluteFile().getParentFile(), false), options);
    }
}
