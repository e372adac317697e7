package com.valsalia.data.export.converter;

import com.valsalia.data.export.datatypes.TypeSpec;

/**
 * Maps the types of a source database onto the types of a target database.
 */
public interface Converter {

    /** The first-choice target type, or TypeSpec.UNKNOWN for an unmapped source type. */
    TypeSpec getPrimaryType(TypeSpec sourceType);

    /** The target types in order of preference, the first-choice type first. */
    TypeSpec[] getTypes(TypeSpec sourceType);

    /** A fixed size for the target column, or -1. */
    int getSize(TypeSpec sourceType);
}
