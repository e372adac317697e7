package com.valsalia.data.export.jdbc.reader;

import com.valsalia.data.export.columns.ColumnMetadata;
import com.valsalia.data.export.columns.SchemaDescriptor;
import com.valsalia.data.export.columns.TableDescriptor;
import com.valsalia.data.export.datatypes.TypeProviderFactory;
import com.valsalia.data.export.datatypes.TypeRegistry;
import com.valsalia.data.export.datatypes.TypeSpec;
import com.valsalia.data.export.meta.database.DataType;
import org.junit.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

/**
 * Reads two tables through MetadataFactory's reader for each dialect, on an in-process H2 database;
 * for ORACLE, DB2 and SYBASE it holds the server's catalog stand-in from stubs/. "Orders" is a
 * mixed-case name, which a case-sensitive server keeps as it is.
 */
public class MetadataFactoryTest {

    private Connection con;
    private TypeRegistry types;

    private MetaReader open(String stub, DataType dialect, DataType types) throws Exception {
        con = DriverManager.getConnection("jdbc:h2:mem:");
        Statement st = con.createStatement();
        if (stub != null)
            st.execute("RUNSCRIPT FROM 'stubs/" + stub + "'");
        st.execute("CREATE SCHEMA SALES");
        st.execute("CREATE TABLE SALES.CUSTOMERS(ID INTEGER NOT NULL, NAME VARCHAR(30) NOT NULL)");
        st.execute("CREATE TABLE SALES.\"Orders\"(ID INTEGER NOT NULL, AMOUNT DECIMAL(10,2), NOTE VARCHAR(40), "
                + "CREATED TIMESTAMP, BODY CLOB, PIC BLOB)");
        this.types = TypeProviderFactory.forDialect(types);
        return MetadataFactory.create(con, dialect, this.types, false, dialect == DataType.SYBASE);
    }

    /** Checks the schema names, SALES' tables and the unknown table; gives the columns of "Orders". */
    private List read(MetaReader reader, String... schemas) throws Exception {
        List names = new ArrayList();
        for (Object s : reader.getSchemas())
            names.add(((SchemaDescriptor) s).getName());
        assertEquals(Arrays.asList(schemas), names);
        SchemaDescriptor sales = reader.getSchema("SALES");
        names.clear();
        for (Object t : reader.getTables(sales))
            names.add(((TableDescriptor) t).getName());
        Collections.sort(names); // DB2's table query has no order
        assertEquals(Arrays.asList("CUSTOMERS", "Orders"), names);
        assertTrue(reader.hasTable(sales, "Orders"));
        // only the generic reader matches table names in any case
        assertEquals(reader instanceof CaseInsensitiveMetaReader, reader.hasTable(sales, "ORDERS"));
        assertFalse(reader.hasTable(sales, "INVOICES"));
        assertNull(reader.findTable(sales, "INVOICES"));
        names.clear();
        for (Object c : reader.getColumns(reader.findTable(sales, "Orders"))) {
            ColumnMetadata col = (ColumnMetadata) c;
            names.add(col.getPosition() + " " + col.getDataType().getTypeName() + " " + col.isNullable() + " "
                    + col.getPrecisionText() + " " + col.getScaleText() + " | " + col.describe());
        }
        con.close();
        return names;
    }

    @Test
    public void genericReaderReadsJdbcMetadata() throws Exception {
        // H2 names a text column CHARACTER VARYING, which the generic type set does not hold
        assertEquals(Arrays.asList("1 INTEGER false   | ID  INTEGER", "2 DECIMAL true 10 2 | AMOUNT  DECIMAL(10,2)",
                        "3 Unknown true   | NOTE  Unknown", "4 TIMESTAMP true   | CREATED  TIMESTAMP",
                        "5 Unknown true   | BODY  Unknown", "6 Unknown true   | PIC  Unknown"),
                read(open(null, DataType.GENERIC, DataType.GENERIC), "UNNAMED", "INFORMATION_SCHEMA", "PUBLIC", "SALES"));
    }

    @Test
    public void aFailedColumnReadIsReportedAndNotCached() throws Exception {
        MetaReader reader = open(null, DataType.GENERIC, DataType.GENERIC);
        TableDescriptor orders = reader.findTable(reader.getSchema("SALES"), "Orders");
        con.close();
        for (int i = 0; i < 2; i++) {
            try {
                reader.getColumns(orders);
                fail();
            } catch (SQLException expected) {
            }
        }
    }

    @Test
    public void oracleReaderReadsDictionaryViews() throws Exception {
        assertEquals(Arrays.asList("1 INTEGER false   | ID  INTEGER", "2 NUMBER true 10 2 | AMOUNT  NUMBER(10,2)",
                        "3 VARCHAR2(?) true 40  | NOTE  VARCHAR2(40)", "4 TIMESTAMP true 6  | CREATED  TIMESTAMP(6)",
                        "5 CLOB true   | BODY  CLOB", "6 BLOB true   | PIC  BLOB"),
                read(open("oracle-catalog.sql", DataType.ORACLE, DataType.ORACLE), "SALES"));
    }

    @Test
    public void db2ReaderReadsSysibmTables() throws Exception {
        // DB2 has no type set of its own; its type names are the generic ones
        assertEquals(Arrays.asList("1 INTEGER false   | ID  INTEGER", "2 DECIMAL true 10 2 | AMOUNT  DECIMAL(10,2)",
                        "3 VARCHAR true 40  | NOTE  VARCHAR(40)", "4 TIMESTAMP true   | CREATED  TIMESTAMP",
                        "5 CLOB true   | BODY  CLOB", "6 BLOB true   | PIC  BLOB"),
                read(open("db2-catalog.sql", DataType.DB2, DataType.GENERIC), "PUBLIC", "SALES"));
    }

    @Test
    public void sybaseReaderReadsSystemTables() throws Exception {
        MetaReader reader = open("sybase-catalog.sql", DataType.SYBASE, DataType.SYBASE);
        // SybaseTypes.loadTypes read systypes: no column is a date or a time, so those types are gone
        assertEquals(TypeSpec.UNKNOWN, types.findType("time"));
        assertEquals(TypeSpec.UNKNOWN, types.findType("date"));
        assertEquals("datetime", types.findType("datetime").getTypeName());
        // the joined query keeps PUBLIC, which holds no table
        assertEquals(Arrays.asList("1 int false   | ID  int", "2 numeric true 10 2 | AMOUNT  numeric(10,2)",
                        "3 varchar(?) true 40  | NOTE  varchar(40)", "4 datetime true   | CREATED  datetime",
                        "5 text true   | BODY  text", "6 image true   | PIC  image"),
                read(reader, "DBO", "PUBLIC", "SALES"));
    }

    @Test
    public void factoryGivesNoReaderWithIndexesDisabledAndRefusesOtherDialects() throws Exception {
        open(null, DataType.GENERIC, DataType.GENERIC);
        assertNull(MetadataFactory.create(con, DataType.GENERIC, types, true, false));
        assertNull(MetadataFactory.create(con, DataType.ORACLE, types, true, false));
        try {
            MetadataFactory.create(con, DataType.EXCEL, types, false, false);
            fail();
        } catch (IllegalStateException e) {
        } finally {
            con.close();
        }
    }
}
