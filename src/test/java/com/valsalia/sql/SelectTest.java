package com.valsalia.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SELECT through DriverManager and the Excel driver on a sheet that POI writes.
 */
public class SelectTest {
    private static File book;
    private static Connection connection;

    @BeforeClass
    public static void makeBook() throws Exception {
        book = File.createTempFile("people", ".xls");
        HSSFWorkbook wb = new HSSFWorkbook();
        CellStyle date = wb.createCellStyle();
        date.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
        Sheet sheet = wb.createSheet("people");
        Object[][] rows = {{"name", "age", "city", "born"}, {"Ann", 31, "Oslo", "1993-02-01"}, {"bob", 25, "Rome", "1999-07-15"},
                {"Cid", 31, null, "1993-05-30"}, {"Dan", 40, "Oslo", "1984-11-11"}};
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < 4; c++) {
                Object v = rows[r][c];
                if (v instanceof Integer) row.createCell(c).setCellValue((Integer) v);
                else if (v != null && r > 0 && c == 3) {
                    row.createCell(c).setCellValue(java.sql.Date.valueOf((String) v));
                    row.getCell(c).setCellStyle(date);
                } else if (v != null) row.createCell(c).setCellValue((String) v);
            }
        }
        try (FileOutputStream out = new FileOutputStream(book)) {
            wb.write(out);
        }
        Class.forName("com.valsalia.sql.excel.ExcelDriver");
        connection = DriverManager.getConnection("jdbc:excel:" + book.getPath());
    }

    @AfterClass
    public static void close() throws Exception {
        connection.close();
        book.delete();
    }

    private static List<String> rows(ResultSet rs) throws SQLException {
        List<String> rows = new ArrayList<String>();
        int n = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            StringBuilder b = new StringBuilder();
            for (int i = 1; i <= n; i++) b.append(i > 1 ? "|" : "").append(rs.getObject(i));
            rows.add(b.toString());
        }
        return rows;
    }

    private static String query(String sql) throws SQLException {
        Statement st = connection.createStatement();
        try {
            return rows(st.executeQuery(sql)).toString();
        } finally {
            st.close();
        }
    }

    @Test
    public void selectsTypedRowsAndNamesTheirColumns() throws Exception {
        ResultSet rs = connection.createStatement().executeQuery("select * from people");
        ResultSetMetaData md = rs.getMetaData();
        assertEquals(4, md.getColumnCount());
        assertEquals("name", md.getColumnName(1));
        assertEquals("born", md.getColumnName(4));
        assertTrue(rs.next());
        assertEquals("Ann", rs.getString("name"));
        assertEquals(31, rs.getInt("age"));
        assertEquals(java.sql.Date.valueOf("1993-02-01"), rs.getDate("born"));
        assertEquals(Types.VARCHAR, md.getColumnType(1));
        assertEquals(Types.DOUBLE, md.getColumnType(2));
        assertEquals(Types.TIMESTAMP, md.getColumnType(4));
    }

    @Test
    public void filtersWithComparisonsAndLogic() throws Exception {
        assertEquals("[Ann, Cid]", query("select name from people where age = 31"));
        assertEquals("[bob, Dan]", query("select name from people where age < 30 or age > 35"));
        assertEquals("[Dan]", query("select name from people where not age <= 31 and city = 'Oslo'"));
        assertEquals("[Cid]", query("select name from people where city is null"));
        assertEquals("[Ann, bob, Dan]", query("select name from \"people\" where city is not null;"));
        assertEquals("[bob]", query("select [name] from people where lower(name) = 'bob'"));
    }

    /** A date written as text is read as a date, by the scan and by the temporary index of '='. */
    @Test
    public void comparesADateWithADateWrittenAsText() throws Exception {
        assertEquals("[bob]", query("select name from people where born = '1999-07-15'"));
        assertEquals("[Ann, Cid, Dan]", query("select name from people where born <= '1993-05-30'"));
    }

    @Test
    public void bindsParametersOfAPreparedStatement() throws Exception {
        PreparedStatement ps = connection.prepareStatement("select name, age from people where lower(name) = ? and age > ?");
        ps.setString(1, "dan");
        ps.setInt(2, 30);
        assertEquals("[Dan|40.0]", rows(ps.executeQuery()).toString());
        ps.clearParameters();
        try {
            ps.executeQuery();
            fail("a parameter without a value");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Parameter 1"));
        }
    }

    @Test
    public void ordersGroupsAndRemovesDuplicates() throws Exception {
        assertEquals("[Dan, Ann, Cid, bob]", query("select name from people order by age desc, name"));
        assertEquals("[bob, Cid, Ann, Dan]", query("select name from people order by age asc, name desc"));
        assertEquals("[31.0, 25.0, 40.0]", query("select distinct age from people"));
        assertEquals("[31.0|2]", query("select age, count(*) from people group by age having count(*) > 1"));
        assertEquals("[4]", query("select count(*) from people"));
    }

    @Test
    public void pseudoColumnsGiveTheRowNumber() throws Exception {
        assertEquals("[1|Ann, 2|bob, 3|Cid, 4|Dan]", query("select RECNO(), name from people"));
        assertEquals("[3]", query("select _rowid_ from people where name = 'Cid'"));
    }

    @Test
    public void mistakesSayWhatIsWrong() throws Exception {
        String[][] cases = {{"select * from nosuch", "nosuch"}, {"select nosuch from people", "nosuch"},
                {"select name from people where", "Syntax error near the end"}, {"select name people", "'people'"},
                {"select top 1.2.3 name from people", "Syntax error"}, {"create table t (n varchar(1.5))", "Syntax error"}};
        for (String[] c : cases) {
            try {
                query(c[0]);
                fail(c[0]);
            } catch (SQLException e) {
                assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
    }

    @Test
    public void typeNamesAreReadAlikeInEveryLocale() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr"));
        try {
            SqlParser.parse("create table t (n int, b bigint, d timestamp)");
        } finally {
            Locale.setDefault(locale);
        }
    }
}
