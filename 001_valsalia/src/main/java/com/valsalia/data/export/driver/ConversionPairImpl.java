/*
 * Holds one source-and-target combination along with the graph that created it. The fields are set
 * once in the constructor. toString gives the name under which ConversionGraph registers the pair
 * and findPair looks it up. The converter is built lazily and then reused.
 */
package com.valsalia.data.export.driver;

import com.valsalia.data.export.converter.Converter;
import com.valsalia.data.export.converter.ConverterFactory;

class ConversionPairImpl implements ConversionPair {
    private DatabaseInfo source;
    private DatabaseInfo target;
    private DbSide sourceSide;
    private DbSide targetSide;
    private Converter cachedConversion = null;
    private ConversionGraph graph;

    public ConversionPairImpl(ConversionGraph g, DatabaseInfo source, DatabaseInfo target, DbSide sourceSide, DbSide targetSide) {
        this.graph=g;
        this.source = source;
        this.target = target;
        this.sourceSide = sourceSide;
        this.targetSide = targetSide;
    }

    public ConversionGraph getGraph() {
        return graph;
    }

    public DbSide getSourceSide() {
        return sourceSide;
    }

    public DbSide getTargetSide() {
        return targetSide;
    }

    public DatabaseInfo getSource() {
        return source;
    }

    public DatabaseInfo getTarget() {
        return target;
    }

    /**
     * Forms the registry key. For example, the sides "Oracle" and "MS Excel 97" give "Oracle to MS
     * Excel 97".
     */
    public String toString() {
        return sourceSide.getName() + " to " + targetSide.getName();
    }

    /**
     * Delegates to the database: Oracle reports "Schema", and Excel inherits "Catalog".
     */
    public String getSourceName() {
        return source.getNamespaceTerm();
    }

    public String getTargetName() {
        return target.getNamespaceTerm();
    }

    /**
     * Creates the converter on first use and caches it.
     */
    public Converter getConversion() {
        // The first call passes this pair to ConverterFactory.create, and every later call returns
        // that cached result.
        if(cachedConversion==null) {
            cachedConversion = ConverterFactory.create(this);
        }
        return cachedConversion;
    }
}
