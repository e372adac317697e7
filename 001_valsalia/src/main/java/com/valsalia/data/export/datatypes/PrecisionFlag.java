/*
 * Wraps an int bit set (1 none, 2 scale, 4 precision, 8 range). The four single-bit values have
 * shared instances, and PrecisionRuleImpl compares against them with ==. The has methods test
 * single bits, while the allows methods match exact values: allowsScale accepts 2, 8 or 10, and
 * allowsPrecision accepts 4, 8 or 12.
 */
package com.valsalia.data.export.datatypes;

/**
 * Describes what kind of flags is allowed.
 * 
 */
final class PrecisionFlag {
    protected static final int BIT_NONE = 1;
    protected static final int BIT_SCALE = 2;
    protected static final int BIT_PRECISION = 4;
    protected static final int BIT_RANGE = 8;

    protected static final PrecisionFlag NONE = new PrecisionFlag(BIT_NONE);
    protected static final PrecisionFlag SCALE = new PrecisionFlag(BIT_SCALE);
    protected static final PrecisionFlag PRECISION = new PrecisionFlag(
            BIT_PRECISION);
    protected static final PrecisionFlag RANGE = new PrecisionFlag(BIT_RANGE);

    private int flags;

    private PrecisionFlag(int _i) {
        flags = _i;
    }

    /**
     * A single-bit value returns its shared constant. Any other value, such as 3, 11 or 15, yields
     * a fresh object that is identical to none of the constants.
     */
    protected final static PrecisionFlag fromFlags(int _i) {
        if (_i == BIT_NONE)
            return NONE;
        if (_i == BIT_SCALE)
            return SCALE;
        if (_i == BIT_PRECISION)
            return PRECISION;
        if (_i == BIT_RANGE)
            return RANGE;
        return new PrecisionFlag(_i);
    }

    protected final boolean hasScale() {
        // The range bit counts as a scale bit too, so flags 8 makes hasScale and hasPrecision both
        // true.
        return (flags & BIT_SCALE) > 0 || (flags & BIT_RANGE) > 0;
    }

    protected final boolean allowsScale() {
        return flags == BIT_SCALE || flags == BIT_RANGE || flags == 10;
    }

    protected final boolean hasPrecision() {
        return (flags & BIT_PRECISION) > 0 || (flags & BIT_RANGE) > 0;
    }

    protected final boolean allowsPrecision() {
        return flags == BIT_PRECISION || flags == BIT_RANGE || flags == 12;
    }

    protected boolean isNone() {
        return (flags & BIT_NONE) > 0;
    }
}
