/*
 * Builds conversion pairs between two databases. Every source side that accepts precision is
 * paired with every target side that accepts scale. Each pair is stored in the shared static
 * registry under its name and also kept in this graph's list. For DEFAULT, the single Oracle side
 * meets nine Excel sides, because the tenth rejects scale; this gives nine pairs such as "Oracle
 * to MS Excel 97".
 */
package com.valsalia.data.export.driver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <P>
 * Builds the pairs of a source side and a target side and registers them by
 * name.
 */
public final class ConversionGraph extends ConversionRegistry {
    private DatabaseInfo source = null;
    private DatabaseInfo target = null;
    private List pairs = new ArrayList();

    ConversionGraph(DatabaseInfo source, DatabaseInfo target) {
        super(null);
        this.source = source;
        this.target = target;
        List srcSides = source.getOptions();
        List dstSides = target.getOptions();
        for (Iterator i = srcSides.iterator(); i.hasNext();) {
            DbSide sourceSide = (DbSide) i.next();
            if (!sourceSide.acceptsPrecision())
                continue;
            for (Iterator j = dstSides.iterator(); j.hasNext();) {
                DbSide targetSide = (DbSide) j.next();
                if (!targetSide.acceptsScale())
                    continue;
                ConversionPairImpl pair = new ConversionPairImpl(this, source,
                        target, sourceSide, targetSide);
                // The registry is static and shared. A pair name already present from another
                // graph is replaced by this one.
                registry.put(pair.toString(), pair);
                pairs.add(pair);
            }
        }
    }

    public List getPairs() {
        return pairs;
    }

    final public DatabaseInfo getSource() {
        return source;
    }

    final public DatabaseInfo getTarget() {
        return target;
    }

    final public String toString() {
        return source.toString() + "-Example Works-" + target.toString();
    }

    /**
     * Derived from toString, so two graphs with the same database names hash alike.
     */
    final public int hashCode() {
        return toString().hashCode();
    }
}
