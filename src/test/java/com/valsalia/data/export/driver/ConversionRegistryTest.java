package com.valsalia.data.export.driver;

import static org.junit.Assert.*;

import com.valsalia.data.export.converter.Converter;
import com.valsalia.data.export.datatypes.DefaultTypeProvider;
import com.valsalia.data.export.datatypes.OracleTypes;
import com.valsalia.data.export.datatypes.TypeSpec;
import java.util.Arrays;
import java.util.Iterator;
import org.junit.Test;

public class ConversionRegistryTest {

    @Test
    public void defaultPairsDescribeOracleToExcel() {
        assertEquals(9, ConversionRegistry.DEFAULT.getPairs().size());
        ConversionPair pair = ConversionRegistry.findPair("Oracle to MS Excel 97");
        assertEquals("Oracle to MS Excel 97", pair.toString());
        assertEquals("jdbc:oracle:", pair.getSource().getUrlPrefix());
        assertEquals(Arrays.asList("oracle.jdbc.driver.OracleDriver", "oracle.jdbc.OracleDriver"),
                pair.getSource().getDriverClassNames());
        assertEquals("jdbc:excel:/", pair.getTarget().getUrlPrefix());
        assertEquals(Arrays.asList("com.valsalia.sql.excel.ExcelDriver"),
                pair.getTarget().getDriverClassNames());
        assertEquals("Schema", pair.getSourceName());
        assertEquals("Catalog", pair.getTargetName());
        assertEquals(10, pair.getTarget().getOptions().size());
        assertEquals(18, pair.getTargetSide().getPropNames().length);
        assertEquals("BIFF8", pair.getTargetSide().getExpectedPropNames()[15]);
        assertSame(ConversionRegistry.DEFAULT, pair.getGraph());
        // the Excel side that is only a source makes no pair, nor does an unknown name
        assertNull(ConversionRegistry.findPair("Oracle to MS Excel(From 97 to 2003)"));
        assertNull(ConversionRegistry.findPair(null));
    }

    @Test
    public void oracleTypesMapToGenericTypes() {
        Converter c = ConversionRegistry.findPair("Oracle to MS Excel 97").getConversion();
        assertSame(DefaultTypeProvider.numericType, c.getPrimaryType(OracleTypes.NUMBER));
        assertArrayEquals(new TypeSpec[] { DefaultTypeProvider.clobType,
                DefaultTypeProvider.longvarcharType }, c.getTypes(OracleTypes.CLOB));
        assertSame(DefaultTypeProvider.varcharType, c.getPrimaryType(OracleTypes.VARCHAR2));
        assertSame(DefaultTypeProvider.dateType, c.getPrimaryType(OracleTypes.DATE));
        assertEquals(30, c.getSize(OracleTypes.INTERVAL_DAY_TO_SECOND));
        assertEquals(20, c.getSize(OracleTypes.ROWID));
        assertEquals(-1, c.getSize(OracleTypes.NUMBER));
        assertSame(TypeSpec.UNKNOWN, c.getPrimaryType(DefaultTypeProvider.numericType));
        assertArrayEquals(new TypeSpec[] { TypeSpec.UNKNOWN }, c.getTypes(TypeSpec.UNKNOWN));
    }

    /** Every registered pair converts; a pair without a converter still throws. */
    @Test
    public void converterFactoryServesRegisteredPairsOnly() {
        for (Iterator i = ConversionRegistry.DEFAULT.getPairs().iterator(); i.hasNext();) {
            ConversionPair pair = (ConversionPair) i.next();
            assertSame(DefaultTypeProvider.charType, pair.getConversion().getPrimaryType(OracleTypes.CHAR));
        }
        ConversionGraph other = new ConversionGraph(Db2DatabaseInfo.getInstance(),
                SybaseDatabaseInfo.getInstance());
        ConversionPair pair = (ConversionPair) other.getPairs().get(0);
        assertEquals("DB2 to SYBASE", pair.toString());
        try {
            pair.getConversion();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
