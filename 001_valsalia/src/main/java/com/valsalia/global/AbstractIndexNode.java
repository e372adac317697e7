package com.valsalia.global;

/**
 * Base of the B-tree index nodes (sql.IndexNode).
 */
public abstract class AbstractIndexNode {
}
