package com.valsalia.data.export.mapping;

import static com.valsalia.data.export.meta.database.DatabaseKind.*;
import static org.junit.Assert.*;

import com.valsalia.data.export.config.ConnectionSettings;
import com.valsalia.data.export.config.ExportParameters;
import com.valsalia.data.export.meta.database.DatabaseKind;
import com.valsalia.data.export.meta.datatype.DataType;
import com.valsalia.data.export.meta.datatype.SourceTypes;
import com.valsalia.data.export.meta.datatype.TargetTypes;
import org.junit.Test;

public class TypeMappingFactoryTest {

    private static ExportParameters parameters(DatabaseKind source, DatabaseKind target) {
        return new ExportParameters(new ConnectionSettings(source), new ConnectionSettings(target));
    }

    @Test
    public void sourceTypesMapToTargetTypes() {
        TypeMapping m = TypeMappingFactory.getMapping(parameters(SUPPORTED_SOURCE, SUPPORTED_TARGET));
        assertSame(TargetTypes.CHARACTER, m.getDefaultTarget(SourceTypes.DECIMAL));
        assertArrayEquals(new DataType[] { TargetTypes.CHARACTER, TargetTypes.NUMERIC },
                m.getCandidates(SourceTypes.NUMERIC));
        assertEquals(20, m.getLength(SourceTypes.BIGINT));
        assertEquals(30, m.getLength(SourceTypes.GUID));
        assertEquals(-1, m.getLength(SourceTypes.VARCHAR));
        assertSame(DataType.DEFAULT, m.getDefaultTarget(TargetTypes.MEMO));
        assertArrayEquals(new DataType[] { DataType.DEFAULT }, m.getCandidates(TargetTypes.MEMO));
    }

    @Test(expected = UnsupportedOperationException.class)
    public void otherPairsHaveNoMapping() {
        TypeMappingFactory.getMapping(parameters(SUPPORTED_TARGET, SUPPORTED_SOURCE));
    }
}
