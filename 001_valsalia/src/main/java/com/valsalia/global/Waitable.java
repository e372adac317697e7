package com.valsalia.global;

/**
 * A resource that a LockWaiter watches until it can be released.
 */
public interface Waitable {
    /** Whether the resource may be released at level. */
    boolean canRelease(int level);

    /** Called by the waiter when the wait at level has ended. */
    void onWaitFinished(int level);
}
