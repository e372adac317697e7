package com.valsalia.archive;

import com.valsalia.global.NameMap;

import java.util.HashMap;
import java.util.Map;

/**
 * The entries of an archive: their names in archive order, and what each name stands for.
 */
abstract class ResourceBase {
    protected NameMap entryNames = new NameMap(16);
    protected Map<Object, Object> entryTable = new HashMap<>();

    /**
     * Entry names use '/' and carry no leading "./" or '/' and no trailing '/'.
     */
    protected static String normalizeEntryName(String name) {
        name = name.replace('\\', '/');
        while (name.startsWith("./") || name.startsWith("/")) {
            name = name.substring(name.charAt(0) == '/' ? 1 : 2);
        }
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }

    /**
     * The names in archive order, with sep in place of '/'.
     */
    protected static String[] toNameArray(NameMap set, String sep) {
        Object[] keys = set.keys();
        String[] names = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            names[i] = sep == null ? (String) keys[i] : ((String) keys[i]).replace("/", sep);
        }
        return names;
    }
}
