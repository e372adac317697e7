/*
 * An eagerly created singleton that describes DB2. It has one option that accepts both precision
 * and scale, two candidate driver classes, and the namespace term "Schema".
 */
package com.valsalia.data.export.driver;

import com.valsalia.data.export.meta.database.DataType;

/**
 * <P>
 * Use {@link Db2DatabaseInfo#getInstance()} to get the singleton instance of
 * this class.
 * 
 */
public class Db2DatabaseInfo extends AbstractDatabaseInfo {

    private static DatabaseInfo INSTANCE = new Db2DatabaseInfo();

    public static DatabaseInfo getInstance() {
        return INSTANCE;
    }

    private Db2DatabaseInfo() {
        super(DataType.DB2, "jdbc:db2:");
        // The null argument means getPropNames performs no count check for this side.
        addOption("DB2", propertyType, null, true, true);
        driverClassNames = new String[] { "com.ibm.db2.jcc.DB2Driver",
                "COM.ibm.db2.jdbc.app.DB2Driver", };
    }

    public String getNamespaceTerm() {
        return "Schema";
    }
}
