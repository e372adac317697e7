package com.valsalia.storage;

/**
 * The lock of a pooled resource. Holds at any level are shared; a holder that switches its hold
 * to level 1 (changeLevel) has the resource alone until it switches back. A request waits up to
 * the timeout given at construction.
 */
class ResourceLock {
    private final int timeout;
    private int holds = 0;
    private boolean exclusive = false;
    private boolean closed = false;

    ResourceLock(int timeout) {
        this.timeout = timeout;
    }

    synchronized boolean isClosed() {
        return closed;
    }

    synchronized boolean isLocked() {
        return holds > 0;
    }

    /** Adds a hold at level, waiting while another holder has the resource alone. */
    synchronized void acquire(int level) throws InterruptedException {
        awaitUntil(false);
        holds++;
    }

    synchronized void release(int level) {
        if (holds > 0) {
            holds--;
        }
        if (holds == 0) {
            exclusive = false;
        }
        notifyAll();
    }

    /** Releases every holder and closes the lock. */
    synchronized void forceRelease() {
        holds = 0;
        exclusive = false;
        closed = true;
        notifyAll();
    }

    /**
     * Switches one hold from level from to level to; to level 1 once no other hold is left.
     */
    synchronized void changeLevel(int from, int to) throws InterruptedException {
        if (from == 1) {
            exclusive = false;
            notifyAll();
        }
        if (to == 1) {
            awaitUntil(true);
            exclusive = true;
        }
    }

    /** Waits while another holder has the resource alone, or also while others hold it. */
    private void awaitUntil(boolean alone) throws InterruptedException {
        long end = System.currentTimeMillis() + Math.max(timeout, 0);
        while (exclusive || alone && holds > 1) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new InterruptedException("Timeout Interrupted Exception: beyond " + timeout + " msecs");
            }
            wait(left);
        }
    }
}
