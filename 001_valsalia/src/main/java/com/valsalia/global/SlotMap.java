package com.valsalia.global;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Objects by int key. Kept in order of use: evict() takes out the least recently used entry.
 * The capacity is the initial table size, not a limit.
 */
public class SlotMap {
    private final LinkedHashMap<Integer, Object> map;

    public SlotMap(int capacity) {
        map = new LinkedHashMap<Integer, Object>(Math.max(capacity, 1), 0.75f, true);
    }

    /** @return the value for the key, or null */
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

    public Object[] values() {
        return map.values().toArray();
    }
}
