package com.valsalia.global;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Maps names (or other keys, such as Integer) to int positions, in the order they were added.
 * With ignoreCase, String keys match whatever their case.
 */
public class NameMap {
    private final LinkedHashMap<Object, Integer> map;
    private final boolean ignoreCase;

    public NameMap(int capacity) {
        this(capacity, false);
    }

    public NameMap(int capacity, boolean ignoreCase) {
        map = new LinkedHashMap<Object, Integer>(Math.max(capacity, 1));
        this.ignoreCase = ignoreCase;
    }

    private Object key(Object name) {
        return ignoreCase && name instanceof String ? ((String) name).toUpperCase(Locale.ROOT) : name;
    }

    /** @return the position stored for the name, or -1 when it has none */
    public int indexOf(Object name) {
        Integer pos = map.get(key(name));
        return pos == null ? -1 : pos.intValue();
    }

    public void put(Object name, int pos) {
        map.put(key(name), Integer.valueOf(pos));
    }

    /** Adds a name at the next position, unless it is already there. */
    public void add(String name) {
        Object k = key(name);
        if (!map.containsKey(k)) {
            map.put(k, Integer.valueOf(map.size()));
        }
    }

    /** @return the keys in the order they were added */
    public Object[] keys() {
        return map.keySet().toArray();
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }
}
