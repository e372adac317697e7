/*
 * Builds one shared table of source-to-target type choices in the private constructor and hands it
 * out through getInstance. Each putCandidates entry lists the acceptable target types in order of
 * preference, so the parent's getDefaultTarget picks the first. For example, BOOLEAN yields
 * LOGICAL by default, while SHORT_INTEGER stays available through getCandidates. Source types
 * absent here fall back to DataType.DEFAULT.
 */
package com.valsalia.data.export.mapping;

import com.valsalia.data.export.meta.datatype.DataType;
import com.valsalia.data.export.meta.datatype.SourceTypes;
import com.valsalia.data.export.meta.datatype.TargetTypes;

/**
 * <p>This class is the default type mapping</p>
 *
 * <p>这个映射类是默认的类型映射</p>
 */
class DefaultTypeMapping extends AbstractTypeMapping {
    private static AbstractTypeMapping instance = null;
    private DefaultTypeMapping() {
        putCandidates(SourceTypes.BIT, new DataType[] {TargetTypes.LOGICAL});
        putCandidates(SourceTypes.BOOLEAN, new DataType[] {TargetTypes.LOGICAL, TargetTypes.SHORT_INTEGER});
        putCandidates(SourceTypes.INTEGER, new DataType[] {TargetTypes.NUMERIC, TargetTypes.CHARACTER});
        putCandidates(SourceTypes.SMALLINT, new DataType[] {TargetTypes.NUMERIC, TargetTypes.CHARACTER});
        putCandidates(SourceTypes.DATE, new DataType[] {TargetTypes.DATE, TargetTypes.TIMESTAMP});
        putCandidates(SourceTypes.CLOB, new DataType[] {TargetTypes.MEMO, TargetTypes.VARCHAR});
        putCandidates(SourceTypes.BLOB, new DataType[] {TargetTypes.BLOB});
        putCandidates(SourceTypes.LONGVARBINARY, new DataType[] {TargetTypes.BINARY, TargetTypes.BLOB, TargetTypes.GENERAL, TargetTypes.VARBINARY});
        putCandidates(SourceTypes.JAVA_OBJECT, new DataType[] {TargetTypes.OBJECT});
        putCandidates(SourceTypes.ROW_ID, new DataType[] {TargetTypes.CHARACTER});
        putCandidates(SourceTypes.GUID, new DataType[] {TargetTypes.CHARACTER});
        // The length table is keyed by the object passed in, so getLength returns 30 only when
        // called with this same ROW_ID key, and -1 for any key that was never registered.
        putLength(SourceTypes.ROW_ID, 30);
        putLength(SourceTypes.GUID, 30);
        putCandidates(SourceTypes.TIMESTAMP, new DataType[] {TargetTypes.DATE, TargetTypes.TIMESTAMP});
        putCandidates(SourceTypes.TINYINT, new DataType[] {TargetTypes.LOGICAL, TargetTypes.SHORT_INTEGER});
        putCandidates(SourceTypes.BIGINT, new DataType[] {TargetTypes.NUMERIC});
        putLength(SourceTypes.BIGINT, 20);
        putCandidates(SourceTypes.DOUBLE, new DataType[] {TargetTypes.NUMERIC});
        putCandidates(SourceTypes.DATETIME, new DataType[] {TargetTypes.DATE, TargetTypes.TIMESTAMP});
        putCandidates(SourceTypes.VARBINARY, new DataType[] {TargetTypes.VARBINARY, TargetTypes.GENERAL});
        putCandidates(SourceTypes.TIME, new DataType[] {TargetTypes.CHARACTER, TargetTypes.TIMESTAMP});
        putCandidates(SourceTypes.BINARY, new DataType[] {TargetTypes.BINARY, TargetTypes.BLOB});
        putCandidates(SourceTypes.FLAG, new DataType[] {TargetTypes.LOGICAL, TargetTypes.SHORT_INTEGER});
        // DECIMAL and NUMERIC list CHARACTER before NUMERIC, the reverse of INTEGER and SMALLINT,
        // so their default target is CHARACTER; 20 is what getLength reports for these keys.
        putCandidates(SourceTypes.DECIMAL, new DataType[] {TargetTypes.CHARACTER, TargetTypes.NUMERIC});
        putLength(SourceTypes.DECIMAL, 20);
        putCandidates(SourceTypes.CHAR, new DataType[] {TargetTypes.VARCHAR, TargetTypes.MEMO});
        putCandidates(SourceTypes.VARCHAR, new DataType[] {TargetTypes.VARCHAR, TargetTypes.MEMO});
        putCandidates(SourceTypes.LONGVARCHAR, new DataType[] {TargetTypes.VARCHAR, TargetTypes.MEMO});
        putCandidates(SourceTypes.NUMERIC, new DataType[] {TargetTypes.CHARACTER, TargetTypes.NUMERIC});
        putLength(SourceTypes.NUMERIC, 20);
        putCandidates(SourceTypes.TIME_WITH_ZONE, new DataType[] {TargetTypes.CHARACTER, TargetTypes.TIMESTAMP});
        putCandidates(SourceTypes.TIMESTAMP_WITH_ZONE, new DataType[] {TargetTypes.CHARACTER, TargetTypes.TIMESTAMP});
    }
    /**
     * The first call builds the table and stores it in the static field; each later call returns
     * that stored object, so all callers share one set of candidate arrays.
     */
    protected static AbstractTypeMapping getInstance() {
        if (instance == null) {
            instance = new DefaultTypeMapping();
        }
        return instance;
    }

}
