package com.valsalia.data.export.ui;

import com.valsalia.data.export.core.ExportControl;
import com.valsalia.data.export.core.ExportLogListener;
import com.valsalia.sql.excel.ExcelDriver;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * The export jobs, from the Oracle stand-in (H2 with stubs/oracle-catalog.sql) to a jdbc:excel:
 * folder holding a POI-made workbook.
 */
public class ExportTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private Connection oracle;
    private File book;
    private Properties settings = new Properties();
    private StringBuilder log = new StringBuilder();
    private ExportLogListener listener = new ExportLogListener() {
        public void log(String text) {
            log.append(text);
        }
    };

    @Before
    public void setUp() throws Exception {
        String url = "jdbc:h2:mem:" + dir.getRoot().getName() + ";MODE=Oracle";
        oracle = DriverManager.getConnection(url);
        Statement st = oracle.createStatement();
        st.execute("RUNSCRIPT FROM 'stubs/oracle-catalog.sql'");
        st.execute("CREATE DOMAIN BFILE AS BLOB");
        st.execute("CREATE SCHEMA SALES");
        st.execute("CREATE TABLE SALES.CUSTOMERS(ID INTEGER NOT NULL, NAME VARCHAR(30), BALANCE DECIMAL(10,2))");
        st.execute("INSERT INTO SALES.CUSTOMERS VALUES (1, 'ann', 12.5), (2, 'bob', NULL)");
        st.execute("CREATE TABLE SALES.DOCS(ID INTEGER NOT NULL, BODY CLOB, SCAN BFILE)");
        st.execute("INSERT INTO SALES.DOCS VALUES (7, 'long text', X'414243')");
        st.execute("CREATE TABLE SALES.FLAGS(ID INTEGER, OK BOOLEAN)");
        File target = dir.newFolder("target");
        book = new File(target, "out.xls");
        try (HSSFWorkbook wb = new HSSFWorkbook(); OutputStream out = new FileOutputStream(book)) {
            wb.createSheet("Sheet1");
            wb.write(out);
        }
        settings.setProperty("pair", "Oracle to MS Excel 97");
        settings.setProperty("source.url", url);
        settings.setProperty("source.schema", "SALES");
        settings.setProperty("target.url", "jdbc:excel:" + target);
        settings.setProperty("target.catalog", "out.xls");
        settings.setProperty("tables", "CUSTOMERS,DOCS");
    }

    @After
    public void tearDown() throws Exception {
        ExcelDriver.releaseAll();
        oracle.close();
    }

    /** Each row of a sheet as POI reads it, its cells joined by spaces; null for no sheet. */
    private List<String> sheet(String name) throws Exception {
        try (InputStream in = new FileInputStream(book); HSSFWorkbook wb = new HSSFWorkbook(in)) {
            if (wb.getSheet(name) == null)
                return null;
            List<String> rows = new ArrayList<>();
            for (Row r : wb.getSheet(name)) {
                StringBuilder b = new StringBuilder();
                for (Cell c : r)
                    b.append(b.length() == 0 ? "" : " ").append(c);
                rows.add(b.toString());
            }
            return rows;
        }
    }

    private static Component find(Component c, String text) {
        if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
            return c;
        if (c instanceof java.awt.Container)
            for (Component child : ((java.awt.Container) c).getComponents()) {
                Component found = find(child, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void thePanelsExportCopiesBothTablesWithBfileDataAsFiles() throws Exception {
        ExportControl control = new ExportControl(settings);
        ExportPanel panel = new ExportPanel(control);
        assertTrue(find(panel, "ORACLE BFILE type to local disk").isEnabled());
        // what Execute Export does once confirmed, with the BFILE box ticked and a folder set
        File bfiles = dir.newFolder("bfiles");
        control.prepareExport();
        control.getExporter().setBfileDirectory(bfiles.getPath());
        control.getExporter().setContinueOptions(false, false);
        control.runExport(listener);
        assertEquals("Exporting table CUSTOMERS\n"
                + "CREATE TABLE \"out.xls\".\"CUSTOMERS\" (\"ID\" INTEGER, \"NAME\" VARCHAR(30), \"BALANCE\" NUMERIC(10,2))\n"
                + "Table CUSTOMERS: 2 rows exported\nExporting table DOCS\n"
                + "CREATE TABLE \"out.xls\".\"DOCS\" (\"ID\" INTEGER, \"BODY\" CLOB, \"SCAN\" BLOB)\n"
                + "Table DOCS: 1 rows exported\nExport finished: 2 of 2 tables exported\n", log.toString());
        assertEquals("[ID NAME BALANCE, 1.0 ann 12.5, 2.0 bob]", sheet("CUSTOMERS").toString());
        File scan = new File(bfiles, "DOCS_SCAN_1");
        assertEquals("[ID BODY SCAN, 7.0 long text " + scan.getPath() + "]", sheet("DOCS").toString());
        assertEquals("ABC", new String(Files.readAllBytes(scan.toPath())));
        try (Connection excel = DriverManager.getConnection(settings.getProperty("target.url"))) {
            ResultSet rs = excel.getMetaData().getColumns("out.xls", null, "CUSTOMERS", null);
            StringBuilder types = new StringBuilder();
            while (rs.next())
                types.append(rs.getString("COLUMN_NAME")).append(' ').append(rs.getString("TYPE_NAME")).append(';');
            assertEquals("ID DOUBLE;NAME LONGVARCHAR;BALANCE DOUBLE;", types.toString());
        }
    }

    @Test
    public void theSavedConfigRepeatsTheExportWithAndWithoutTheWindow() throws Exception {
        settings.setProperty("tables", "CUSTOMERS");
        ExportControl control = new ExportControl(settings);
        control.getExporter().setContinueOptions(true, false);
        control.getExporter().setBfileDirectory(dir.getRoot().getPath());
        Properties saved = new Properties();
        control.storeConfig(saved);
        File file = dir.newFile("export.properties");
        try (OutputStream out = new FileOutputStream(file)) {
            saved.store(out, null);
        }
        ExportMain.main(new String[]{file.getPath(), "-run"});
        assertEquals("[ID NAME BALANCE, 1.0 ann 12.5, 2.0 bob]", sheet("CUSTOMERS").toString());
        ExportControl again = new ExportControl(saved);
        Properties resaved = new Properties();
        again.storeConfig(resaved);
        assertEquals(saved, resaved);
        // the window opened from the file shows its options
        ExportPanel panel = new ExportPanel(again);
        assertTrue(((AbstractButton) find(panel, "Continue export other tables when error happens")).isSelected());
        assertFalse(((AbstractButton) find(panel, "Continue export the rest records when export a record failure")).isSelected());
        assertTrue(((AbstractButton) find(panel, "ORACLE BFILE type to local disk")).isSelected());
        assertTrue(find(panel, "Set").isEnabled());
    }

    @Test
    public void aConfigWithoutATargetUrlIsSaved() {
        settings.remove("target.url");
        Properties saved = new Properties();
        new ExportControl(settings).storeConfig(saved);
        assertEquals(settings.getProperty("source.url"), saved.getProperty("source.url"));
        assertNull(saved.getProperty("target.url"));
    }

    @Test
    public void aFailedTableIsLoggedAndSkippedOnlyWithContinueOn() throws Exception {
        settings.setProperty("tables", "FLAGS,CUSTOMERS");
        ExportControl control = new ExportControl(settings);
        control.prepareExport();
        try {
            control.runExport(listener);
            fail();
        } catch (SQLException e) {
            assertEquals("Column OK of type Unknown has no target type.", e.getMessage());
        }
        assertNull(sheet("CUSTOMERS"));
        log.setLength(0);
        control.getExporter().setContinueOptions(true, false);
        control.runExport(listener);
        assertEquals("Exporting table FLAGS\nTable FLAGS failed: Column OK of type Unknown has no target type.\n"
                + "Exporting table CUSTOMERS\n"
                + "CREATE TABLE \"out.xls\".\"CUSTOMERS\" (\"ID\" INTEGER, \"NAME\" VARCHAR(30), \"BALANCE\" NUMERIC(10,2))\n"
                + "Table CUSTOMERS: 2 rows exported\nExport finished: 1 of 2 tables exported\n",
                log.toString());
        assertEquals(3, sheet("CUSTOMERS").size());
    }

    @Test
    public void aFailedRecordIsLoggedAndSkippedOnlyWithContinueRecordOn() throws Exception {
        settings.setProperty("tables", "DOCS");
        settings.setProperty("bfileDirectory", new File(dir.getRoot(), "missing").getPath());
        ExportControl control = new ExportControl(settings);
        control.prepareExport();
        control.getExporter().setContinueOptions(true, true);
        control.runExport(listener);
        assertTrue(log.toString(), log.toString().contains("Record 1 of DOCS failed: Cannot write BFILE data to "));
        assertTrue(log.toString().endsWith("Table DOCS: 0 rows exported\nExport finished: 1 of 1 tables exported\n"));
        log.setLength(0);
        control.getExporter().setContinueOptions(true, false);
        control.runExport(listener);
        assertTrue(log.toString(), log.toString().contains("Table DOCS failed: Cannot write BFILE data to "));
    }
}
