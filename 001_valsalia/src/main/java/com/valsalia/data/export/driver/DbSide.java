package com.valsalia.data.export.driver;

import com.valsalia.data.export.datatypes.TypeRegistry;

/**
 * One selectable variant of a database, such as a product version.
 * 
 */
public interface DbSide {
    
    String getName();

    /**
     * Gets the format description of this side.
     * 
     * @return description of the format
     */
    String getFormat();

    /**
     * Gives the property names of this side.
     * 
     * @return array of names
     */
    String[] getPropNames();

    /**
     * Gives the property names given when this side was registered.
     * 
     * @return array of names, or null
     */
    String[] getExpectedPropNames();

    /**
     * Only sides returning true are used as sources by ConversionGraph.
     */
    boolean acceptsPrecision();

    /**
     * Only sides returning true are used as targets by ConversionGraph.
     */
    boolean acceptsScale();

    TypeRegistry getTypeRegistry();

}
