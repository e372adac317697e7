package com.valsalia.storage;

import java.sql.SQLException;

/**
 * A region lock taken through DataStore.lockRegion.
 */
class RegionLock extends DataLock {
    private DataStore store;

    RegionLock(Object owner, DataStore store, long position, long length, boolean shared) {
        super(owner, position, length, shared);
        this.store = store;
    }

    protected synchronized void unlock() throws SQLException {
        if (store != null) {
            DataStore s = store;
            store = null;
            s.unlockRegion(position, length);
        }
    }
}
