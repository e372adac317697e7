package com.valsalia.data.export.config;

import com.valsalia.data.export.meta.database.DatabaseKind;

/**
 * The settings of one end of an export.
 */
public class ConnectionSettings {

    private final DatabaseKind databaseKind;

    public ConnectionSettings(DatabaseKind databaseKind) {
        this.databaseKind = databaseKind;
    }

    public DatabaseKind getDatabaseKind() {
        return databaseKind;
    }
}
