package com.valsalia.storage;

import java.util.HashSet;
import java.util.Set;

/**
 * The regions locked in one store, keyed by their start.
 */
class RangeLockTable {
    private final Set<Long> locked = new HashSet<>();

    /**
     * Locks the region at start, waiting up to timeoutMs while it is locked.
     *
     * @return false when the region is still locked after the wait
     */
    synchronized boolean tryLock(long start, int timeoutMs) {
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

    synchronized void unlock(long start) {
        locked.remove(start);
        notifyAll();
    }

    synchronized boolean isLocked(long start) {
        return locked.contains(start);
    }
}
