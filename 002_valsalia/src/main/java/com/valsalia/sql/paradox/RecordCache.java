/*
 * Keeps up to MAX_SIZE Block objects in a SlotMap keyed by each block's number. getRecord compares
 * the file's last-modified time on every lookup before reading. putRecord asks the map to evict
 * once the limit is reached, before adding.
 */
package com.valsalia.sql.paradox;

import com.valsalia.global.SlotMap;
import com.valsalia.storage.DataSource;

import java.sql.SQLException;

// Caches blocks by record number; the cache is dropped when the file changes
class RecordCache {
    private static final int MAX_SIZE = 500;
    private SlotMap cache = new SlotMap(833);
    private DataSource table;
    private long lastModified;

    protected RecordCache(DataSource table) {
        this.table = table;
    }

    /**
     * lastModified starts at 0, so the first lookup with a real time clears the still-empty cache
     * and records that time. A null table skips the check entirely.
     */
    protected Block getRecord(int recno) throws SQLException {
        if (table!=null) {
                long newModified=table.lastModified();
                if (lastModified!=newModified) {
                        lastModified=newModified;
                        cache.clear();
                    }
            }
        return (Block) cache.get(recno);
    }

    protected void putRecord(Block record) {
        if (cache.size() >= MAX_SIZE) {
            cache.evict();
        }
        cache.put(record.number, record);
    }

    /**
     * The block is removed by its number, so any cached block with that number goes, not only this
     * instance.
     */
    protected void evictRecord(Block record) {
        removeRecordAt(record.number);
    }
    protected void removeRecordAt(int pos)
    {
        cache.remove(pos);
    }

    protected void clear() {
        cache.clear();
    }
}
