/*
 * Declares what a data type can report: case sensitivity, searchability, precision and scale
 * bounds, nullability and radix, and how to build a type name from a length and scale. Several
 * getters may throw PrecisionException.
 */
package com.valsalia.data.export.datatypes;

/** Describes the capabilities of a data type. */
public interface TypeCapabilities {
public boolean isCaseSensitive();
public boolean isSearchable();
public int getMaximumPrecision() throws PrecisionException;
public int getMaximumScale() throws PrecisionException;
public boolean isUnsigned();
public boolean isFixedPrecisionScale();
public int getMinimumScale() throws PrecisionException;
public int getNullability() throws PrecisionException;

public String buildTypeName(int len, int scale);

public int getPrecisionRadix(int jdbcType) throws PrecisionException;

public int getRadix(int precisionOrScale);
}
