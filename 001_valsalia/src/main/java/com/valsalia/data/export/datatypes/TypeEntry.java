package com.valsalia.data.export.datatypes;

/**
 * An entry of a type registry's list.
 */
interface TypeEntry {

    /** Whether TypeRegistry.getTypeNames lists this type. */
    boolean isListed();
}
