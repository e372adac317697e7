package com.valsalia.sql.access;

import com.valsalia.global.NameMap;

class ObjectCache extends RawPage {
    /**
     * Each instance gets its own NameMap, built with 50.
     */
    NameMap pageCache = new NameMap(50);
    int nextSlot = 0;
}
