package com.valsalia.data.export.mapping;

/**
 * The mapping of one source element to one target element.
 */
public interface Mapping {
}
