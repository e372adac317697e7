package com.valsalia.data.export.meta.datatype;

/**
 * A data type of a type mapping's source or target side. Types compare by identity.
 */
public final class DataType {

    /** Stands for the target of a source type that has no mapping. */
    public static final DataType DEFAULT = new DataType("DEFAULT");

    private final String name;

    DataType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
