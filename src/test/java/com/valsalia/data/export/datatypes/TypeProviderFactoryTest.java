package com.valsalia.data.export.datatypes;

import static org.junit.Assert.*;

import com.valsalia.data.export.meta.database.DataType;
import org.junit.Test;

public class TypeProviderFactoryTest {

    private static final int UNSET = TypeSpec.UNSET_VALUE;

    @Test
    public void oracleTypesFormatDdlText() {
        TypeRegistry oracle = TypeProviderFactory.forDialect(DataType.ORACLE);
        assertEquals("NUMBER(10,2)", oracle.findType("number").formatName(10, 2));
        assertEquals("VARCHAR2(10 CHAR)", oracle.findType("VARCHAR2 CHAR").formatName(10, UNSET));
        assertEquals("TIMESTAMP (6) WITH TIME ZONE",
                oracle.findType("TIMESTAMP WITH TIME ZONE").formatName(6, UNSET));
        assertEquals("INTERVAL DAY(2)  TO SECOND (6)",
                oracle.findType("INTERVAL DAY TO SECOND").formatName(2, 6));
        assertEquals("TIMESTAMP(6)", oracle.findType("TIMESTAMP").formatName(6, UNSET));
        assertEquals("BFILE", oracle.findType("BFILE").formatName(5, 5));
        assertSame(TypeSpec.UNKNOWN, oracle.findType("NO SUCH TYPE"));
        assertEquals(28, oracle.getTypes().size());
    }

    @Test
    public void genericTypes() {
        TypeRegistry generic = TypeProviderFactory.forDialect(DataType.GENERIC);
        assertEquals("VARCHAR(20)", generic.findType("varchar").formatName(20, UNSET));
        assertEquals("NUMERIC(10,2)", generic.findType("NUMERIC").formatName(10, 2));
        assertEquals(23, generic.getTypeNames().size());
        assertNull(TypeProviderFactory.forDialect(DataType.DB2));
    }

    @Test
    public void precisionOutOfRangeThrows() {
        assertThrows(OracleTypes.CHAR, 3000, UNSET); // above 1..2000
        assertThrows(OracleTypes.CHAR, UNSET, UNSET); // size required
        assertThrows(OracleTypes.NUMBER, 10, UNSET); // scale required
        assertThrows(OracleTypes.NUMBER, 10, 200); // scale above 127
        assertThrows(OracleTypes.INTERVAL_DAY_TO_SECOND, UNSET, 3);
    }

    private static void assertThrows(TypeSpec type, int p, int s) {
        try {
            type.formatName(p, s);
            fail(type.getTypeName() + " " + p + "," + s);
        } catch (PrecisionException expected) {
            assertTrue(expected.getMessage().startsWith("precision or scale is invalid"));
        }
    }
}
