/*
 * An eagerly created singleton that describes Sybase. It has one option accepting both precision
 * and scale, three candidate driver classes, and the namespace term "Schema".
 */
package com.valsalia.data.export.driver;

import com.valsalia.data.export.meta.database.DataType;

/**
 * <P>
 * Use {@link SybaseDatabaseInfo#getInstance()} to get the singleton instance of
 * this class.
 * 
 */
public class SybaseDatabaseInfo extends AbstractDatabaseInfo {

    private static DatabaseInfo INSTANCE = new SybaseDatabaseInfo();

    public static DatabaseInfo getInstance() {
        return INSTANCE;
    }

    private SybaseDatabaseInfo() {
        super(DataType.SYBASE, "jdbc:sybase:");
        // Options are added after super, so the propertyType this call uses is already set.
        addOption("SYBASE", propertyType, null, true, true);
        driverClassNames = new String[] { "com.sybase.jdbc2.jdbc.SybDriver",
                "com.sybase.jdbc.SybDriver", "com.sybase.jdbc3.jdbc.SybDriver" };
    }

    public String getNamespaceTerm() {
        return "Schema";
    }
}
