package com.valsalia.mapping;

/**
 * Maps an old index, such as a style (XF) index, to its new value.
 */
public interface IndexRemap {
    int remap(int index);
}
