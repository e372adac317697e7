package com.valsalia.data.export.columns;

/**
 * Something known by a name.
 */
public interface Named {

    String getName();
}
