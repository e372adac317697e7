package com.valsalia.sql;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QueryParamsTest {
    /** Bits: 1 match, 2 past the range, 4 before it, 8 equal (the next key column decides). */
    @Test
    public void comparisonOperatorsGiveTheScanBits() {
        // >= (29), as an index insert scans for its position: equal keys match and flag a duplicate
        assertEquals(4, QueryParams.compareResult(-1, 29));
        assertEquals(9, QueryParams.compareResult(0, 29));
        assertEquals(1, QueryParams.compareResult(1, 29));
        // > (27): an equal column leaves the decision to the next one, and matches nothing alone
        assertEquals(8, QueryParams.compareResult(0, 27));
        assertEquals(1, QueryParams.compareResult(5, 27));
        // < (28) and <= (30) stop the scan past the range
        assertEquals(2, QueryParams.compareResult(1, 28));
        assertEquals(9, QueryParams.compareResult(0, 30));
        // a key that is a prefix of the entry counts as equal
        assertEquals(1, QueryParams.compareResult(Integer.MAX_VALUE, 25));
        assertEquals(0, QueryParams.compareResult(0, 31));
    }
}
