/*
 * Keeps two lookup tables that subclasses fill from their constructors through putCandidates and
 * putLength, and answers the TypeMapping queries from them. Candidate arrays are keyed by source
 * type, and the first entry of each array serves as the default target. Lengths are stored boxed,
 * and unknown keys fall back to DataType.DEFAULT or -1.
 */
package com.valsalia.data.export.mapping;

import com.valsalia.data.export.meta.datatype.DataType;

import java.util.HashMap;

/**
 * <p>This is an abstract class for type mapping, it supplies the methods to these classes</p>
 *
 * <p>这是类型映射的虚拟类, 它提供一些方法给它下面的子类使用</p>
 */
abstract class AbstractTypeMapping implements TypeMapping {
    private HashMap candidatesByType = new HashMap();
    private HashMap lengthByType = new HashMap();
    /**
     * Fallback returned for every unmapped source type; callers receive this same array instance
     * each time.
     */
    private DataType[] defaultCandidates = {DataType.DEFAULT};

    public DataType getDefaultTarget(DataType sourceType) {
        DataType result[] = (DataType[]) candidatesByType.get(sourceType);
        if (result == null) {
            return DataType.DEFAULT;
        } else {
            return result[0];
        }
    }

    public int getLength(DataType targetType) {
        Object o = lengthByType.get(targetType);
        if (o == null) {
            return -1;
        } else {
            return ((Integer) o).intValue();
        }
    }

    public DataType[] getCandidates(DataType sourceType) {
        DataType result[] = (DataType[]) candidatesByType.get(sourceType);
        if (result == null) {
            return defaultCandidates;
        } else {
            return result;
        }
    }

    protected void putCandidates(Object sourceType, DataType targetTypes[]) {
        candidatesByType.put(sourceType, targetTypes);
    }

    protected void putLength(Object targetType, int length) {
        lengthByType.put(targetType, new Integer(length));
    }
}
