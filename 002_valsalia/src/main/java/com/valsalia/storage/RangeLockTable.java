package com.valsalia.storage;

import java.util.HashSet;
import java.util.Set;

/**
 * Keys locked by one caller at a time: the regions of one store, keyed by their start, or a pool's keys.
 */
class RangeLockTable {
    private final Set<Object> locked = new HashSet<>();

    /**
     * Locks the key (a region's start), waiting up to timeoutMs while it is locked.
     *
     * @return false when the key is still locked after the wait
     */
    synchronized boolean tryLock(Object start, int timeoutMs) {
        long end = System.currentTimeMillis() + Math.max(timeoutMs, 0);
        while (locked.contains(start)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                return false;
            }
        }
        locked.add(start);
        return true;
    }

    synchronized void unlock(Object start) {
        locked.remove(start);
        notifyAll();
    }

    synchronized boolean isLocked(Object start) {
        return locked.contains(start);
    }
}
