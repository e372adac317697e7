package com.valsalia.global;

/**
 * Base of objects that a cache holds.
 */
public abstract class CacheEntry {
}
