package com.valsalia.global;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of objects by int key. The least recently used entry is the one that evict() takes
 * out; the capacity is the initial table size, not a limit.
 */
public class IntObjectCache {
    private final LinkedHashMap<Integer, Object> map;

    public IntObjectCache(int capacity) {
        map = new LinkedHashMap<Integer, Object>(capacity, 0.75f, true);
    }

    public Object get(int key) {
        return map.get(key);
    }

    public void put(int key, Object value) {
        map.put(key, value);
    }

    public Object remove(int key) {
        return map.remove(key);
    }

    /** Removes the least recently used entry and returns its value, or null when empty. */
    public Object evict() {
        Iterator<Map.Entry<Integer, Object>> it = map.entrySet().iterator();
        if (!it.hasNext()) {
            return null;
        }
        Object value = it.next().getValue();
        it.remove();
        return value;
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }
}
