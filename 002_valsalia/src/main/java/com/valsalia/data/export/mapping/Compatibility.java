package com.valsalia.data.export.mapping;

/**
 * How well a mapping's target takes its source.
 */
public enum Compatibility {
    /** The source or the target is missing. */
    MISSING,
    /** The converter does not offer the target type for the source type. */
    UNSUPPORTED_TYPE,
    COMPATIBLE,
    /** The target's precision or scale is smaller than the source's. */
    PRECISION_LOSS
}
