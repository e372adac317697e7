package com.valsalia.sql.access;

import com.valsalia.global.NameSet;

class ObjectCache extends RawPage {
    /**
     * Each instance gets its own NameSet, built with 50.
     */
    NameSet pageCache = new NameSet(50);
    int nextSlot = 0;
}
