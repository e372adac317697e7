package com.valsalia.sql.access;

import com.valsalia.global.DataBuffer;
import com.valsalia.global.SQLState;
import com.valsalia.storage.DataSource;
import com.valsalia.storage.DataStore;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Owner of the pages below it: the header page of a database file (AccessDatabase2) or a table
 * definition (TableDefinition2). It reads data, usage map, table definition and index pages and
 * keeps the recently used ones, one cache for a database and all its tables.
 */
abstract class AbstractPageCache extends Page {
    /** Number of pages kept in memory. */
    private static final int CACHE_SIZE = 512;
    /**
     * The database file, or null when the file is opened exclusively. Pages are kept in memory
     * only in the second case, since another process may change a shared file.
     */
    DataSource dataSource;
    /** Loaded pages by page number, shared by a database and the tables loaded from it. */
    Map<Integer, Page> pages = new LinkedHashMap<Integer, Page>(64, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<Integer, Page> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    protected AbstractPageCache(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** Takes a free page of the file for a new page. */
    protected abstract int readPageCount(DataStore cursor, String encoding) throws SQLException;

    /** Returns the data page, from the cache when it holds it. */
    protected static AccessDataPage loadDataPage(int page, Page parent, AbstractPageCache pool, DataStore cursor,
                                                 String encoding) throws SQLException {
        Page cached = pool.getCached(page);
        if (cached instanceof AccessDataPage) {
            return (AccessDataPage) cached;
        }
        AccessDataPage dataPage = new AccessDataPage();
        pool.readPage(dataPage, page, parent, cursor);
        dataPage.parseHeader(cursor, encoding);
        pool.keep(dataPage);
        return dataPage;
    }

    /** Returns the usage map page, from the cache when it holds it. */
    protected static UsageMap loadMapPage(int page, AbstractPageCache pool, DataStore cursor, String encoding)
            throws SQLException {
        Page cached = pool.getCached(page);
        if (cached instanceof UsageMap) {
            return (UsageMap) cached;
        }
        UsageMap map = new UsageMap();
        pool.readPage(map, page, pool, cursor);
        map.validateHeader(cursor, encoding);
        pool.keep(map);
        return map;
    }

    /** Reads the table definition starting at the page; the table shares this cache. */
    protected TableDefinition2 loadTablePage(int page, AccessDatabase2 database, DataStore cursor, String encoding)
            throws SQLException {
        TableDefinition2 table = new TableDefinition2(database.dataSource);
        table.pages = database.pages;
        readPage(table, page, database, cursor);
        table.parseTableDefinition(database, cursor, encoding);
        return table;
    }

    /** Reads the page bytes from the file into the page. */
    void readPage(Page target, int page, Page parent, DataStore cursor) throws SQLException {
        byte[] data = new byte[parent.pageSize];
        if (page <= 0 || cursor.readAt((long) page * parent.pageSize, data) != parent.pageSize) {
            throw SQLState.SQLException("An invalid Access database page " + page, 139264);
        }
        target.initFromParent(parent, page, data);
    }

    Page getCached(int page) {
        if (dataSource != null) {
            return null;
        }
        synchronized (pages) {
            return pages.get(page);
        }
    }

    void keep(Page page) {
        if (dataSource == null) {
            synchronized (pages) {
                pages.put(page.pageNumber, page);
            }
        }
    }

    /** Drops the page from the cache, so the next load reads it again. */
    protected void releasePage(Page page) {
        synchronized (pages) {
            if (pages.get(page.pageNumber) == page) {
                pages.remove(page.pageNumber);
            }
        }
    }

    /** Drops every cached page. */
    protected void release() {
        synchronized (pages) {
            pages.clear();
        }
    }

    /** Whether UTF-16LE text can be stored compressed: it has no marker yet and no char with a zero low byte. */
    protected static boolean canCompress(byte[] text) {
        if (hasUnicodeBom(text)) {
            return false;
        }
        for (int i = 0; i < text.length; i += 2) {
            if (text[i] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compresses UTF-16LE text the way decodeTextRange reads it: chars below 0x100 take one byte
     * and a zero byte switches between one and two bytes a char. oneByte is the starting mode.
     */
    protected static byte[] compressText(byte[] text, boolean oneByte) {
        DataBuffer out = new DataBuffer(text.length);
        for (int i = 0; i + 1 < text.length; i += 2) {
            boolean narrow = text[i + 1] == 0;
            if (narrow != oneByte) {
                out.writeByte(0);
                oneByte = narrow;
            }
            out.writeByte(text[i]);
            if (!narrow) {
                out.writeByte(text[i + 1]);
            }
        }
        return out.toByteArray();
    }

    /** Puts the 0xFF 0xFE marker of compressed text in front. */
    protected static byte[] markCompressed(byte[] text) {
        byte[] marked = new byte[text.length + 2];
        marked[0] = -1;
        marked[1] = -2;
        System.arraycopy(text, 0, marked, 2, text.length);
        return marked;
    }
}
