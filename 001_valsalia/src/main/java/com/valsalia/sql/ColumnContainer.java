package com.valsalia.sql;

/**
 * The statement scope that column accessors belong to and read their rows from.
 */
public interface ColumnContainer {
}
