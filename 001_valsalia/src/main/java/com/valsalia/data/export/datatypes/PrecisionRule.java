package com.valsalia.data.export.datatypes;

/**
 * An extra check of a precision and scale, run after a type's range checks.
 */
public interface PrecisionRule {

    /**
     * @return an error message, or null if the values are accepted
     */
    String validate(int precision, int scale);
}
