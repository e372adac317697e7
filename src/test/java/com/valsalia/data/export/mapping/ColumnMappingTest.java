package com.valsalia.data.export.mapping;

import static org.junit.Assert.*;

import com.valsalia.data.export.columns.ColumnMetadata;
import com.valsalia.data.export.columns.MetadataObjectFactory;
import com.valsalia.data.export.converter.Converter;
import com.valsalia.data.export.datatypes.DefaultTypeProvider;
import com.valsalia.data.export.datatypes.OracleTypes;
import com.valsalia.data.export.datatypes.TypeSpec;
import com.valsalia.data.export.driver.ConversionRegistry;
import com.valsalia.data.export.mapping.MappingEndpoint.Side;
import org.junit.Test;

public class ColumnMappingTest {

    private static final int UNSET = TypeSpec.UNSET_VALUE;

    private final Converter converter = ConversionRegistry.findPair("Oracle to MS Excel 97")
            .getConversion();

    private static ColumnMetadata column(String name, TypeSpec type, int p, int s) {
        return MetadataObjectFactory.createColumn(name, type, false, p, s, 3);
    }

    @Test
    public void convertedTableBuildsTargetColumns() {
        MappingTable table = new MappingTable(Side.CONVERTED);
        ColumnMapping name = ColumnMapping.create(table,
                column("NAME", OracleTypes.VARCHAR2, 100, UNSET), converter);
        ColumnMetadata target = name.getTarget();
        assertEquals("NAME", target.getName());
        assertSame(DefaultTypeProvider.varcharType, target.getDataType());
        assertEquals(100, target.getPrecision());
        assertFalse(target.isNullable());
        assertEquals(3, target.getPosition());
        assertEquals("NAME  VARCHAR(100)", target.describe());
        assertEquals("NAME\t--->\t", name.toString());
        assertEquals(Compatibility.COMPATIBLE, name.checkCompatibility());

        // NUMBER(50,2) is clamped into NUMERIC's 1..38
        ColumnMapping amount = ColumnMapping.create(table,
                column("AMOUNT", OracleTypes.NUMBER, 50, 2), converter);
        assertEquals("AMOUNT  NUMERIC(38,2)", amount.getTarget().describe());
        assertEquals(Compatibility.PRECISION_LOSS, amount.checkCompatibility());
        assertFalse(table.dirty);
        amount.setRange(DefaultTypeProvider.decimalType, 50, 2);
        assertTrue(table.dirty);
        assertEquals(Compatibility.COMPATIBLE, amount.checkCompatibility());
        amount.setRange(DefaultTypeProvider.blobType, UNSET, UNSET);
        assertEquals(Compatibility.UNSUPPORTED_TYPE, amount.checkCompatibility());
    }

    @Test
    public void directTableTakesGivenTargets() {
        MappingTable table = new MappingTable(Side.DIRECT);
        ColumnMetadata source = column("CODE", OracleTypes.CHAR, 10, UNSET);
        ColumnMapping code = ColumnMapping.createWithTarget(table, source,
                column("CODE_TXT", DefaultTypeProvider.varcharType, 10, UNSET), converter);
        assertEquals("CODE\t--->\tCODE_TXT", code.toString());
        assertEquals(Compatibility.COMPATIBLE, code.checkCompatibility());
        assertEquals(Compatibility.MISSING,
                ColumnMapping.createWithTarget(table, source, null, converter).checkCompatibility());
        try {
            code.setEnabled(false);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            ColumnMapping.create(table, source, converter);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
