package com.valsalia.archive;

import com.valsalia.storage.DataSource;

/**
 * One entry of an archive: the archive's own entry object (a ZipEntry, a tar entry name, or the
 * stream of a single-entry archive), and the copy of its data once read.
 */
class ArchiveEntry {
    final Object item;
    DataSource source;

    ArchiveEntry(Object item) {
        this.item = item;
    }
}
