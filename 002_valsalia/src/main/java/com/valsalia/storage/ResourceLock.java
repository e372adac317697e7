package com.valsalia.storage;

/**
 * The lock of a pooled resource. Level 1 is shared by any number of holders; a higher level is
 * held by one holder alone. A request waits up to the timeout given at construction.
 */
class ResourceLock {
    private final int timeout;
    private int sharedCount = 0;
    private int exclusiveLevel = 0;
    private boolean closed = false;

    ResourceLock(int timeout) {
        this.timeout = timeout;
    }

    synchronized boolean isClosed() {
        return closed;
    }

    synchronized boolean isLocked() {
        return sharedCount > 0 || exclusiveLevel > 0;
    }

    synchronized void acquire(int level) throws InterruptedException {
        awaitFree(level > 1, timeout);
        take(level);
    }

    synchronized void release(int level) {
        if (level > 1) {
            exclusiveLevel = 0;
        } else if (sharedCount > 0) {
            sharedCount--;
        }
        notifyAll();
    }

    /** Releases every holder and closes the lock. */
    synchronized void forceRelease() {
        sharedCount = 0;
        exclusiveLevel = 0;
        closed = true;
        notifyAll();
    }

    /** Turns one hold into a hold at level target, waiting up to timeout ms. */
    synchronized void changeLevel(int target, int timeout) throws InterruptedException {
        int from = exclusiveLevel > 0 ? exclusiveLevel : 1;
        release(from);
        try {
            awaitFree(target > 1, timeout);
        } catch (InterruptedException e) {
            take(from);
            throw e;
        }
        take(target);
    }

    private void take(int level) {
        if (level > 1) {
            exclusiveLevel = level;
        } else {
            sharedCount++;
        }
    }

    private void awaitFree(boolean exclusive, int wait) throws InterruptedException {
        long end = System.currentTimeMillis() + Math.max(wait, 0);
        while (exclusiveLevel > 0 || exclusive && sharedCount > 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new InterruptedException("Timeout Interrupted Exception: beyond " + wait + " msecs");
            }
            wait(left);
        }
    }
}
