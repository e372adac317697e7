/*
 * An eagerly created singleton describing Excel as a catalog-based database. Nine options receive
 * a code array and accept scale but not precision, so in a ConversionGraph they can act only as
 * targets. The last option has no array and accepts precision but not scale, so it can act only as
 * a source.
 */
package com.valsalia.data.export.driver;

import com.valsalia.data.export.meta.database.DataType;

/**
 * <P>
 * Use {@link ExcelDatabaseInfo#getInstance()} to get the singleton instance of
 * this class.
 * 
 */
class ExcelDatabaseInfo extends CatalogDatabaseInfo {

    private static DatabaseInfo INSTANCE = new ExcelDatabaseInfo();
    /**
     * Each array has 18 entries, and only index 15 is non-empty. Passed as expectedPropNames, the
     * arrays make DbSideImpl require exactly 18 property names.
     */
    private String[] biff7Codes = { "", "", "","", "", "", "", "",
            "", "","","","","","","BIFF7","" ,""};
    private String[] biff8Codes = { "", "", "","", "", "", "", "",
            "", "","","","","","","BIFF8","" ,""};

    public static DatabaseInfo getInstance() {
        return INSTANCE;
    }

    private ExcelDatabaseInfo() {
        super(DataType.EXCEL, "jdbc:excel:/");
        addOption("MS Excel 2000", propertyType, biff8Codes, false, true);
        addOption("MS Excel 2001", propertyType, biff8Codes, false, true);
        addOption("MS Excel XP", propertyType, biff8Codes, false, true);
        addOption("MS Excel 2002", propertyType, biff8Codes, false, true);
        addOption("MS Excel 2003", propertyType, biff8Codes, false, true);
        addOption("MS Excel 2004", propertyType, biff8Codes, false, true);
        // This is the only option given biff7Codes; every other option with an array uses
        // biff8Codes.
        addOption("MS Excel 95", propertyType, biff7Codes, false, true);
        addOption("MS Excel 97", propertyType, biff8Codes, false, true);//BIFF8
        addOption("MS Excel 98", propertyType, biff8Codes, false, true);
        addOption("MS Excel(From 97 to 2003)", propertyType, null,true, false);
        driverClassNames = new String[] { "com.valsalia.sql.excel.ExcelDriver" };
    }

}
