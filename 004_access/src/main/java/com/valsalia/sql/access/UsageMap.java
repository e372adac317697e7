package com.valsalia.sql.access;

import com.valsalia.global.ByteUtil;
import com.valsalia.global.IntList;
import com.valsalia.global.SQLState;
import com.valsalia.storage.DataStore;
import com.valsalia.global.ByteCodec;

import java.sql.SQLException;

/**
 * Represents an Access usage map.
 */
class UsageMap extends Page {
    /**
     * Checks that the loaded page is a usage map page.
     */
    protected void validateHeader(DataStore reader, String databaseFile) throws SQLException {
        pageType = pageData[0];
        // A usage map page must have type 5 followed by bytes 1, 0, 0; anything else is treated as
        // a corrupt file.
        if (pageType != PAGE_TYPE_USAGE_MAP || pageData[1] != 1 || pageData[2] != 0 || pageData[3] != 0) {
            throw SQLState.SQLException(
                    new StringBuffer().append("An invalid Access database at page ").append(pageNumber).toString(),
                    139264);
        }
    }

    /**
     * Creates an usage map page.
     *
     * @param pageSize, the page size.
     */
    private static byte[] createUsageMapPage(final int pageSize) {
        byte[] mapData = new byte[pageSize];
        // Matches what validateHeader requires. The bitmap is all zeros, so no page is marked.
        mapData[0] = PAGE_TYPE_USAGE_MAP;
        mapData[1] = MODE_ONE;
        return mapData;
    }

    /**
     * Finds the next page after startPage that is marked (a 1-bit) in an inline usage map.
     */
    private static int findFirstSetBit(final int startPage, final byte[] usageMap) {
        // Inline layout (MODE_NONE): bytes 1-4 hold the first page covered and the bitmap starts
        // at byte 5, where bit b of bitmap byte k marks page start + 8k + b.
        int mapStartPage = ByteCodec.readInt(usageMap, 1, 4);
        final int usageMapOffset = 5;
        final int pageCount = (usageMap.length - usageMapOffset) * 8;
        final int startPos =
                (startPage < mapStartPage) ? 0 : startPage - mapStartPage + 1; // Start behind the given page.
        for (int i = startPos; i < pageCount; ++i) {
            if ((usageMap[usageMapOffset + (i / 8)] & (1 << (i % 8))) != 0) {
                return (mapStartPage + i);
            }
        }
        // Sentinel for "no marked page"; setPageUsageBitmap loops until it sees this value.
        return 268435455;
    }

    /** Finds the previous page before startPage that is marked in an inline usage map. */
    private static int findPreviousSetBit(final int startPage, final byte[] usageMap) {
        int mapStartPage = ByteCodec.readInt(usageMap, 1, 4);
        final int usageMapOffset = 5;
        final int pageCount = (usageMap.length - usageMapOffset) * 8;
        // Example: map start 100, 64 bits, startPage 105 gives lastPos 4, so page 104. A startPage
        // past the range starts at the last bit. A startPage at or below the map start gives a
        // negative lastPos and returns 0.
        final int lastPos = (startPage < mapStartPage + pageCount) ? startPage - mapStartPage - 1 : pageCount - 1;
        for (int i = lastPos; i >= 0; --i) {
            if ((usageMap[usageMapOffset + (i / 8)] & (1 << (i % 8))) != 0) {
                return (mapStartPage + i);
            }
        }
        return 0;
    }

    /**
     * Finds the next page after pageNumber that is marked in a usage map referencing map pages.
     */
    private static int scanForwardBitmapPages(final int pageNumber, final byte[] usageMap,
                                              final AbstractPageCache database, final DataStore cursor, final String
                                                      databaseFile) throws SQLException {
        final int usageMapOffset = 1;
        final int mapCount = (usageMap.length - usageMapOffset) / 4;
        // Each map page keeps its bitmap after a 4-byte header. With 4096-byte pages, one map page
        // covers 32736 pages.
        final int pageCount = (database.pageSize - 4) * 8;
        // Map pages cover absolute page numbers from 0. Slot k holds pages k*pageCount to
        // (k+1)*pageCount-1, and the search starts at pageNumber+1.
        int mapIndex = (pageNumber + 1) / pageCount;
        int startPos = (pageNumber + 1) % pageCount;
        // Scan forward the following map pages.
        for ( ; mapIndex < mapCount; ++mapIndex) {
            final int mapPageNumber = ByteCodec.readInt(usageMap, usageMapOffset + mapIndex * 4, 4);
            // A zero slot has no map page, so no page in that span is marked.
            if (mapPageNumber == 0) {
                startPos = 0;
                continue;
            }
            // Load the next map page
            final UsageMap page = AbstractPageCache.loadMapPage(mapPageNumber, database, cursor, databaseFile);
            for (int i = startPos; i < pageCount; ++i) {
                if ((page.pageData[4 + i / 8] & (1 << (i % 8))) != 0) {
                    return (mapIndex * pageCount + i);
                }
            }
            // Only the first map page scanned starts mid-bitmap.
            startPos = 0;
        }
        return 268435455;
    }

    /** Finds the previous page before pageNumber that is marked in a usage map referencing map pages. */
    private static int scanBackwardBitmapPages(int pageNumber, final byte[] usageMap,
                                               final AbstractPageCache database, final DataStore cursor,
                                               final String databaseFile) throws SQLException {
        final int usageMapOffset = 1;
        final int mapCount = (usageMap.length - usageMapOffset) / 4;
        final int pageCount = (database.pageSize - 4) * 8;
        // Clamps the start so mapIndex stays within the mapCount slots present in the map.
        final int maxPageNumberForBeginPage = (mapCount * pageCount) + 1;
        if (pageNumber >= maxPageNumberForBeginPage) {
            pageNumber = mapCount * pageCount;
        }
        int mapIndex = (pageNumber - 1) / pageCount;
        int startPos = (pageNumber - 1) % pageCount;
        // Scan backward the previous map pages.
        for ( ; mapIndex >= 0; --mapIndex) {
            final int mapPageNumber = ByteCodec.readInt(usageMap, usageMapOffset + mapIndex * 4, 4);
            if (mapPageNumber == 0) {
                startPos = pageCount - 1;
                continue;
            }
            // Load the previous map page
            final UsageMap page = AbstractPageCache.loadMapPage(mapPageNumber, database, cursor, databaseFile);
            for (int i = startPos; i >= 0; --i) {
                if ((page.pageData[4 + i / 8] & (1 << (i % 8))) != 0) {
                    return (mapIndex * pageCount + i);
                }
            }
            // Earlier map pages are scanned from their last bit.
            startPos = pageCount - 1;
        }
        return 0;
    }

    /**
     * Find the next page that is in use in a mapping (a 1-bit) in the usage map.
     *
     * @param pageNumber, the current page number.
     * @param usageMap,   the usage map data.
     * @param database,   the Access database.
     * @param cursor
     * @param databaseFile
     */
    protected static int findNextUnusedPage(final int pageNumber, final byte[] usageMap, final AbstractPageCache
            database, final DataStore cursor, final String databaseFile) throws SQLException {
        // A null map has no marked pages: forward returns the sentinel, backward returns 0.
        if (usageMap == null) {
            return 268435455;
        }
        // Byte 0 selects the layout, and any other value is rejected as corrupt.
        if (usageMap[0] == MODE_NONE) {
            return findFirstSetBit(pageNumber, usageMap);
        } else if (usageMap[0] == MODE_ONE) {
            return scanForwardBitmapPages(pageNumber, usageMap, database, cursor, databaseFile);
        } else {
            throw SQLState.SQLException(
                    new StringBuffer().append("An unexpected usage map type ").append(usageMap[0]).toString(),
                    139264);
        }
    }

    /** Find the previous page that is in use in a mapping (a 1-bit) in the usage map. */
    protected static int findPreviousUnusedPage(final int pageNumber, final byte[] usageMap, final AbstractPageCache
            database, final DataStore cursor, final String databaseFile) throws SQLException {
        if (usageMap == null) {
            return 0;
        }
        if (usageMap[0] == MODE_NONE) {
            return findPreviousSetBit(pageNumber, usageMap);
        } else if (usageMap[0] == MODE_ONE) {
            return scanBackwardBitmapPages(pageNumber, usageMap, database, cursor, databaseFile);
        } else {
            throw SQLState.SQLException(
                    new StringBuffer().append("An unexpected usage map type ").append(usageMap[0]).toString(),
                    139264);
        }
    }

    /**
     * Inline maps only: returns startPage if it precedes the covered range, else endPage if it
     * lies past it, else -1. Example: start 100, 64 bits: startPage 90 gives 90; endPage 170 gives
     * 170; endPage 163 gives -1.
     */
    protected static int clampToBitmapRange(final int startPage, final int endPage, final byte[] usageMap) {
        if (usageMap[0] == MODE_NONE) {
            int mapStartPage = ByteCodec.readInt(usageMap, 1, 4);
            final int usageMapOffset = 5;
            final int pageCount = (usageMap.length - usageMapOffset) * 8;
            if (startPage < mapStartPage) {
                return startPage;
            }
            if (endPage - mapStartPage >= pageCount) {
                return endPage;
            }
        }
        return -1;
    }

    /**
     * Map-page layout only: returns endPage if its slot has no map page, else startPage if it is
     * in another slot with no map page; otherwise -1.
     */
    protected static int findNearestPage(final int startPage, final int endPage, final byte[] usageMap, final
    AbstractPageCache database) {
        // Get a nearest page in usage map of type MODE_ONE.
        if (usageMap[0] == MODE_ONE) {
            final int pageCount = (database.pageSize - 4) * 8;
            final int mapIndexOfEndPage = endPage / pageCount;
            if (ByteCodec.readInt(usageMap, 1 + mapIndexOfEndPage * 4, 4) == 0) {
                return endPage; // No map page, use the endPage
            }
            final int mapIndexOfStartPage = startPage / pageCount;
            if (mapIndexOfStartPage != mapIndexOfEndPage && // Not the same page
                    ByteCodec.readInt(usageMap, 1 + mapIndexOfStartPage * 4, 4) == 0) // And no map page for it
            {
                return startPage;
            }
        }
        return -1;
    }

    /**
     * Marks the identified page as used or unused in the usage map. A usage map that runs out of
     * inline range is converted to one referencing separate map pages.
     *
     * @param pageNumber, the page number to add or remove
     * @param used, true if the page is being used; false if it is being freed.
     * @param usageMap, the usage map data.
     * @return the usage map data.
     */
    protected static byte[] setPageUsage(final int pageNumber, final boolean used, final byte[] usageMap, final int
            tableFlags, final int objectDepth, final AbstractPageCache database, final DataStore cursor, final String
            databaseFile) throws SQLException {
        // Without hints, any new map page number comes from readPageCount.
        return setPageUsageHinted(pageNumber, used, usageMap, tableFlags, objectDepth, null, database, cursor,
                databaseFile);
    }

    /**
     * hints[0] is used for map pages allocated for existing pages, hints[1] for the target page
     * during conversion. A hint of 0 or less allocates through readPageCount.
     */
    protected static byte[] setPageUsageHinted(final int pageNumber, final boolean used, final byte[] usageMap,
                                               final int tableFlags, final int objectDepth, final int[] hints, final
                                               AbstractPageCache database, final DataStore cursor,
                                               final String databaseFile) throws SQLException {
        if (usageMap == null) {
            return null;
        }
        if (usageMap[0] == MODE_NONE) {
            return setPageUsageBitmap(pageNumber, used, usageMap, tableFlags, objectDepth, hints, database, cursor,
                    databaseFile);
        } else if (usageMap[0] == MODE_ONE) {
            return setPageUsageInMapPage(pageNumber, used, usageMap, tableFlags, objectDepth,
                                         (hints == null) ? 0 : hints[0], database, cursor, databaseFile);
        } else {
            throw SQLState.SQLException(
                    new StringBuffer().append("An unexpected usage map type ").append(usageMap[0]).toString(),
                    139264);
        }
    }

    private static byte[] setPageUsageBitmap(final int pageNumber, final boolean used, byte[] usageMap, final int
            tableFlags, final int objectDepth, final int[] hints, final AbstractPageCache database, final DataStore cursor,
                                             final String databaseFile) throws SQLException {
        final int usageMapOffset = 5;
        int mapStartPage = ByteCodec.readInt(usageMap, 1, 4);
        int pageCount = (usageMap.length - usageMapOffset) * 8;
        // Growing the inline map is only tried for formatVersion 1. Other versions go straight to
        // conversion when the page is out of range.
        if ((pageNumber < mapStartPage || pageNumber - mapStartPage >= pageCount) &&
                database.formatVersion == 1) {
            if (!used) {
                return usageMap; // No need to extend the usage map (mark it as unused).
            }
            // Try to extend the usage map past its previous range
            // Compute the new start page of the usage map
            int newStartPage = (pageNumber < mapStartPage) ? pageNumber : mapStartPage;
            // Example: map start 100, 32 bits. Page 90 needs (100+32-90+7)/8 = 6 bytes, and page
            // 140 needs (140-100+8)/8 = 6 bytes. Either rounds to 8, so newLength is 13.
            int remainingLength = (pageNumber < mapStartPage) ? (mapStartPage + pageCount - pageNumber + 7) / 8 : (
                    pageNumber - mapStartPage + 8) / 8;
            // Round up to a multiple of 4 bytes
            remainingLength = (remainingLength + 3) / 4 * 4;
            // Compute the new usage map length
            int newLength = usageMapOffset + remainingLength;
            // Make sure the new usage map will actually fit within the current
            // page. If not, then just fall through.
            int freeSpace = (usageMapOffset + remainingLength) - usageMap.length;
            // The map is stored as record objectDepth on data page tableFlags, and that page must
            // have room for the larger record.
            AccessDataPage dataPage =
                    AbstractPageCache.loadDataPage(tableFlags, database, database, cursor, databaseFile);
            if (freeSpace <= dataPage.freeSpace) {
                byte[] newMap = new byte[newLength];
                ByteCodec.writeInt(newStartPage, newMap, 1, 4);
                // Copy pages marked in old map to new map
                for (int i = 0; i < pageCount; ++i) {
                    // Each old bit is moved to its new offset. Example: old start 100, new start
                    // 90, so page 100 lands at bit 10. isPageMarked runs one search per bit.
                    if (isPageMarked(usageMap, mapStartPage + i, database, cursor, databaseFile)) {
                        int pos = (mapStartPage + i) - newStartPage; // Offset from new map start
                        newMap[5 + pos / 8] |= (1 << (pos % 8));
                    }
                }
                // The record is rewritten before the locals switch to the new map, so both
                // describe the same bitmap.
                dataPage.replaceRecord(objectDepth, newMap, false, false, cursor, databaseFile);
                // Set new map data as current
                usageMap = newMap;
                mapStartPage = newStartPage;
                pageCount = (usageMap.length - usageMapOffset) * 8;
            }
        }
        if (pageNumber >= mapStartPage && pageNumber - mapStartPage < pageCount) {
            // The page in current range, just manipulate it
            int pos = pageNumber - mapStartPage;
            int idx = usageMapOffset + (pos / 8);
            byte oldVal = usageMap[idx];
            if (used) {
                usageMap[idx] |= (1 << (pos % 8));
            } else {
                usageMap[idx] &= ~(1 << (pos % 8));
            }
            // The record is only rewritten when the bit actually changed.
            if (oldVal != usageMap[idx]) {
                AbstractPageCache.loadDataPage(tableFlags, database, database, cursor, databaseFile)
                                 .replaceRecord(objectDepth, usageMap, false, false, cursor, databaseFile);
            }
            return usageMap;
        }
        // The specified page is not in the current usage map's range,
        // so convert it to a usage map referencing map pages.
        // Get the list of currently used pages
        IntList bits = new IntList(100);
        // Marked pages are collected before byte 0 and the bitmap are cleared, since the search
        // reads that inline bitmap.
        int page = 0;
        while ((page = findNextUnusedPage(page, usageMap, database, cursor,
                                          databaseFile)) != 268435455) {
            bits.add(page);
        }
        // Clean the usage map
        usageMap[0] = MODE_ONE;
        ByteUtil.clear(usageMap, 1, usageMap.length - 1);
        // Mark again the pages that were marked in the previous usage map
        setPageUsageInMapPage(mapStartPage, false, usageMap, tableFlags, objectDepth,
                              (hints == null) ? 0 : hints[0], database, cursor, databaseFile);
        for (int i = 0; i < bits.size(); ++i) {
            setPageUsageInMapPage(bits.get(i), true, usageMap, tableFlags,
                                  objectDepth, (hints == null) ? 0 : hints[0], database, cursor, databaseFile);
        }
        // Now, index the current page
        return setPageUsageInMapPage(pageNumber, used, usageMap, tableFlags, objectDepth,
                                     (hints == null) ? 0 : hints[1], database, cursor, databaseFile);
    }

    private static byte[] setPageUsageInMapPage(final int pageNumber, final boolean used, final byte[] usageMap, final int
            tableFlags, final int objectDepth, final int hint, final AbstractPageCache database, final DataStore cursor,
                                                final String databaseFile) throws SQLException {
        final int pageCount = (database.pageSize - 4) * 8;
        // Example with 4096-byte pages: pageCount is 32736, so page 40000 is slot 1, bit 7264,
        // byte 4+908.
        int mapIndex = pageNumber / pageCount;
        int startPos = pageNumber % pageCount;
        // Check to see if we have an existing page already
        int mapPageNumber = ByteCodec.readInt(usageMap, 1 + mapIndex * 4, 4);
        // For an empty slot, a blank map page is written at the hint or at readPageCount. Its
        // number is stored in the slot, and the table record is rewritten so the slot persists.
        if (mapPageNumber == 0) {
            // Allocate and write the new map page
            if (hint > 0) {
                mapPageNumber = hint;
            } else {
                mapPageNumber = database.readPageCount(cursor, databaseFile); // Allocate a new page
            }
            // The new page is on disk before loadMapPage reads it back below.
            cursor.writeAt(mapPageNumber * database.pageSize, createUsageMapPage(database.pageSize));
            ByteCodec.writeInt(mapPageNumber, usageMap, 1 + mapIndex * 4, 4);
            // Replace the usage map pointer on the table definition page
            AbstractPageCache.loadDataPage(tableFlags, database, database, cursor, databaseFile)
                             .replaceRecord(objectDepth, usageMap, false, false, cursor, databaseFile);
        }
        // Load the new (or existing) usage map page
        UsageMap page = AbstractPageCache.loadMapPage(mapPageNumber, database, cursor, databaseFile);
        int idx = 4 + startPos / 8;
        byte oldVal = page.pageData[idx];
        if (used) {
            page.pageData[idx] |= (1 << (startPos % 8));
        } else {
            page.pageData[idx] &= ~(1 << (startPos % 8));
        }
        // Update the usage map page, if needed
        if (oldVal != page.pageData[idx]) {
            page.writePage(cursor);
        }
        // Returns the same array that was passed in, which may have been modified in place.
        return usageMap;
    }

    private static boolean isPageMarked(final byte[] usageMap, final int pageNumber, final AbstractPageCache database,
                                        final DataStore cursor, final String databaseFile) throws SQLException {
        // True when the next marked page after pageNumber-1 is pageNumber itself. Each call scans
        // the map.
        return findNextUnusedPage(pageNumber - 1, usageMap, database, cursor,
                                  databaseFile) == pageNumber;
    }
}
