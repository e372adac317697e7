/*
 * Keeps every conversion pair in one static map keyed by pair name. It also builds the default
 * Oracle to Excel graph when the class initializes.
 */
package com.valsalia.data.export.driver;

import java.util.HashMap;
import java.util.List;

/**
 * Holds all registered conversion pairs, looked up by their names.
 * 
 */
public abstract class ConversionRegistry {
    static HashMap registry = new HashMap();
    public static ConversionRegistry DEFAULT = new ConversionGraph(OracleDatabaseInfo.getInstance(), ExcelDatabaseInfo.getInstance());

    ConversionRegistry(ConversionGraph graph) {
    }

    public abstract List getPairs();

    /**
     * Returns null for a null name and for any name that no graph registered.
     */
    public static ConversionPair findPair(String pairName) {
        if (pairName == null)
            return null;
        return (ConversionPair) registry.get(pairName);
    }

    public abstract DatabaseInfo getSource();

    public abstract DatabaseInfo getTarget();
}
