/*
 * Registers a driver instance with DriverBase when the class loads and reports major and minor
 * version numbers. releaseAll clears the ExcelTable cache before the Database pool, then asks the
 * JVM to run finalization and garbage collection.
 */
package com.valsalia.sql.excel;

import com.valsalia.sql.DriverBase;

public class ExcelDriver extends DriverBase
{
    protected static final int majorVersion = 2;
    protected static final int minorVersion = 2;
    /**
     * Loading this class registers one driver instance with DriverBase.
     */
    static
    {
        DriverBase.register(new ExcelDriver());
    }
    /**
     * The kind code 11 differs from the 12 passed by EmbeddedDriver.
     */
    public ExcelDriver() {        super( 11 );        }
    public static final void releaseAll()    {        ExcelTable.clearTableCache();        Database.releaseCache();        System.runFinalization();        System.gc();    }
    public int getMajorVersion(){return majorVersion;}
    public int getMinorVersion(){return minorVersion;}
    protected static String getVersionName()	{	return "Version 2.2 For Evaluation Purpose"; }
    private static final String getBanner() { return  "Tabula Excel JDBC3.0 Driver (Version 2.2.193) For Evaluation Purpose. Compiled: December 02, 2010";        }

    /**
     * Prints the driver banner.
     */
    public static void main(String[ ] args) {        System.out.println(getBanner());    }
}
