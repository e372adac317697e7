package com.valsalia.data.export.config;

import com.valsalia.data.export.meta.database.DatabaseKind;

/**
 * The settings of one end of an export.
 */
public class ConnectionSettings {

    private final DatabaseKind databaseKind;
    private String url;
    private String user;
    private String password;
    private String namespace;

    public ConnectionSettings(DatabaseKind databaseKind) {
        this.databaseKind = databaseKind;
    }

    /**
     * @param namespace the schema (source) or catalog (target) that holds the tables, the pair's
     *            namespace term; null for the connection's default
     */
    public ConnectionSettings(DatabaseKind databaseKind, String url, String user, String password, String namespace) {
        this(databaseKind);
        this.url = url;
        this.user = user;
        this.password = password;
        this.namespace = namespace;
    }

    public DatabaseKind getDatabaseKind() {
        return databaseKind;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getNamespace() {
        return namespace;
    }
}
