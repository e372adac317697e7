package com.valsalia.global;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most its capacity of entries; the eldest entry goes first, by access or
 * by insertion order.
 */
public class LruCache extends LinkedHashMap<Object, Object> {
    private final int capacity;

    public LruCache(int capacity) {
        this(capacity, true);
    }

    public LruCache(int capacity, boolean accessOrder) {
        super(16, 0.75f, accessOrder);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
        return size() > capacity;
    }
}
