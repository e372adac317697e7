package com.valsalia.data.export.driver;

import com.valsalia.data.export.converter.Converter;

/**
 * A conversion from a side of a source database to a side of a target
 * database.
 * 
 */
public interface ConversionPair {

    /**
     * The graph that created and registered this pair.
     */
    public abstract ConversionGraph getGraph();

    /**
     * Returns the source side.
     */
    public abstract DbSide getSourceSide();

    /**
     * Returns the target side.
     */
    public abstract DbSide getTargetSide();

    /**
     * Returns the source database.
     */
    public abstract DatabaseInfo getSource();

    /**
     * Returns the target database.
     */
    public abstract DatabaseInfo getTarget();

    /**
     * Returns the namespace term of the source database.
     */
    public abstract String getSourceName();

    /**
     * Returns the namespace term of the target database.
     */
    public abstract String getTargetName();

    /**
     * Returns the converter for this pair; the shown implementation creates it once and returns
     * the same one afterwards.
     */
    public abstract Converter getConversion();

}
