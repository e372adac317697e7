package com.valsalia.global;

/**
 * Watches resources on a daemon thread: each one is polled until it can be released or its
 * timeout has passed, then told that the wait has finished.
 */
public class LockWaiter {
    private static final int POLL_MS = 20;

    /**
     * Starts a wait of up to timeout ms for w at level; shared waits and private waits differ only
     * in the waiter that runs them.
     */
    public void waitFor(final Waitable w, final int level, final int timeout, boolean shared) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                long end = System.currentTimeMillis() + timeout;
                try {
                    while (!w.canRelease(level) && System.currentTimeMillis() < end) {
                        Thread.sleep(POLL_MS);
                    }
                } catch (InterruptedException e) {
                    // the wait ends early
                }
                w.onWaitFinished(level);
            }
        }, "LockWaiter");
        t.setDaemon(true);
        t.start();
    }
}
