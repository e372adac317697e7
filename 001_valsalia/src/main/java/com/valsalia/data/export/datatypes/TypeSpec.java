package com.valsalia.data.export.datatypes;

import java.sql.Types;

/**
 * This interface describes a single SQL type of a database.
 * 
 */
public interface TypeSpec {

    /** Marks a precision or scale that was not given */
    int UNSET_VALUE = -1234567;

    /** Used as a fall-back for custom or unknown types */
    SqlType UNKNOWN = new SqlType("Unknown", Types.OTHER);

    /**
     * Informs us if this type is parameterized
     * 
     * @return parameterized flag
     */
    public boolean isParameterized();

    /**
     * Informs us if this type represents a signed numeric
     * 
     * @return signed flag
     */
    public boolean isSigned();

    /**
     * Whether this type is numeric.
     */
    public boolean isNumeric();

    /**
     * Indicates if this type is fixed length or not
     * 
     * @return variable length flag
     */
    public boolean isVariableLength();

    /**
     * Gives the precision and scale rules of this type.
     * 
     * @return rule object
     */
    public TypeCapabilities getPrecisionRule();

    /**
     * Gets type name.
     * 
     * @return type name
     */
    public String getTypeName();

    /**
     * Pass UNSET_VALUE for an absent size or scale. Throws PrecisionException when the values
     * break the type's ranges or rules.
     */
    public String formatName(int size, int scale) throws PrecisionException;

    /**
     * In SqlType, true only for the two Oracle constants LONG and LONG RAW.
     */
    boolean isLongType();
}
