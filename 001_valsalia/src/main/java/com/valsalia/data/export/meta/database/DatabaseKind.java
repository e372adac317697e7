package com.valsalia.data.export.meta.database;

/**
 * The role a connection's database can take in a type mapping.
 */
public enum DatabaseKind {
    SUPPORTED_SOURCE, SUPPORTED_TARGET
}
