/*
 * Holds one catalog object's names plus growable lists of its indexes and columns; toString caches
 * Object's default string on its first call.
 */
package com.valsalia.sql.access;

import com.valsalia.global.ObjectVector;

class CatalogEntry {
    /** Name string for inner cache. */
    String cachedName;
    String fullName;
    ObjectVector indexes = new ObjectVector();
    ObjectVector columns = new ObjectVector();
    String ownerName;
    String sqlName;

    public String toString() {
        if (cachedName == null) {
            cachedName = super.toString();
        }
        return cachedName;
    }
}
