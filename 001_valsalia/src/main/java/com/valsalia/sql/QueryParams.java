package com.valsalia.sql;

/**
 * The condition an index search serves: its operator and value (an Object[] for several key
 * columns), or the parsed expressions with the statement's parameter values; recheck is set
 * when the rows found must be tested against the condition again.
 */
public class QueryParams {
    public int operator;
    public Object value;
    public Object expressions;
    public Object[] parameters;
    public boolean recheck;

    /**
     * Matches an index entry against a key under a comparison operator. cmp is the entry compared
     * with the key (Integer.MAX_VALUE or MIN_VALUE when one is a prefix of the other, taken as
     * equal). Operators: 25 equal or starting with, 27 greater, 28 less, 29 greater or equal,
     * 30 less or equal, 31 and 32 not equal. Result bits: 1 the entry matches, 2 it lies past the
     * range (the scan stops), 4 it lies before it (its subtree is skipped), 8 it equals the key
     * (the next key column decides; without bit 1 an entry equal in every column does not match).
     */
    public static int compareResult(int cmp, int operator) {
        if (cmp == Integer.MAX_VALUE || cmp == Integer.MIN_VALUE) {
            cmp = 0;
        }
        switch (operator) {
            case 25:
                return cmp == 0 ? 1 : cmp > 0 ? 2 : 4;
            case 27:
                return cmp > 0 ? 1 : cmp == 0 ? 8 : 4;
            case 28:
                return cmp < 0 ? 1 : cmp == 0 ? 8 : 2;
            case 29:
                return cmp > 0 ? 1 : cmp == 0 ? 9 : 4;
            case 30:
                return cmp < 0 ? 1 : cmp == 0 ? 9 : 2;
            case 31:
            case 32:
                return cmp != 0 ? 1 : 0;
            default:
                return 1;
        }
    }
}
