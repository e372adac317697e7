package com.valsalia.data.export.datatypes;

import static org.junit.Assert.*;

import com.valsalia.data.export.meta.database.DataType;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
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
    public void sybaseTypesFollowTheServerCatalog() throws Exception {
        TypeRegistry sybase = TypeProviderFactory.forDialect(DataType.SYBASE);
        assertEquals("varchar(20)", sybase.findType("VARCHAR").formatName(20, UNSET));
        assertEquals("decimal(10,2)", sybase.findType("decimal").formatName(10, 2));
        assertEquals("varbinary(8)", sybase.findType("varbinary").formatName(8, UNSET));
        assertEquals("binary(8)", sybase.findType("binary").formatName(8, UNSET));
        assertNotSame(TypeSpec.UNKNOWN, sybase.findType("time"));
        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:")) {
            Statement st = con.createStatement();
            st.execute("RUNSCRIPT FROM 'stubs/sybase-catalog.sql'");
            st.execute("create table orders (code varchar(20), placed date)");
            sybase.loadTypes(con);
        }
        // the stand-in server's systypes holds only the types its tables use: no time or sysname
        assertSame(TypeSpec.UNKNOWN, sybase.findType("time"));
        assertSame(TypeSpec.UNKNOWN, sybase.findType("sysname"));
        assertNotSame(TypeSpec.UNKNOWN, sybase.findType("date"));
        assertEquals(25, sybase.getTypes().size());
        // its varchar length, 20, now bounds the character types
        assertThrows(sybase.findType("varchar"), 21, UNSET);
    }

    @Test
    public void precisionOutOfRangeThrows() {
        assertThrows(OracleTypes.CHAR, 3000, UNSET); // above 1..2000
        assertThrows(OracleTypes.CHAR, UNSET, UNSET); // size required
        assertThrows(OracleTypes.NUMBER, 10, UNSET); // scale required
        assertThrows(OracleTypes.NUMBER, 10, 200); // scale above 127
        assertThrows(OracleTypes.INTERVAL_DAY_TO_SECOND, UNSET, 3);
        TypeSpec decimal = TypeProviderFactory.forDialect(DataType.SYBASE).findType("decimal");
        try {
            decimal.formatName(5, 8); // the decimal rule: scale above precision
            fail();
        } catch (PrecisionException expected) {
            assertEquals("the scale 8 is larger than the precision 5", expected.getMessage());
        }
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
