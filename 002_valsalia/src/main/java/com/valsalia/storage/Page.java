package com.valsalia.storage;

/**
 * One cached page of a CachedStream.
 */
class Page {
    final byte[] data;

    Page(byte[] data) {
        this.data = data;
    }
}
