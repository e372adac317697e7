package com.valsalia.sql;

/**
 * The result bits of comparing an index key with a search value under the operator codes of the
 * B-tree pages (IndexNode), which are one above QueryParams' codes: 28 greater, 29 less, 30 greater
 * or equal, 31 less or equal, 32 and 33 not equal.
 */
final class CompareFlags {
    private CompareFlags() {
    }

    /**
     * Bits: 1 the key matches, 2 the scan is past the range, 4 before it, 8 the key is equal.
     */
    static int match(int cmp, int operator) {
        return QueryParams.compareResult(cmp, operator - 1);
    }
}
