package com.valsalia.global;

/**
 * Gives where entry i of a page starts; entry i ends where entry i+1 starts.
 */
public interface OffsetProvider {
    int getOffset(int index);
}
