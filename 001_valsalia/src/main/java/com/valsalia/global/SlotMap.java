package com.valsalia.global;

import java.util.HashMap;

/**
 * Objects by int key.
 */
public class SlotMap {
    private final HashMap<Integer, Object> map;

    public SlotMap(int capacity) {
        map = new HashMap<Integer, Object>(Math.max(capacity, 1));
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

    public int size() {
        return map.size();
    }

    public Object[] values() {
        return map.values().toArray();
    }
}
