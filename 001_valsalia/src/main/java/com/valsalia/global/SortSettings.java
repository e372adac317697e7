package com.valsalia.global;

/**
 * Sort settings of the record sorters.
 */
public final class SortSettings {

    /** No field order: records sort by their whole key. */
    public static final int[] DEFAULT_ORDER = new int[0];

    private SortSettings() {
    }
}
