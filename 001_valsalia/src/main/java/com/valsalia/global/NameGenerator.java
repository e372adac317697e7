package com.valsalia.global;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids for temporary names, unique within the VM and unlikely to repeat across runs.
 */
public final class NameGenerator {
    private static final AtomicLong next = new AtomicLong(System.currentTimeMillis());

    private NameGenerator() {
    }

    public static String nextId() {
        return Long.toString(next.getAndIncrement(), 36);
    }
}
