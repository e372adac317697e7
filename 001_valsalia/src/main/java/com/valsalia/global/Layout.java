package com.valsalia.global;

/**
 * Record layouts: offsets is the key order that sorts records by their whole key.
 */
public final class Layout {
    public static final int[] offsets = SortSettings.DEFAULT_ORDER;

    private Layout() {
    }
}
