package com.valsalia.storage;

import java.io.File;
import java.util.Properties;

/**
 * Options of a connection and of the files it opens, filled from the URL and the connection
 * properties by the URL parser.
 */
public class OpenOptions {
    /**
     * Key holder of an encrypted store; set only when a key is given.
     */
    public static class Cipher {
        public byte[] key;
    }

    // Location and identity.
    public String path;
    public String url;
    public String user;
    public Properties properties;
    public Object dbKey;
    public DataSource root;
    public DataSource defaultCatalog;
    /** Charset of names and text, where the Access code reads it. */
    public String password;
    public String expectedPassword;
    public Cipher cipher;

    // Behaviour.
    public boolean embedded;
    public boolean writable;
    public boolean forceReadOnly;
    public int flags;
    public int accessMode;
    public int lockMode;
    public int releaseOption;
    public int poolPolicy;
    public String version;

    // Limits and timing, in milliseconds and bytes.
    public int timeout = 5000;
    public int cacheSize = 2048;
    public int batchSize = 1000;
    public int maxBytes;
    public long maxFileSize;

    // Charsets and conversion.
    public String charset;
    public String encoding;
    public int conversionMode;
    public int missingMemoMode;
    public int schemaVersion;

    // Session and temporary data.
    public Object session;
    /** Directory of temporary files; a value starting with "_memory_" keeps them in memory. */
    public String tempDir;

    public OpenOptions() {
    }

    public OpenOptions(String url, String user, Properties properties, Object dbKey) {
        this.url = url;
        this.user = user;
        this.properties = properties;
        this.dbKey = dbKey;
    }

    public boolean isTempInMemory() {
        return tempDir != null && tempDir.startsWith("_memory_");
    }

    public File getTempDirectory() {
        return new File(tempDir == null ? System.getProperty("java.io.tmpdir") : tempDir);
    }
}
