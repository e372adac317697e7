package com.valsalia.storage;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Resources shared by key, each made once by the factory and locked by each caller that takes it.
 */
public class ObjectPool {
    private final StoreObjectFactory factory;
    private final Map<String, Object> resources = new HashMap<>();
    private final RangeLockTable lockedKeys = new RangeLockTable();

    public ObjectPool(StoreObjectFactory factory) {
        this.factory = factory;
    }

    /**
     * Takes the resource of key at lockLevel, creating it from source when there is none.
     *
     * @return the resource, or null when its lock is not free within its timeout
     */
    public Object acquire(String key, int mode, Object source, int lockLevel, OpenOptions options) throws SQLException {
        Object res;
        synchronized (this) {
            res = resources.get(key);
            if (res instanceof Lockable && ((Lockable) res).isClosed()) {
                resources.remove(key);
                res = null;
            }
            if (res == null) {
                res = factory.create(key, mode, source, lockLevel, options, null);
                resources.put(key, res);
                return res;
            }
        }
        if (res instanceof Lockable) {
            try {
                ((Lockable) res).acquire(lockLevel);
            } catch (SQLException e) {
                if (e.getErrorCode() == 721152) {
                    return null;
                }
                throw e;
            }
        }
        return res;
    }

    /** Registers resource under key. */
    public synchronized void put(String key, Object resource) {
        resources.put(key, resource);
    }

    public synchronized void remove(Object resource) {
        resources.values().remove(resource);
    }

    /**
     * Reserves key for the caller, waiting up to timeout ms while another caller holds it.
     */
    public boolean tryLock(String key, int timeout) {
        return lockedKeys.tryLock(key, timeout);
    }

    public void unlock(String key) {
        lockedKeys.unlock(key);
    }

    /** Releases and closes every resource; a failing close is skipped. */
    public void clear() {
        ArrayList<Object> all;
        synchronized (this) {
            all = new ArrayList<>(resources.values());
            resources.clear();
        }
        for (Object res : all) {
            if (res instanceof Lockable) {
                ((Lockable) res).forceRelease();
                try {
                    ((Lockable) res).close();
                } catch (SQLException e) {
                    // the resource is released already
                }
            }
        }
    }
}
