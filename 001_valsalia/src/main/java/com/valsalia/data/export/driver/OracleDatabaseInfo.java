/*
 * An eagerly created singleton that describes Oracle. It has one option, two candidate driver
 * classes, and the namespace term "Schema".
 */
package com.valsalia.data.export.driver;

import com.valsalia.data.export.meta.database.DataType;

/**
 * <P>
 * Use {@link OracleDatabaseInfo#getInstance()} to get the singleton instance of
 * this class.
 * 
 */
class OracleDatabaseInfo extends AbstractDatabaseInfo {

    private static DatabaseInfo INSTANCE = new OracleDatabaseInfo();

    public static DatabaseInfo getInstance() {
        return INSTANCE;
    }

    private OracleDatabaseInfo() {
        super(DataType.ORACLE, "jdbc:oracle:");
        // Because this option accepts precision, the Oracle side qualifies as a source in
        // ConversionRegistry.DEFAULT.
        addOption("Oracle", propertyType, null, true, true);
        driverClassNames = new String[] { "oracle.jdbc.driver.OracleDriver",
                "oracle.jdbc.OracleDriver" };
    }

    public String getNamespaceTerm() {
        return "Schema";
    }
}
